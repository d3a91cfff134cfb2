package ai.resourcepack.engine3d.api;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;

/** Drives a model instance through the world behind a mob "brain". */
public interface Mover {

    /** The model instance this mover drives. */
    ModelInstance body();

    /** The mob propelling it. */
    Mob brain();

    /** Follow an entity. */
    void follow(Entity target, double distance, double stopAt, double verticalGap);

    /** Follow an entity with default distances. */
    default void follow(Entity target) {
        // follow(target) is the same as follow(target, 6.0, 2.5, 9.0): distance 6, stop at 2.5,
        // vertical gap 9. These values must stay in the order of the four-argument form.
        follow(target, 6.0, 2.5, 9.0);
    }

    /** Set a leash length in blocks. */
    void leash(double length);

    /** Stop following. */
    void unfollow();

    /** Drive toward a world location, arriving within {@code tolerance} blocks. */
    void goTo(Location to, double speed, double tolerance);

    /** Whether a move is in progress. */
    boolean going();

    /** Stop the current move. */
    void stop();

    /** Turn to face a point. */
    void face(Location at);

    double speed();

    /** Hold the body on a named state. */
    void hold(String posed);

    /** The locomotion the body is set to. */
    String locomotion();

    /** Freeze the body where it stands ({@code false} releases). */
    void freeze(boolean frozen);

    /** Move to a location, model and brain both. */
    void teleport(Location to);

    /** Whether a rider is steering. */
    boolean driven();

    /**
     * Test this on a kept mover before making further calls; remove() ends it.
     */
    boolean valid();

    /** Remove the mover. */
    void remove();
}
