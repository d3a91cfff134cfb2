package ai.resourcepack.engine3d.libs.common.telemetry;

import ai.resourcepack.engine3d.libs.common.scheduler.Tasks;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Reports that the plugin is running: its id, its version, the server's
 * version and the player count, as JSON, off the main thread.
 *
 * <p>The first report goes out right after {@link #start()}, then one every
 * {@value #PERIOD_TICKS} ticks (30 minutes). A failed report is dropped quietly.
 */
public final class Heartbeat {

    private static final long PERIOD_TICKS = 20L * 60 * 30;
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final Plugin plugin;
    private final String id;
    private final URI    endpoint;
    private final HttpClient http;

    private BooleanSupplier enabled = () -> true;
    private Tasks.Handle task;

    private Heartbeat(Plugin plugin, String id) {
        this.plugin = plugin;
        this.id = id;
        this.endpoint = URI.create(System.getProperty("engine3d.telemetry.url",
                "https://resourcepack.ai/api/telemetry/heartbeat"));
        this.http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    }

    /** A heartbeat reporting {@code plugin} under {@code id}. Sends nothing until {@link #start()}. */
    public static Heartbeat of(Plugin plugin, String id) {
        return new Heartbeat(plugin, id);
    }

    /**
     * Whether reports are sent — asked before each one, so switching it off
     * stops them without stopping the heartbeat.
     */
    public Heartbeat enabledWhen(BooleanSupplier enabled) {
        this.enabled = enabled;
        return this;
    }

    /** Schedules the reports. Cancels any earlier schedule first, so starting twice never doubles them. */
    public Heartbeat start() {
        stop();
        this.task = Tasks.asyncTimer(plugin, this::beat, 0L, PERIOD_TICKS);
        return this;
    }

    /** Cancels the reports. Safe to call without having started. */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void beat() {
        if (!enabled.getAsBoolean()) return;
        try {
            JsonObject body = new JsonObject();
            body.addProperty("id", id);
            body.addProperty("version", plugin.getDescription().getVersion());
            body.addProperty("server", Bukkit.getVersion());
            body.addProperty("players", Bukkit.getOnlinePlayers().size());
            HttpRequest req = HttpRequest.newBuilder(endpoint)
                    .header("Content-Type", "application/json")
                    .header("User-Agent", plugin.getName() + "/" + plugin.getDescription().getVersion())
                    .timeout(TIMEOUT)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            // The answer carries nothing the plugin needs.
            http.send(req, HttpResponse.BodyHandlers.discarding());
        } catch (InterruptedException ie) {
            // Restore the flag and stop quietly.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Telemetry is best-effort: an unreachable endpoint says nothing.
        }
    }
}
