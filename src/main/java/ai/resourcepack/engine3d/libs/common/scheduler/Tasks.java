package ai.resourcepack.engine3d.libs.common.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scheduling by intent: on the server's global scheduler, on an entity's own,
 * or off the main thread.
 *
 * <p>On this server the global and the entity schedulers are both the main
 * thread's scheduler, so the entity is only named, not used.
 */
public final class Tasks {

    private Tasks() {
    }

    /** A scheduled task that can still be called off. */
    @FunctionalInterface
    public interface Handle {
        /** Cancels the task if it has not run yet. Safe to call more than once. */
        void cancel();
    }

    /** Runs {@code task} on the global scheduler on the next tick. */
    public static void global(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Runs {@code task} on the global scheduler after {@code ticks} ticks. */
    public static Handle globalLater(Plugin plugin, Runnable task, long ticks) {
        return handle(Bukkit.getScheduler().runTaskLater(plugin, task, ticks));
    }

    /** Runs {@code task} off the main thread, as soon as possible. */
    public static void async(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    /**
     * Runs {@code task} off the main thread after {@code delay} ticks, then
     * every {@code period} ticks until cancelled.
     */
    public static Handle asyncTimer(Plugin plugin, Runnable task, long delay, long period) {
        return handle(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delay, period));
    }

    /** Runs {@code task} on {@code entity}'s scheduler on the next tick. */
    public static void on(Plugin plugin, Entity entity, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Runs {@code task} on {@code entity}'s scheduler after {@code ticks} ticks. */
    public static void onLater(Plugin plugin, Entity entity, Runnable task, long ticks) {
        Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
    }

    private static Handle handle(BukkitTask task) {
        return task::cancel;
    }
}
