// Stand-in for the Bukkit API's Block: one block position in a world and what is there.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.VoxelShape;

/** A block in a world. */
public interface Block {

    int getX();

    int getY();

    int getZ();

    World getWorld();

    Location getLocation();

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    boolean isLiquid();

    /** True when a body can move through it (no collision shape). */
    boolean isPassable();

    VoxelShape getCollisionShape();
}
