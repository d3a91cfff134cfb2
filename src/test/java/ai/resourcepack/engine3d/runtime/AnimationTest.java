/*
 * Spawns a rigged robot through the Engine3D API with a Recorder registered, then drives it
 * through a loop, a state transition, looking at targets and removal. Recorder appends each spawn,
 * state change and remove event to seen, and the assertions check that list in order. Every read
 * or change of world objects goes through s.sync, and time passes only through "wait N" commands
 * or the await helper.
 */
package ai.resourcepack.engine3d.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.joml.Vector3f;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ai.resourcepack.engine3d.TestServer;
import ai.resourcepack.engine3d.api.Engine3D;
import ai.resourcepack.engine3d.api.ModelInstance;
import ai.resourcepack.engine3d.api.event.ModelRemoveEvent;
import ai.resourcepack.engine3d.api.event.ModelSpawnEvent;
import ai.resourcepack.engine3d.api.event.ModelStateChangeEvent;
import ai.resourcepack.engine3d.bake.Sources;

class AnimationTest {

    /** What the listener saw, in order. */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * A non-static inner class, so each handler writes into the enclosing test's seen list.
     */
    public class Recorder implements Listener {
        @EventHandler public void on(ModelSpawnEvent e) { seen.add("spawn " + e.getModel().model().name()); }
        @EventHandler public void on(ModelStateChangeEvent e) { seen.add("state " + e.getFrom() + " -> " + e.getTo()); }
        @EventHandler public void on(ModelRemoveEvent e) { seen.add("remove " + e.getModel().model().name()); }
    }

    private static void await(TestServer s, BooleanSupplier done) {
        // Tests the condition on the server, then waits one tick between tries, up to 60 times.
        // The final assert fails the test if it is still false.
        for (int i = 0; i < 60 && !s.sync(done::getAsBoolean); i++) s.run("wait 1");
        assertTrue(s.sync(done::getAsBoolean));
    }

    private static String shown(ItemDisplay d) {
        // Gives the item model key as text, for example 3dengine:robot/idle, which shows which
        // clip or part a display is showing.
        return d.getItemStack().getItemMeta().getItemModel().toString();
    }

    /** The head display's look turn, in degrees about the vertical axis. */
    private static double headYaw(TestServer s, ModelInstance i) {
        return s.sync(() -> {
            // Scans every item display in the world except the instance's own and takes the first
            // whose model ends in .look.
            for (ItemDisplay d : i.display().getWorld().getEntitiesByClass(ItemDisplay.class))
                if (d != i.display() && shown(d).endsWith(".look"))
                    return Math.toDegrees(d.getTransformation().getLeftRotation().getEulerAnglesYXZ(new Vector3f()).y);
            throw new AssertionError("no head display");
        });
    }

    @Test
    @DisplayName("J20: an instance loops its state, plays the transition to another, turns its look bone and fires its events")
    void instanceLoopsTransitionsLooksAndFiresEvents(@TempDir Path root) throws Exception {
        Sources.rigged(root, "robot");
        try (TestServer s = TestServer.start(root, false).baked()) {
            World w = s.sync(() -> Bukkit.getWorlds().get(0));
            ModelInstance i = s.sync(() -> {
                Bukkit.getPluginManager().registerEvents(new Recorder(), (Plugin) Engine3D.get());
                return Engine3D.get().spawn("robot", new Location(w, 0.5, 64, 0.5));
            });
            assertEquals(List.of("spawn robot"), seen);
            assertEquals("3dengine:robot/idle", s.sync(() -> shown(i.display())));
            // The loop's phase runs on with the world's clock and wraps at the clip's 20 ticks.
            long p0 = s.sync(i::phase);
            s.run("wait 7");
            long p1 = s.sync(i::phase);
            // Phase must stay in [0, 20). After 7 ticks, (p1 - p0 - 7) mod 20 is 0 with exact
            // timing, and up to 2 allows late ticks; for example p0 = 15 and p1 = 2 gives
            // floorMod(-20, 20) = 0.
            assertTrue(p1 >= 0 && p1 < 20 && Math.floorMod(p1 - p0 - 7, 20) <= 2, p0 + " then " + p1);
            assertTrue(s.sync(() -> i.settledIn("idle")));

            s.sync(() -> { i.state("wave"); return null; });
            // While the transition clip plays, the state reads idle>wave and the display shows
            // idle_to_wave; after that it settles in wave.
            await(s, () -> i.state().equals("idle>wave"));
            assertEquals("3dengine:robot/idle_to_wave", s.sync(() -> shown(i.display())));
            await(s, () -> i.settledIn("wave"));
            assertEquals("3dengine:robot/wave", s.sync(() -> shown(i.display())));
            // The change from idle to wave is recorded as a single event, with none for the
            // transition step.
            assertEquals(List.of("spawn robot", "state idle -> wave"), seen);

            // The head turns toward a target on either side, and back when told to look away.
            s.sync(() -> { i.lookAt(new Location(w, 4.5, 65.5, 3.5)); return null; });
            s.run("wait 10");
            double one = headYaw(s, i);
            s.sync(() -> { i.lookAt(new Location(w, -3.5, 65.5, 3.5)); return null; });
            s.run("wait 15");
            double other = headYaw(s, i);
            // Both targets stand 4 to the side and 3 ahead of the head: atan(4/3) is 53.13 degrees.
            assertEquals(53.13, Math.abs(one), 0.5);
            // The mirrored target must give the opposite angle, within half a degree.
            assertEquals(-one, other, 0.5);
            s.sync(() -> { i.lookAway(); return null; });
            s.run("wait 10");
            // After lookAway the head returns to 0, within 1e-3 degrees, far tighter than the
            // tolerance for targets.
            assertEquals(0, headYaw(s, i), 1e-3);

            s.sync(() -> { i.remove(); return null; });
            // The remove event is checked right after remove returns, with no wait, so it must
            // have fired by then.
            assertEquals("remove robot", seen.get(seen.size() - 1));
            // Both the instance and its display entity must be invalid.
            assertFalse(s.sync(() -> i.valid() || i.display().isValid()));
        }
    }
}
