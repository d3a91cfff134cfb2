// Stand-in for a server's living entity: eyes, line of sight, attributes, and the velocity,
// gravity and ground that move mobs and players each tick.
package stubserver;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A mob or a player. */
abstract class LivingBase extends BaseEntity implements LivingEntity {
    /** The highest ledge walked onto without jumping, as for mobs in the game. */
    private static final double STEP = 0.6;

    final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private boolean invisible;

    LivingBase(StubWorld world, EntityType type, Location at, UUID uuid) {
        super(world, type, at, uuid);
    }

    abstract double eyeHeight();

    @Override
    void tick() {
        if (vehicle == null) physics();
    }

    /**
     * One tick of movement: the velocity moves the body, axis by axis, stopped by blocks (a
     * ledge up to 0.6 is stepped onto); then gravity and drag, and friction on the ground.
     */
    void physics() {
        double vx = velocity.getX(), vy = velocity.getY(), vz = velocity.getZ();
        if (vx == 0 && vy == 0 && vz == 0 && onGround && supported()) return;
        if (vx != 0) {
            Double ny = pass(x + vx, y, z);
            if (ny == null) vx = 0;
            else place(x + vx, ny, z);
        }
        if (vz != 0) {
            Double ny = pass(x, y, z + vz);
            if (ny == null) vz = 0;
            else place(x, ny, z + vz);
        }
        if (vy > 0) {
            if (free(x, y + vy, z)) place(x, y + vy, z);
            else vy = 0;
        } else if (vy < 0) {
            double floor = floorBetween(y, y + vy);
            if (floor > y + vy) {
                place(x, floor, z);
                vy = 0;
            } else {
                place(x, y + vy, z);
            }
        }
        onGround = supported();
        vy = onGround && vy <= 0 ? 0 : (vy - 0.08) * 0.98;
        double drag = onGround ? 0.546 : 0.91;
        vx = Math.abs(vx * drag) < 0.003 ? 0 : vx * drag;
        vz = Math.abs(vz * drag) < 0.003 ? 0 : vz * drag;
        velocity = new Vector(vx, vy, vz);
    }

    /** The body's height at (nx, nz) if it can be there, stepping onto a low ledge; null when blocked. */
    private Double pass(double nx, double ny, double nz) {
        if (free(nx, ny, nz)) return ny;
        int bx = (int) Math.floor(nx), by = (int) Math.floor(ny), bz = (int) Math.floor(nz);
        double ledge = by + world.top(bx, by, bz);
        if (onGround && ledge > ny && ledge - ny <= STEP && free(nx, ledge, nz)) return ledge;
        return null;
    }

    /** No block's collision box overlaps the body standing at (px, py, pz). */
    private boolean free(double px, double py, double pz) {
        int bx = (int) Math.floor(px), bz = (int) Math.floor(pz);
        for (int by = (int) Math.floor(py); by < py + height(); by++) {
            double top = world.top(bx, by, bz);
            if (top > 0 && by + top > py + 1e-6) return false;
        }
        return true;
    }

    /** The highest block top between the feet at {@code from} and {@code to} below them, or -infinity. */
    private double floorBetween(double from, double to) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        for (int by = (int) Math.floor(from); by >= (int) Math.floor(to) - 1; by--) {
            double top = world.top(bx, by, bz);
            if (top > 0 && by + top <= from + 1e-6) return by + top >= to ? by + top : Double.NEGATIVE_INFINITY;
        }
        return Double.NEGATIVE_INFINITY;
    }

    private boolean supported() {
        int by = (int) Math.floor(y - 1e-6);
        double top = world.top((int) Math.floor(x), by, (int) Math.floor(z));
        return top > 0 && Math.abs(by + top - y) < 1e-6;
    }

    // ---- LivingEntity ----

    @Override
    public Location getEyeLocation() {
        Location eye = getLocation();
        eye.setY(y + eyeHeight());
        return eye;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        RayTraceResult hit = rayTraceBlocks(maxDistance);
        return hit == null ? null : hit.getHitBlock();
    }

    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        Location eye = getEyeLocation();
        return world.rayTraceBlocks(eye, eye.getDirection(), maxDistance);
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public void setRemoveWhenFarAway(boolean remove) {
        // Nothing despawns here.
    }

    @Override
    public void setCollidable(boolean collidable) {
        // Bodies don't push each other here.
    }
}
