// Stand-in for a Paper/Spigot server: the in-memory server behind the Bukkit API, and the entry
// that the launcher and in-process tests start it through.
package stubserver;

import com.destroystokyo.paper.entity.ai.MobGoals;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityFactory;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A plain in-memory server: one flat world, a scheduler ticking 20 times a second on its own
 * thread, one plug-in, players that join from the console. Start it with {@link #start}, drive it
 * with {@link #run} (the console lines listed in {@link Console}), read what it printed with
 * {@link #output}, and {@link #stop} it. One at a time per JVM, because {@link Bukkit} is static.
 */
public final class StubServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;
    private static StubServer current;

    final boolean spigot;
    final Path root;
    final StubWorld world;
    final StubScheduler scheduler = new StubScheduler();
    final StubPluginManager pluginManager = new StubPluginManager(this);
    final StubMobGoals goals = new StubMobGoals();
    final StubEntityFactory entityFactory = new StubEntityFactory();
    final PluginHost host;
    final ConsoleSender console = new ConsoleSender(this);
    private final Console lines = new Console(this);
    /** Online players by lower-case name, in joining order. */
    private final Map<String, StubPlayer> players = new LinkedHashMap<>();

    private final StringBuilder out = new StringBuilder();
    private final PrintStream echo;
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Thread thread;
    /** Jobs waiting for a tick count: {@code wait N}. */
    private final List<Map.Entry<Long, CompletableFuture<Void>>> waiters = new ArrayList<>();
    private volatile boolean running = true;
    private volatile boolean stopped;
    private long tick;

    private final Handler logHandler = new LogHandler();
    private Handler[] savedHandlers;

    private StubServer(Path root, Path plugin, boolean spigot, PrintStream echo) {
        this.root = root.toAbsolutePath();
        this.spigot = spigot;
        this.echo = echo;
        this.world = new StubWorld(this);
        this.host = new PluginHost(this, plugin);
        this.thread = new Thread(this::loop, "Server thread");
    }

    /**
     * Starts a server in the folder {@code root} (plugins/ goes under it) with the plug-in at
     * {@code plugin}: a jar, a classes folder holding plugin.yml, or null when the plug-in's
     * classes are already on the caller's class path (plugin.yml then comes from the context class
     * loader, and Paper's classes can't be hidden). With {@code spigot}, the plug-in's class loader
     * hides Paper's packages. Returns once onLoad and onEnable ran and the server ticks.
     */
    public static StubServer start(Path root, Path plugin, boolean spigot) {
        StubServer s;
        synchronized (StubServer.class) {
            if (current != null) throw new IllegalStateException("A stand-in server is already running; stop it first");
            s = new StubServer(root, plugin, spigot, System.out);
            current = s;
        }
        Bukkit.setServer(s);
        s.installLogging();
        s.thread.start();
        try {
            s.sync(() -> {
                s.host.load();
                s.host.enable();
                return null;
            });
        } catch (RuntimeException e) {
            s.stop();
            throw e;
        }
        s.print("Done! The " + (spigot ? "Spigot" : "Paper") + " stand-in is ticking; \"help\" lists the console lines.");
        return s;
    }

    /** Runs one console line on the server thread, waits for it, and returns what was printed meanwhile. */
    public String run(String line) {
        int mark;
        synchronized (out) {
            mark = out.length();
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        submit(() -> lines.handle(line, done), done);
        done.join();
        synchronized (out) {
            return out.substring(mark);
        }
    }

    /** Runs code on the server thread and returns its result, as plug-in code expects to be called. */
    public <T> T sync(Callable<T> code) {
        CompletableFuture<T> result = new CompletableFuture<>();
        submit(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        }, result);
        try {
            return result.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw e;
        }
    }

    /** Everything printed so far. */
    public String output() {
        synchronized (out) {
            return out.toString();
        }
    }

    /** Joins a player at the world's spawn, firing PlayerJoinEvent; same as the console's {@code join}. */
    public Player join(String name, boolean op) {
        return sync(() -> joinNow(name, op));
    }

    public boolean isRunning() {
        return running;
    }

    /** Disables the plug-in, stops ticking and the pools, and clears the static state for the next server. */
    public void stop() {
        if (Thread.currentThread() == thread) {
            shutdown();
            return;
        }
        if (thread.isAlive() && running) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            submit(() -> {
                shutdown();
                done.complete(null);
            }, done);
            try {
                done.join();
            } catch (CompletionException e) {
                // Stopped from the console meanwhile.
            }
            try {
                thread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (StubServer.class) {
            if (current != this) return;
            current = null;
        }
        HandlerList.unregisterAll();
        Bukkit.setServer(null);
        restoreLogging();
    }

    /** The console's {@code stop}: on the server thread, ends the loop after disabling the plug-in. */
    void shutdown() {
        if (stopped) return;
        stopped = true;
        print("Stopping the server");
        try {
            host.disable();
        } finally {
            running = false;
            scheduler.shutdown();
            synchronized (waiters) {
                for (Map.Entry<Long, CompletableFuture<Void>> w : waiters) w.getValue().complete(null);
                waiters.clear();
            }
        }
    }

    // ---- the server thread ----

    private void submit(Runnable job, CompletableFuture<?> done) {
        if (Thread.currentThread() == thread) {
            job.run();
        } else if (!running) {
            done.completeExceptionally(new IllegalStateException("The server has stopped"));
        } else {
            jobs.add(job);
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long wait = next - System.nanoTime();
            if (wait > 0) {
                // Console lines run as soon as they come, between ticks.
                try {
                    Runnable job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                    if (job != null) runJob(job);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            try {
                tick();
            } catch (Throwable e) {
                print("Exception ticking the server:\n" + trace(e));
            }
            next += TICK_NANOS;
            // After a long stall, go on from now rather than running the missed ticks at once.
            if (System.nanoTime() - next > 20 * TICK_NANOS) next = System.nanoTime();
        }
        // Anything still queued fails instead of waiting forever.
        for (Runnable job; (job = jobs.poll()) != null; ) runJob(job);
    }

    private void runJob(Runnable job) {
        try {
            job.run();
        } catch (Throwable e) {
            print(trace(e));
        }
    }

    private void tick() {
        tick++;
        world.gameTime++;
        scheduler.heartbeat(tick);
        goals.tick();
        world.tickEntities();
        synchronized (waiters) {
            for (Iterator<Map.Entry<Long, CompletableFuture<Void>>> it = waiters.iterator(); it.hasNext(); ) {
                Map.Entry<Long, CompletableFuture<Void>> w = it.next();
                if (w.getKey() <= tick) {
                    it.remove();
                    w.getValue().complete(null);
                }
            }
        }
    }

    /** Completes {@code done} once {@code ticks} more ticks have run. */
    void after(long ticks, CompletableFuture<Void> done) {
        synchronized (waiters) {
            waiters.add(Map.entry(tick + Math.max(0, ticks), done));
        }
    }

    boolean isServerThread() {
        return Thread.currentThread() == thread;
    }

    // ---- players ----

    StubPlayer joinNow(String name, boolean op) {
        if (player(name) != null) {
            print(name + " is already online");
            return player(name);
        }
        StubPlayer p = new StubPlayer(this, world, name, op);
        world.add(p);
        synchronized (players) {
            players.put(name.toLowerCase(Locale.ROOT), p);
        }
        PlayerJoinEvent e = new PlayerJoinEvent(p, name + " joined the game");
        pluginManager.callEvent(e);
        if (e.getJoinMessage() != null) print(e.getJoinMessage());
        return p;
    }

    void quit(StubPlayer p) {
        PlayerQuitEvent e = new PlayerQuitEvent(p, p.getName() + " left the game");
        pluginManager.callEvent(e);
        if (e.getQuitMessage() != null) print(e.getQuitMessage());
        synchronized (players) {
            players.remove(p.getName().toLowerCase(Locale.ROOT));
        }
        p.online = false;
        // Leaving the server takes the player off whatever they ride; that can't be cancelled.
        p.remove();
    }

    StubPlayer player(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    // ---- output ----

    /** Prints a line (or lines) to the output and standard out; any thread. */
    void print(String text) {
        synchronized (out) {
            out.append(text).append('\n');
            echo.println(text);
        }
    }

    /** A chat-component message as its text, followed by the address of any link in it. */
    static String plain(BaseComponent... components) {
        StringBuilder text = new StringBuilder();
        List<String> links = new ArrayList<>();
        for (BaseComponent c : components) {
            text.append(c.toPlainText());
            links(c, links);
        }
        for (String l : links) text.append(" (link: ").append(l).append(')');
        return text.toString();
    }

    private static void links(BaseComponent c, List<String> into) {
        ClickEvent click = c.getClickEvent();
        if (click != null && click.getAction() == ClickEvent.Action.OPEN_URL && !into.contains(click.getValue())) {
            into.add(click.getValue());
        }
        if (c.getExtra() != null) for (BaseComponent child : c.getExtra()) links(child, into);
    }

    static String trace(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString().stripTrailing();
    }

    private void installLogging() {
        Logger rootLogger = Logger.getLogger("");
        savedHandlers = rootLogger.getHandlers();
        for (Handler h : savedHandlers) rootLogger.removeHandler(h);
        rootLogger.addHandler(logHandler);
    }

    private void restoreLogging() {
        Logger rootLogger = Logger.getLogger("");
        rootLogger.removeHandler(logHandler);
        if (savedHandlers != null) for (Handler h : savedHandlers) rootLogger.addHandler(h);
    }

    /** Logger lines as "[name] message", with the level for warnings and errors, as a server console shows them. */
    private final class LogHandler extends Handler {
        private final Formatter format = new SimpleFormatter();

        @Override
        public void publish(LogRecord r) {
            if (!isLoggable(r)) return;
            StringBuilder line = new StringBuilder();
            String name = r.getLoggerName();
            if (name != null && !name.isEmpty()) line.append('[').append(name).append("] ");
            if (r.getLevel().intValue() >= Level.WARNING.intValue()) line.append(r.getLevel().getName()).append(": ");
            line.append(format.formatMessage(r));
            if (r.getThrown() != null) line.append('\n').append(trace(r.getThrown()));
            print(line.toString());
        }

        @Override
        public void flush() {}

        @Override
        public void close() {}
    }

    // ---- Server ----

    @Override
    public String getVersion() {
        return "stub-" + (spigot ? "Spigot" : "Paper") + " (MC: 1.21.4)";
    }

    @Override
    public String getIp() {
        return "";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        // Exact means the whole name, in any case, as on a server.
        return player(name);
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return host.command(name);
    }

    @Override
    public EntityFactory getEntityFactory() {
        return entityFactory;
    }

    @Override
    public MobGoals getMobGoals() {
        return goals;
    }
}
