/*
 * Runs the plug-in on a test server through enable, reload and disable, then checks the console,
 * the written config, the display entities left in the world and the requests that reach local
 * update and telemetry hosts. Each test gets its own temporary folder and closes its TestServer
 * with try-with-resources. Update and telemetry addresses are pointed at local ports through
 * system properties. Time moves in ticks with "wait" and "until", so the tick counts here must
 * stay above the plug-in's delays: 200 ticks for the scheduled update check and 60 after a join.
 */
package ai.resourcepack.engine3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine3d.api.Engine3D;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.hosts.TelemetryReceiver;
import stubserver.hosts.UpdateListing;

/** The plug-in as a server turns it on and off: J1 to J4. */
class PluginLifecycleTest {
    /**
     * The line StartupBanner.updateLine builds for name "3D Engine", latest 9.9.9 and running
     * 1.0.0. The tests count it to prove that the banner and the check never both print it.
     */
    private static final String FOUND = "3D Engine 9.9.9 is out (you have 1.0.0). Get it at https://www.spigotmc.org/resources/139510/";

    /** Points a system property elsewhere until closed. */
    private static AutoCloseable prop(String key, String value) {
        String old = System.setProperty(key, value);
        return () -> System.setProperty(key, old);
    }

    private static AutoCloseable listing(UpdateListing l) {
        return prop("engine3d.update.api", "http://127.0.0.1:" + l.port() + "/legacy/update.php?resource=");
    }

    /**
     * Counts the lines of text that contain what anywhere, so each display entity in the entities
     * listing adds one to a count of "ITEM_DISPLAY".
     */
    private static long count(String text, String what) {
        return text.lines().filter(l -> l.contains(what)).count();
    }

    @Test
    @DisplayName("J1: enable writes the config, prints the banner and bakes; disable keeps only placed models, adopted again")
    void enableBakesAndRestartKeepsOnlyPlacedModels(@TempDir Path root) throws Exception {
        TestServer.box(root, "box", "");
        try (TestServer s = TestServer.start(root, false).baked()) {
            assertTrue(Files.readString(TestServer.folder(root).resolve("config.yml")).contains("update-check: true"));
            assertTrue(s.server.output().contains("[OK] Platform: Paper"));
            s.sync(() -> {
                Location at = new Location(Bukkit.getWorlds().get(0), 3.5, 64, 3.5);
                Engine3D.get().spawn("box", at);
                // Location.add changes at itself and returns it. The spawned model therefore stays
                // at x 3.5, while the placed one lands at 3.5 + 4 = 7.5, which is the position
                // checked after the reload.
                Engine3D.get().place("box", at.add(4, 0, 0));
                return null;
            });
            assertEquals(2, count(s.run("entities"), "ITEM_DISPLAY"));
            // The server's reload disables and enables the plug-in with the world kept.
            assertTrue(s.until("ready", "reload", 200).contains("Disabling 3DEngine"));
            String after = s.run("entities");
            // Only the placed model comes back after the reload, so exactly one display remains,
            // at x 7.50, and the API again counts one instance.
            assertEquals(1, count(after, "ITEM_DISPLAY"), after);
            assertTrue(after.contains("ITEM_DISPLAY 7.50 64.00 3.50"), after);
            assertEquals(1, (int) s.sync(() -> Engine3D.get().instances().size()));
        }
    }

    @Test
    @DisplayName("J2: the banner is one block naming the platform, Spigot here, and the models line")
    void bannerNamesSpigotAndTheModels(@TempDir Path root) {
        try (TestServer s = TestServer.start(root, true)) {
            // StartupBanner sends its block as one message joined with newlines, so this text
            // block can match it whole: name and version, tagline, the OK items, then the docs
            // line.
            assertTrue(s.server.output().contains("""
                    3D Engine 1.0.0
                    Any 3D model file, in game.
                      [OK] Platform: Spigot
                      [OK] Models: Baked in the background, each logged as it is done
                    Docs: https://resourcepack.ai/docs/3d-engine"""), s.server.output());
        }
    }

