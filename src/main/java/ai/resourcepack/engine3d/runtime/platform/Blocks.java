package ai.resourcepack.engine3d.runtime.platform;

import org.bukkit.World;
import org.bukkit.block.Block;

/** Pack a block's x/z/y into one long, and rebuild the block from such a key. */
public final class Blocks {
    private Blocks() {}

    /**
     * x and z keep 27 bits each and y the top 10 bits, so only y in -512..511 comes back
     * unchanged.
     */
    public static long key(final Block block) {
        return ((long) (block.getX() & 0x7FFFFFF)) | (((long) (block.getZ() & 0x7FFFFFF)) << 27) | (((long) block.getY()) << 54);
    }

    public static Block at(final World world, final long key) {
        // Shifting left and then arithmetically right sign-extends each field, so x = -1, stored
        // as 0x7FFFFFF, comes back as -1.
        final int x = (int) (key << 37 >> 37), y = (int) (key >> 54), z = (int) (key << 10 >> 37);
        return world.getBlockAt(x, y, z);
    }
}
