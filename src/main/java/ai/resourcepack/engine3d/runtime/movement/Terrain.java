package ai.resourcepack.engine3d.runtime.movement;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;

/**
 * Passability read from the block data: a line is walkable when a body fits
 * along it step by step, climbing one-block kerbs and dropping down short falls.
 */
public final class Terrain
{
    private Terrain() {}

    /** A body passes when the block is not liquid and either has no collision or is short enough (up to 0.6) to step over */
    public static boolean clear(Block b)
    {
        // A block with a top of 0.6 or lower counts as clear even when solid, so it can be stepped
        // over.
        return !b.isLiquid() && (b.isPassable() || height(b) <= 0.6);
    }

    /** The top of a block's collision shape, or 0 when it has none */
    public static double height(Block b)
    {
        double top = 0;
        for (BoundingBox box : b.getCollisionShape().getBoundingBoxes())
            top = Math.max(top, box.getMaxY());
        return top;
    }

    /**
     * Can a body get along the horizontal line from one location to the other:
     * steps of 0.4 blocks, up a one-block kerb, down at most three blocks;
     * unloaded chunks, liquid ground and taller obstacles block the line.
     */
    static boolean walkable(Location from, Location to)
    {
        World world = from.getWorld();
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double len = Math.hypot(dx, dz);
        // A zero-length line is always walkable.
        if (len < 0.01) return true;

        double ux = dx / len;
        double uz = dz / len;
        // Height is carried along the line from the start block, rising on kerbs and falling on
        // drops.
        int y = from.getBlockY();

        // Example: a length of 1.0 gives 3 steps, at 0.4, 0.8 and 1.0, with the last clamped to
        // the length.
        int steps = (int) Math.ceil(len / 0.4);
        for (int i = 1; i <= steps; i++)
        {
            double t = Math.min(len, i * 0.4);
            double x = from.getX() + ux * t;
            double z = from.getZ() + uz * t;
            int bx = (int) Math.floor(x);
            int bz = (int) Math.floor(z);
            // Chunk coordinates are block coordinates divided by 16.
            if (!world.isChunkLoaded(bx >> 4, bz >> 4)) return false;

            //the body at this point: up a kerb when ahead is shut and over is open
            Block b = world.getBlockAt(bx, y, bz);
            if (!clear(b))
            {
                if (height(b) > 1 || !clear(b.getRelative(0, 1, 0)) || !clear(b.getRelative(0, 2, 0))) return false;
                y++;
            }
            else
            {
                //step down; a drop of four or more blocks is a border
                int drop = 0;
                // Descends through at most four clear blocks, so only drops of up to three pass.
                while (drop < 4 && clear(world.getBlockAt(bx, y - 1, bz)))
                {
                    y--;
                    drop++;
                }
                if (drop == 4) return false;
            }

            //standing on liquid is not walkable
            if (world.getBlockAt(bx, y - 1, bz).isLiquid()) return false;

            //check the body's width on both sides
            for (double s : new double[] {-0.3, 0.3})
            {
                // Samples 0.3 blocks to each side, perpendicular to the direction of travel.
                Block side = world.getBlockAt((int) Math.floor(x - uz * s), y, (int) Math.floor(z + ux * s));
                // A side is blocked only when both the foot and head blocks are shut.
                if (!clear(side) && !clear(side.getRelative(0, 1, 0))) return false;
            }
        }

        return true;
    }
}
