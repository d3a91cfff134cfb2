// Stand-in for a server's scheduler: tasks by tick on the server thread, async tasks on a pool.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks fall due by tick number; the server thread runs the sync ones in order and hands the
 * async ones to a thread pool. An async task with no delay starts on the pool at once.
 */
final class StubScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    /** Tasks scheduled since the last tick, from any thread. */
    private final Queue<Task> pending = new ConcurrentLinkedQueue<>();
    /** Only touched on the server thread. */
    private final List<Task> active = new ArrayList<>();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async Task Thread - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long now;

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period, boolean async) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (task == null) throw new IllegalArgumentException("Task cannot be null");
        // As on a server, a disabled plug-in can't schedule anything.
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task t = new Task(ids.incrementAndGet(), plugin, task, async, period);
        t.next = now + Math.max(1, delay);
        if (async && delay <= 0 && period <= 0) {
            pool.execute(t::runNow);
            return t;
        }
        pending.add(t);
        return t;
    }

    /** Runs what is due at this tick; on the server thread. */
    void heartbeat(long tick) {
        now = tick;
        for (Task t; (t = pending.poll()) != null; ) active.add(t);
        List<Task> due = new ArrayList<>();
        for (Task t : active) if (!t.cancelled && t.next <= tick) due.add(t);
        due.sort(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.async) pool.execute(t::runNow);
            else t.runNow();
            if (t.period > 0) t.next = tick + t.period;
            else t.done = true;
        }
        active.removeIf(t -> t.cancelled || t.done);
    }

    /** Stops the pool, and waits a little for running async tasks, so none logs into the next server's output. */
    void shutdown() {
        pool.shutdownNow();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A timer always goes through the tick loop, even with no delay.
        return schedule(plugin, task, Math.max(1, delay), Math.max(1, period), true);
    }

    @Override
    public void cancelTask(int taskId) {
        for (Task t : active) if (t.id == taskId) t.cancelled = true;
        for (Task t : pending) if (t.id == taskId) t.cancelled = true;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : active) if (t.plugin == plugin) t.cancelled = true;
        for (Task t : pending) if (t.plugin == plugin) t.cancelled = true;
    }

    private static final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable task;
        final boolean async;
        final long period;
        long next;
        boolean done;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable task, boolean async, long period) {
            this.id = id;
            this.plugin = plugin;
            this.task = task;
            this.async = async;
            this.period = period;
        }

        void runNow() {
            if (cancelled) return;
            try {
                task.run();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName()
                        + " generated an exception", e);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return plugin;
        }

        @Override
        public boolean isSync() {
            return !async;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
