package ai.resourcepack.engine3d.runtime.platform;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.plugin.Plugin;

/**
 * Server-specific capabilities, with one implementation for Paper and one for Spigot.
 *
 * <p>The Paper implementation is instantiated by name only after Paper's goal class is found,
 * so its Paper-only references are never linked on Spigot; any reflection or linkage error
 * falls back to the Spigot implementation.
 */
public interface Platform {

    /** The server we found, decided once. */
    Platform CURRENT = load();

    /**
     * Runs once, when CURRENT is first read and the interface is initialised.
     */
    private static Platform load() {
        try {
            Class.forName("com.destroystokyo.paper.entity.ai.Goal");
            return (Platform) Class.forName("ai.resourcepack.engine3d.runtime.platform.PaperPlatform")
                    .getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            // Also reached when PaperPlatform's constructor throws, which arrives as an
            // InvocationTargetException.
            return new SpigotPlatform();
        }
    }

    /** Name of the platform. */
    String name();

    /** Where a mob's legs go next. While steering, pathfinding stops; speed picks the
     *  walking pace. */
    interface Legs {
        boolean steering();

        Location goal();

        double speed();
    }

    /** Hand the mob over to the legs. Paper replaces its goals with a walk goal; Spigot
     *  turns the mob's awareness off. */
    void prepareBrain(Mob brain, Plugin plugin, Legs legs);

    /** Path points from the mob to the target, or null when none is found. Paper asks its
     *  pathfinder; Spigot runs its own A* over blocks. */
    List<Location> path(Mob brain, Location target);

    /** Stop the mob's current path; nothing to do on Spigot. */
    void stopPathfinding(Mob brain);

    /** Cancel player attacks the predicate accepts. Returns false where the needed event
     *  isn't available. */
    boolean listenForSwings(Plugin plugin, BiPredicate<Player, Entity> attacked);

    /** Move a seat and keep its passengers on it. */
    void moveWithRiders(Entity entity, Location to);

    /** Whether riders are being lifted off and seated again by moveWithRiders right now. */
    default boolean reseating() {
        // Paper keeps this default because its teleport never lifts riders off.
        return false;
    }

    /** Whether the dismount event can be cancelled on this server. */
    boolean cancellable(EntityDismountEvent event);

    /** Spawn a text display in the given font and color; before gets the entity to set it up. */
    TextDisplay spawnText(Location at, String text, String font, int rgb,
                          Consumer<TextDisplay> before);

}
