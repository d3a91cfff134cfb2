// Stand-in for the Bukkit API's VoxelShape: a block's collision shape as boxes.
package org.bukkit.util;

import java.util.Collection;

/** The collision shape of a block, as boxes relative to the block's corner. */
public interface VoxelShape {

    /** The boxes making up the shape; empty for a block with no collision. */
    Collection<BoundingBox> getBoundingBoxes();
}
