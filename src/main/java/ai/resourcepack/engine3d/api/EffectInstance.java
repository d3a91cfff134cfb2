package ai.resourcepack.engine3d.api;

import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;

/** One effect playing in the world. */
public interface EffectInstance {

    /** The effect's name. */
    String effect();

    /** The backing display entity. */
    TextDisplay display();

    Location location();

    /** Move to a new location over that many ticks. */
    void teleport(Location to, int ticks);

    /** The scale multiplier. */
    double size();

    /** Scale the effect to a multiplier over that many ticks. */
    void size(double size, int ticks);

    /** Set the effect's parameter. */
    void param(double value);

    /**
     * Test this on a kept instance before making further calls; remove() ends the effect early.
     */
    boolean valid();

    /** Remove the effect early. */
    void remove();
}