    @Test
    @DisplayName("J3: a newer listed version is told once on the console, and in chat with its link to ops online and joining")
    void newerVersionIsToldToConsoleAndPermittedPlayers(@TempDir Path root) throws Exception {
        UpdateListing listing = UpdateListing.start(0, "9.9.9");
        try (AutoCloseable p = listing(listing); TestServer s = TestServer.start(root, false)) {
            s.run("join Olive op");
            s.run("join Nick");
            // The scheduled check runs 200 ticks after enable.
            s.until("[Olive] 3D 3D Engine 9.9.9 is out", null, 260);
            s.run("join Jade op");
            // A player who joins later is told 60 ticks after joining.
            String joined = s.until("[Jade] 3D 3D Engine 9.9.9 is out", null, 90);
            assertTrue(joined.contains("(link: https://www.spigotmc.org/resources/139510/)"), joined);
            String out = s.server.output();
            // Either the banner already had it, or the check prints it: never both.
            assertEquals(1, count(out, FOUND), out);
            // Nick joined without op, so no chat line tagged with his name may appear.
            assertEquals(0, count(out, "[Nick] 3D"), out);
        } finally {
            listing.stop();
        }
    }

    @Test
    @DisplayName("J3: update-check false asks nothing, and a current version shows nothing")
    void updateCheckOffOrCurrentShowsNothing(@TempDir Path root) throws Exception {
        UpdateListing newer = UpdateListing.start(0, "9.9.9"), same = UpdateListing.start(0, "1.0.0");
        try {
            Files.createDirectories(TestServer.folder(root));
            Files.writeString(TestServer.folder(root).resolve("config.yml"), "update-check: false\n");
            try (AutoCloseable p = listing(newer); TestServer s = TestServer.start(root, false)) {
                // 210 ticks passes the 200-tick scheduled check, so zero requests proves that both
                // the early ask and the scheduled ask were skipped.
                s.run("wait 210");
                assertEquals(0, newer.requests.get());
            }
            Files.writeString(TestServer.folder(root).resolve("config.yml"), "update-check: true\n");
            try (AutoCloseable p = listing(same); TestServer s = TestServer.start(root, false)) {
                s.run("join Olive op");
                // Steps one tick at a time, up to 260 ticks, until the listing has seen both
                // requests. The five extra ticks let a reply be handled before the output is
                // checked.
                for (int i = 0; i < 260 && same.requests.get() < 2; i++) s.run("wait 1");
                s.run("wait 5");
                assertEquals(2, same.requests.get(), "the early and the scheduled check");
                assertEquals(0, count(s.server.output(), "is out"), s.server.output());
            }
        } finally {
            newer.stop();
            same.stop();
        }
    }

    @Test
    @DisplayName("J4: heartbeats carry the plug-in's id and version while telemetry is true, none while false")
    void heartbeatReportsOnlyWhileTelemetryIsOn(@TempDir Path root) throws Exception {
        TelemetryReceiver receiver = TelemetryReceiver.start(0);
        Files.createDirectories(TestServer.folder(root));
        Files.writeString(TestServer.folder(root).resolve("config.yml"), "telemetry: false\n");
        try (AutoCloseable p = prop("engine3d.telemetry.url", "http://127.0.0.1:" + receiver.port() + "/heartbeat");
             TestServer s = TestServer.start(root, false)) {
            // Heartbeat sends its first report with no delay, so 20 ticks would be enough for one
            // to arrive if telemetry were on.
            s.run("wait 20");
            assertTrue(receiver.received.isEmpty(), receiver.received::toString);
            Files.writeString(TestServer.folder(root).resolve("config.yml"), "telemetry: true\n");
            s.run("reload");
            String beat = receiver.received.poll(5, TimeUnit.SECONDS);
            // Gson writes compact JSON, so the fields appear as "id":"3d-engine" with no spaces.
            assertTrue(beat != null && beat.contains("\"id\":\"3d-engine\"") && beat.contains("\"version\":\"1.0.0\""), beat);
        } finally {
            receiver.stop();
        }
    }
}
