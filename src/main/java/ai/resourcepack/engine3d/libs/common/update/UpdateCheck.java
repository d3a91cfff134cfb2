package ai.resourcepack.engine3d.libs.common.update;

import ai.resourcepack.engine3d.libs.common.banner.StartupBanner;
import ai.resourcepack.engine3d.libs.common.scheduler.Tasks;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Checks the Spigot listing for a newer version in the background and reports
 * it twice: once to the console, and to every player holding the update
 * permission, both online ones and those who join later.
 *
 * <p>The check runs {@value #CHECK_DELAY_TICKS} ticks after {@link #start()},
 * and the join message is delayed a further {@value #JOIN_DELAY_TICKS} ticks.
 */
public final class UpdateCheck implements Listener {

    private static final long CHECK_DELAY_TICKS = 200L;
    private static final long JOIN_DELAY_TICKS  = 60L;
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final Plugin plugin;
    private final URI    api;
    private final String url;

    private String name;
    private BooleanSupplier                 enabled = () -> true;
    private String                          permission;
    private Consumer<Update>                console;
    private BiConsumer<Player, Update>      player;

    private volatile Update available;
    /** The version the console was already told about — see {@link #shown(Update)}. */
    private volatile String shown;

    private Tasks.Handle task;

    private UpdateCheck(Plugin plugin, int spigotResourceId) {
        this.plugin = plugin;
        this.api = URI.create(System.getProperty("engine3d.update.api", "https://api.spigotmc.org/legacy/update.php?resource=") + spigotResourceId);
        this.url = "https://www.spigotmc.org/resources/" + spigotResourceId + "/";
        // Locale.ROOT keeps the lower-casing independent of the server's locale, so "MyPlugin"
        // always becomes "myplugin.update".
        this.permission = plugin.getName().toLowerCase(Locale.ROOT) + ".update";
        this.name = plugin.getName();
        // The lambda reads the name field when it runs, so a later name(...) call still changes
        // the console line.
        this.console = update -> plugin.getServer().getConsoleSender()
                .sendMessage(StartupBanner.updateLine(name, update));
    }

    /**
     * Starts the request as early as possible, so that a later
     * {@link #prefetch()} for the same plugin receives its answer instead of
     * asking again.
     *
     * <p>Nothing is asked if the plugin's {@code config.yml} exists and sets
     * {@code update-check} to false.
     */
    public static void early(Plugin plugin, int resource) {
        // The config is read directly from disk, since the plugin may not have loaded it yet.
        File config = new File(plugin.getDataFolder(), "config.yml");
        // A missing config file, or one without the key, counts as switched on.
        boolean update = !config.isFile()
                || YamlConfiguration.loadConfiguration(config).getBoolean("update-check", true);
        if (update) {
            // The fresh instance has no EARLY entry yet, so this starts a real request, and its
            // default enabled supplier always answers true.
            EARLY.put(plugin.getName(), new UpdateCheck(plugin, resource).prefetch());
        }
    }

    /**
     * Answers started by {@link #early(Plugin, int)}, keyed by plugin name,
     * until {@link #prefetch()} takes them.
     */
    private static final Map<String, CompletableFuture<Optional<Update>>> EARLY =
            new ConcurrentHashMap<>();

    /** The common case: one Spigot resource, this plugin's own name. */
    public static UpdateCheck spigot(Plugin plugin, int spigotResourceId) {
        return new UpdateCheck(plugin, spigotResourceId);
    }

    /** How the plugin is named in the console line. */
    public UpdateCheck name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Whether the check is switched on at all — checked before the request,
     * so turning it off makes no network call. A check still in flight when it
     * is switched off stays quiet too.
     */
    public UpdateCheck enabledWhen(BooleanSupplier enabled) {
        this.enabled = enabled;
        return this;
    }

    /** Who gets to see the player message. Default: the lower-cased plugin name plus {@code .update}. */
    public UpdateCheck permission(String permission) {
        this.permission = permission;
        return this;
    }

    /** How the console hears about it. Default: a {@link StartupBanner} line on the console sender. */
    public UpdateCheck console(Consumer<Update> line) {
        this.console = line;
        return this;
    }

    /** What a player with the permission is sent. Run on that player's own scheduler. */
    public UpdateCheck player(BiConsumer<Player, Update> line) {
        this.player = line;
        return this;
    }

    /**
     * Registers the join listener and schedules the check.
     *
     * <p>Cancels any earlier one first, so starting twice never leaves two
     * checks scheduled.
     */
    public UpdateCheck start() {
        // Unregistering first keeps a second start from adding the join listener a second time.
        stop();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The delay runs on the global scheduler and the network call then runs off it. Only the
        // delayed step is held in task.
        this.task = Tasks.globalLater(plugin, () -> Tasks.async(plugin, this::check), CHECK_DELAY_TICKS);
        return this;
    }

    /**
     * Unregisters the join listener and cancels the scheduled check. Safe to
     * call without having started.
     */
    public void stop() {
        HandlerList.unregisterAll(this);
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Asks whether a newer version is listed, without starting anything.
     *
     * <p>If {@link #early(Plugin, int)} already started a request for this
     * plugin, that answer is handed over instead.
     *
     * @return a future holding the update, or empty if it is switched off, the
     *         request failed, or this build is current
     */
    public CompletableFuture<Optional<Update>> prefetch() {
        // remove hands the early answer to one caller only, and any later call asks again. It is
        // returned before the enabled check, so only the config read in early() decided it.
        CompletableFuture<Optional<Update>> early = EARLY.remove(plugin.getName());
        if (early != null) {
            return early;
        }
        CompletableFuture<Optional<Update>> out = new CompletableFuture<>();
        if (!enabled.getAsBoolean()) {
            out.complete(Optional.empty());
            return out;
        }

        // Fetched on its own daemon thread, independent of the scheduler.
        Thread thread = new Thread(() -> {
            String running = plugin.getDescription().getVersion();
            String latest = fetch(running);
            out.complete(latest != null && Versions.isNewer(latest, running)
                    ? Optional.of(new Update(running, latest, url))
                    : Optional.empty());
        }, plugin.getName() + " update check");
        // A daemon thread, so an unfinished request never holds the JVM open at shutdown.
        thread.setDaemon(true);
        thread.start();
        return out;
    }

    /** Marks this version as already shown, so the next check skips its console line once. */
    public void shown(Update update) {
        this.shown = update.latest();
    }

    /** The update found by the check, or empty if there has not been one (or this build is current). */
    public Optional<Update> available() {
        return Optional.ofNullable(available);
    }

    // Tells a permitted player about a found update, shortly after they join.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player joined = event.getPlayer();
        // Nothing is scheduled unless there is a message to send, a found update and the
        // permission.
        if (player == null || available == null || !joined.hasPermission(permission)) return;
        // Run on the player's own scheduler.
        Tasks.onLater(plugin, joined, () -> {
            // Read again after the delay, because a later check may have cleared it and the player
            // may have left.
            Update update = available;
            if (update == null || !joined.isOnline() || !enabled.getAsBoolean()) return;
            player.accept(joined, update);
        }, JOIN_DELAY_TICKS);
    }

    private void check() {
        // Re-read here, the moment before the request leaves.
        if (!enabled.getAsBoolean()) return;

        String running = plugin.getDescription().getVersion();
        String latest = fetch(running);
        // A failed request keeps whatever update was found before.
        if (latest == null) return;

        if (!Versions.isNewer(latest, running)) {
            // Not newer than this build: forget any update seen before.
            available = null;
            return;
        }

        Update update = new Update(running, latest, url);
        // The field is volatile because it is written here, off the main thread, and read by join
        // handlers. It is set before delivery, so players joining in the meantime already see it.
        available = update;

        // Deliver to the console, and to each online player on their own scheduler.
        Tasks.global(plugin, () -> {
            if (!enabled.getAsBoolean()) return;
            // A version already shown skips the console line once.
            if (update.latest().equals(shown)) {
                shown = null;
            } else {
                console.accept(update);
            }
            if (player == null) return;
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                Tasks.on(plugin, online, () -> {
                    // Checked again on the player's scheduler, since they may have left or lost
                    // the permission after the list was taken.
                    if (!online.isOnline() || !online.hasPermission(permission)) return;
                    player.accept(online, update);
                });
            }
        });
    }

    /** The latest version from the listing, or null on any error, non-200 status or malformed response. */
    private String fetch(String running) {
        try {
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(TIMEOUT)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            HttpRequest req = HttpRequest.newBuilder(api)
                    .header("User-Agent", plugin.getName() + "/" + running)
                    .timeout(TIMEOUT)
                    .GET()
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) return null;
            // The body is trimmed, so surrounding whitespace such as a trailing newline doesn't
            // fail the format check.
            String body = resp.body() == null ? "" : resp.body().trim();
            return Versions.wellFormed(body) ? body : null;
        } catch (InterruptedException ie) {
            // Restore the flag and stop quietly.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            // Update checks are best-effort: never let a network fault surface.
            return null;
        }
    }

    /**
     * An immutable holder for the running version, the newer listed version and the resource page.
     */
    public static final class Update {
        private final String running;
        private final String latest;
        private final String url;

        Update(String running, String latest, String url) {
            this.running = running;
            this.latest = latest;
            this.url = url;
        }

        public String running() { return running; }
        public String latest() { return latest; }
        public String url() { return url; }
    }
}
