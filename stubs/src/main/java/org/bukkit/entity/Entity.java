// Stand-in for the Bukkit API's Entity (with Paper's teleport flags): position, passengers,
// persistence, tags, data and visibility of any entity.
package org.bukkit.entity;

import io.papermc.paper.entity.TeleportFlag;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** Anything in a world that is not a block. */
public interface Entity extends CommandSender {

    Location getLocation();

    World getWorld();

    /** Fails (false) when the entity carries passengers, as on a real server. */
    boolean teleport(Location location);

    /** Paper: with {@link TeleportFlag.EntityState#RETAIN_PASSENGERS} the passengers come along. */
    boolean teleport(Location location, TeleportFlag... flags);

    void setRotation(float yaw, float pitch);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    boolean isOnGround();

    UUID getUniqueId();

    int getEntityId();

    EntityType getType();

    boolean isValid();

    boolean isDead();

    void remove();

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    boolean eject();

    Entity getVehicle();

    boolean isInsideVehicle();

    boolean leaveVehicle();

    List<Entity> getNearbyEntities(double x, double y, double z);

    boolean isPersistent();

    void setPersistent(boolean persistent);

    PersistentDataContainer getPersistentDataContainer();

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    boolean removeScoreboardTag(String tag);

    void setSilent(boolean silent);

    void setInvulnerable(boolean invulnerable);

    boolean isVisibleByDefault();

    /** When false, only players an entity is shown to (Player.showEntity) see it. */
    void setVisibleByDefault(boolean visible);
}
