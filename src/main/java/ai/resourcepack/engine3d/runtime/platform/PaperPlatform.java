/*
 * Gives the plugin Paper's versions of the platform hooks, where each method is a thin wrapper
 * over a Paper API. prepareBrain strips the mob's goals and installs the Walk goal, which reads
 * the shared Legs object on every tick. While the legs steer, Walk keeps Paper's pathfinder
 * stopped; otherwise it restarts the path on every third tick. The other methods return Paper's
 * path points, cancel chosen attacks, teleport seats together with their riders, and spawn styled
 * text displays.
 */
package ai.resourcepack.engine3d.runtime.platform;

import com.destroystokyo.paper.entity.Pathfinder;
import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.GoalKey;
import com.destroystokyo.paper.entity.ai.GoalType;

import io.papermc.paper.entity.TeleportFlag;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** Paper: uses the mob goal API and Paper's pathfinder, the passenger-keeping teleport flag,
 *  and the pre-attack event. Loaded by name only when Paper's classes are present. */
public final class PaperPlatform implements Platform {

    @Override
    public String name() {
        return "Paper";
    }

    @Override
    public void prepareBrain(Mob brain, Plugin plugin, Legs legs) {
        // Clearing every goal first leaves Walk, added at priority 1, as the only goal steering
        // the mob.
        Bukkit.getMobGoals().removeAllGoals(brain);
        Bukkit.getMobGoals().addGoal(brain, 1, new Walk(brain, new NamespacedKey(plugin, "legs"), legs));
    }

    @Override
    public List<Location> path(Mob brain, Location target) {
        final Pathfinder.PathResult result = brain.getPathfinder().findPath(target);
        // A null result stays null, which callers read as no path; otherwise the points are copied
        // into a new list.
        return result == null ? null : new ArrayList<>(result.getPoints());
    }

    @Override
    public void stopPathfinding(Mob brain) {
        brain.getPathfinder().stopPathfinding();
    }

    @Override
    public boolean listenForSwings(Plugin plugin, BiPredicate<Player, Entity> attacked) {
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOW)
            public void onSwing(final PrePlayerAttackEntityEvent e) {
                // The attack is cancelled only when the predicate accepts this player and target.
                if (attacked.test(e.getPlayer(), e.getAttacked())) {
                    e.setCancelled(true);
                }
            }
        }, plugin);
        // Returning true tells callers that attacks are being watched here.
        return true;
    }

    @Override
    public void moveWithRiders(Entity entity, Location to) {
        // RETAIN_PASSENGERS moves the seat without taking its riders off.
        entity.teleport(to, TeleportFlag.EntityState.RETAIN_PASSENGERS);
    }

    @Override
    public boolean cancellable(EntityDismountEvent event) {
        return event.isCancellable();
    }

    @Override
    public TextDisplay spawnText(final Location at, final String text,
                                 final String font, final int rgb,
                                 final Consumer<TextDisplay> before) {
        return at.getWorld().spawn(at, TextDisplay.class, t -> {
            // The caller's setup runs before the text, font and color are applied, all inside the
            // spawn callback.
            before.accept(t);
            t.text(Component.text(text)
                    .font(Key.key(font))
                    .color(TextColor.color(rgb)));
        });
    }

    /** Follows the legs' goal, re-pathing every third tick; while the legs are steering,
     *  pathfinding is stopped instead. */
    private static final class Walk implements Goal<Mob> {
        private final Mob brain;
        private final GoalKey<Mob> key;
        private final Legs legs;
        /**
         * Counts Walk's ticks; its remainder by three decides when to repath.
         */
        private int ticks;

        Walk(Mob brain, NamespacedKey key, Legs legs) {
            this.brain = brain;
            this.key = GoalKey.of(Mob.class, key);
            this.legs = legs;
        }

        public boolean shouldActivate() {
            // Always true, so the goal never waits to be activated.
            return true;
        }

        public void tick() {
            // The counter is read before it grows, so repath is true on ticks 0, 3, 6 and so on.
            final boolean repath = ticks++ % 3 == 0;
            if (legs.steering()) {
                // Steering is checked on every tick, not only on repath ticks, so a path never
                // runs while the legs steer.
                brain.getPathfinder().stopPathfinding();
            } else if (repath) {
                // A speed above 0.15 walks at 1.3, otherwise at 0.6; for example, a speed of 0.2
                // gives 1.3.
                brain.getPathfinder().moveTo(legs.goal(), legs.speed() > 0.15 ? 1.3 : 0.6);
            }
        }

        @NotNull
        public GoalKey<Mob> getKey() {
            return key;
        }

        @NotNull
        public EnumSet<GoalType> getTypes() {
            return EnumSet.of(GoalType.MOVE,
                    GoalType.LOOK);
        }
    }
}
