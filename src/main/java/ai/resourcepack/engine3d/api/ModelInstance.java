package ai.resourcepack.engine3d.api;

import java.util.Collection;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;

/** One model in the world. */
public interface ModelInstance {

    /**
     * The shared definition, which is read-only, so changes go through this instance's own
     * methods.
     */
    Model model();

    /** The backing display entity. */
    ItemDisplay display();

    /** The world location. */
    Location location();

    /** Move to a new location. */
    void teleport(Location to);

    /** Switch to a named state. */
    void state(String state);

    /** The current state. */
    String state();

    /** Whether the instance has settled into this state. */
    boolean settledIn(String state);

    long phase();

    /** A named point of the model, in world coordinates. */
    Location point(String point, int index);

    /** The scale multiplier. */
    double scale();

    /** Scale the model to a multiplier. */
    void scale(double factor);

    /** The riders, keyed by seat name. */
    Map<String, Entity> riders();

    /**
     * Seat an entity in a seat.
     *
     * @return whether the rider was seated
     */
    boolean mount(Entity rider, String seat);

    /** Stand a rider down. */
    void dismount(Entity rider);

    /** Look at an entity. */
    void lookAt(Entity target);

    /** Look at a location. */
    void lookAt(Location target);

    void lookAround();

    void lookAway();

    /** The model's hitbox entities. */
    Collection<Entity> hitboxes();

    /** Turn the model's hitbox on or off. */
    void hitbox(boolean on);

    boolean persistent();

    /**
     * Test this on a kept instance before making further calls; remove() takes the model out of
     * the world.
     */
    boolean valid();

    /** Remove the model. */
    void remove();
}
