// Stand-in for a server's block: a position in the flat world, read and written through it.
package stubserver;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/** A block position; equal when world and position are. */
final class StubBlock implements Block {
    private final StubWorld world;
    private final int x;
    private final int y;
    private final int z;

    StubBlock(StubWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.type(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // No physics in the flat world.
        world.setType(x, y, z, type);
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return new StubBlock(world, x + modX, y + modY, z + modZ);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public boolean isLiquid() {
        Material m = getType();
        return m == Material.WATER || m == Material.LAVA;
    }

    @Override
    public boolean isPassable() {
        return world.top(x, y, z) == 0;
    }

    @Override
    public VoxelShape getCollisionShape() {
        double top = world.top(x, y, z);
        return () -> top == 0 ? List.of() : List.of(new BoundingBox(0, 0, 0, 1, top, 1));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StubBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "StubBlock{" + getType() + " at " + x + "," + y + "," + z + "}";
    }
}
