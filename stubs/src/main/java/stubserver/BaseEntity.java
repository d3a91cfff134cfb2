// Stand-in for a server's entity: position, passengers, persistence, tags, data and visibility
// shared by every entity of the stand-in server.
package stubserver;

import io.papermc.paper.entity.TeleportFlag;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

import stubserver.api.MapDataContainer;

/**
 * What every entity has. Only the server thread changes it. Public only so that reflection from
 * the plug-in reaches {@link #getHandle()} and {@link #snapTo}, as it reaches a server's handle.
 */
public abstract class BaseEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    final StubWorld world;
    private final EntityType type;
    private final int id = IDS.incrementAndGet();
    private final UUID uuid;
    double x;
    double y;
    double z;
    float yaw;
    float pitch;
    Vector velocity = new Vector();
    boolean onGround;
    /** In the world (false before it is added and while its chunk is unloaded). */
    boolean valid;
    boolean dead;
    BaseEntity vehicle;
    final List<BaseEntity> passengers = new ArrayList<>();
    private boolean persistent = true;
    private final PersistentDataContainer data = new MapDataContainer();
    private final Set<String> tags = new LinkedHashSet<>();
    private boolean visibleByDefault = true;

    BaseEntity(StubWorld world, EntityType type, Location at, UUID uuid) {
        this.world = world;
        this.type = type;
        this.uuid = uuid == null ? UUID.randomUUID() : uuid;
        this.x = at.getX();
        this.y = at.getY();
        this.z = at.getZ();
        this.yaw = at.getYaw();
        this.pitch = at.getPitch();
    }

    /** Width and height of the entity's box, for clicks and hits. */
    abstract double width();

    abstract double height();

    BoundingBox box() {
        double w = width() / 2;
        return new BoundingBox(x - w, y, z - w, x + w, y + height(), z + w);
    }

    /** Once a tick while in the world. */
    void tick() {}

    /** Moves the entity and carries its passengers along. */
    void place(double nx, double ny, double nz) {
        x = nx;
        y = ny;
        z = nz;
        for (BaseEntity p : passengers) p.place(nx, ny, nz);
    }

    /** Takes a passenger off; fires EntityDismountEvent, which only a cancellable dismount honours. */
    boolean detach(BaseEntity passenger, boolean cancellable) {
        if (passenger.vehicle != this) return false;
        EntityDismountEvent e = new EntityDismountEvent(passenger, this, cancellable);
        world.server.pluginManager.callEvent(e);
        if (cancellable && e.isCancelled()) return false;
        passengers.remove(passenger);
        passenger.vehicle = null;
        return true;
    }

    // The server-side handle a Spigot server reaches by reflection: SpigotPlatform moves a seat
    // with its riders through it.

    public Object getHandle() {
        return this;
    }

    public void snapTo(double x, double y, double z, float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        place(x, y, z);
    }

    // ---- Entity ----

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean teleport(Location location) {
        return teleport(location, new TeleportFlag[0]);
    }

    @Override
    public boolean teleport(Location location, TeleportFlag... flags) {
        boolean keepPassengers = false, keepVehicle = false;
        for (TeleportFlag f : flags) {
            keepPassengers |= f == TeleportFlag.EntityState.RETAIN_PASSENGERS;
            keepVehicle |= f == TeleportFlag.EntityState.RETAIN_VEHICLE;
        }
        // As on a server: an entity carrying passengers doesn't teleport unless they come along.
        if (dead || (!passengers.isEmpty() && !keepPassengers)) return false;
        if (vehicle != null && !keepVehicle) vehicle.detach(this, false);
        yaw = location.getYaw();
        pitch = location.getPitch();
        place(location.getX(), location.getY(), location.getZ());
        return true;
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public int getEntityId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public boolean isValid() {
        return valid && !dead;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public void remove() {
        if (dead) return;
        // Removing a vehicle drops its riders, and a rider leaves its vehicle; neither can be
        // cancelled.
        for (BaseEntity p : new ArrayList<>(passengers)) detach(p, false);
        if (vehicle != null) vehicle.detach(this, false);
        dead = true;
        valid = false;
        world.entities.remove(this);
    }

    @Override
    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        BaseEntity p = (BaseEntity) passenger;
        if (p == this || p.vehicle == this || dead || p.dead) return false;
        if (p.vehicle != null && !p.vehicle.detach(p, true)) return false;
        passengers.add(p);
        p.vehicle = this;
        p.place(x, y, z);
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        return detach((BaseEntity) passenger, true);
    }

    @Override
    public boolean eject() {
        boolean any = false;
        for (BaseEntity p : new ArrayList<>(passengers)) any |= detach(p, true);
        return any;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public boolean leaveVehicle() {
        return vehicle != null && vehicle.detach(this, true);
    }

    @Override
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>(world.getNearbyEntities(getLocation(), dx, dy, dz));
        out.remove(this);
        return out;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        return tags.add(tag);
    }

    @Override
    public boolean removeScoreboardTag(String tag) {
        return tags.remove(tag);
    }

    @Override
    public void setSilent(boolean silent) {
        // Nothing makes a sound here.
    }

    @Override
    public void setInvulnerable(boolean invulnerable) {
        // Hits are reported as events only; nothing takes damage here.
    }

    @Override
    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    @Override
    public void setVisibleByDefault(boolean visible) {
        this.visibleByDefault = visible;
    }

    // ---- CommandSender: an entity ignores messages and has the permissions of a non-operator ----

    @Override
    public void sendMessage(String message) {}

    @Override
    public String getName() {
        return type.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Server getServer() {
        return world.server;
    }

    @Override
    public boolean hasPermission(String name) {
        return world.server.host.hasPermission(isOp(), Map.of(), name);
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {}
        };
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{#" + id + " " + type + "}";
    }
}
