package ai.resourcepack.engine3d.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine3d.TestServer;
import ai.resourcepack.engine3d.api.Engine3D;
import ai.resourcepack.engine3d.api.ModelInstance;
import ai.resourcepack.engine3d.api.event.ModelDamageEvent;
import ai.resourcepack.engine3d.api.event.ModelDismountEvent;
import ai.resourcepack.engine3d.api.event.ModelInteractEvent;
import ai.resourcepack.engine3d.api.event.ModelMountEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The runtime's jobs in the world, on the Paper stand-in, with one-block box models. */
class WorldJobsTest {
    /**
     * Two seats half a block up: left at the model's origin and right 0.3 block along x. The tests
     * ask for left by name and leave right for a click.
     */
    static final String SEATS = "seats:\n  left: [0, 0.5, 0]\n  right: [0.3, 0.5, 0]\n";
    /**
     * A single seat, driver, which drive names as the seat whose rider steers the model.
     */
    static final String CART = "seats:\n  driver: [0, 0.5, 0]\ndrive:\n  seat: driver\n";
    /** Alex stands 2 blocks south of x 0.5 z 1.5 looking down at it (the block 0 63 1). */
    static final String LOOK = "tp Alex 0.5 64 3.5 180 45";

    /** A server, baked, with the box models given as name/recipe pairs and nothing sent out. */
    static TestServer server(Path root, boolean spigot, String... models) throws IOException {
        // models is read two at a time as name then recipe, so an odd count fails on models[i +
        // 1].
        for (int i = 0; i < models.length; i += 2) TestServer.box(root, models[i], models[i + 1]);
        // Written before the server starts: it turns off the update check and telemetry and sets
        // the pack host to none.
        Files.writeString(TestServer.folder(root).resolve("config.yml"),
                "update-check: false\ntelemetry: false\npack:\n  host: none\n");
        return TestServer.start(root, spigot).baked();
    }

    /**
     * y 64 is the layer above the flat ground used throughout, so at(0.5, 1.5) stands on the block
     * 0 63 1 that LOOK aims at.
     */
    static Location at(double x, double z) {
        return new Location(Bukkit.getWorlds().get(0), x, 64, z);
    }

    /**
     * Fails the test unless there is exactly one model instance, and returns that instance.
     */
    static ModelInstance only(TestServer s) {
        return s.sync(() -> {
            assertEquals(1, Engine3D.get().instances().size());
            return Engine3D.get().instances().iterator().next();
        });
    }

    /** Registers a listener with the plug-in; on the server thread. */
    static void listen(Listener l) {
        // The cast assumes that Engine3D.get() is the plug-in object itself.
        Bukkit.getPluginManager().registerEvents(l, (Plugin) Engine3D.get());
    }

    /** Waits up to that many ticks for the condition, checked on the server thread. */
    static void await(TestServer s, Callable<Boolean> condition, int ticks) {
        // The condition is checked before each tick, so one that is already true costs no wait.
        // The assert after the loop checks again, so a condition that turns true on the last tick
        // still passes.
        for (int t = 0; t < ticks && !s.sync(condition); t++) s.run("wait 1");
        assertTrue(s.sync(condition), "not within " + ticks + " ticks");
    }

    @Test
    @DisplayName("J12 place <model> [scale] puts a persistent model on the block the player looks at")
    void placeCommandPutsPersistentModelWhereThePlayerLooks(@TempDir Path root) throws IOException {
        try (TestServer s = server(root, false, "crate", "")) {
            s.run("join Alex op");
            s.run(LOOK);
            // The trailing 2 is the scale that is checked below.
            assertTrue(s.run("as Alex 3d place crate 2").contains("Placed crate."));
            ModelInstance i = only(s);
            Location l = s.sync(i::location);
            // The model sits centred on top of the looked-at block 0 63 1, at x 0.5, y 64, z 1.5.
            assertEquals(List.of(0.5, 64.0, 1.5), List.of(l.getX(), l.getY(), l.getZ()));
            // facing the player, who faces 180
            assertEquals(0, Math.floorMod((int) l.getYaw(), 360));
            assertTrue(s.sync(i::persistent));
            assertEquals(2.0, s.sync(i::scale));
            // looking at the sky there is nothing to place it on
            s.run("tp Alex 0.5 64 3.5 180 -60");
            assertTrue(s.run("as Alex 3d place crate").contains("Look at a block to place it on."));
        }
    }

    @Test
    @DisplayName("J15 remove, scale, rotate and state act on the model the player looks at")
    void lookedAtModelIsScaledRotatedSwitchedAndRemoved(@TempDir Path root) throws IOException {
        // Two states, idle and lit, so the test can switch state and also have an unknown state
        // refused.
        try (TestServer s = server(root, false, "lamp", "states:\n  idle: {}\n  lit: {}\n")) {
            ModelInstance i = s.sync(() -> Engine3D.get().place("lamp", at(0.5, 1.5)));
            s.run("join Alex op");
            s.run(LOOK);
            assertTrue(s.run("as Alex 3d scale 1.5").contains("lamp at scale 1.50."));
            assertEquals(1.5, s.sync(i::scale));
            float yaw = s.sync(() -> i.location().getYaw());
            s.run("as Alex 3d rotate 90");
            // The test compares the change from the earlier yaw, wrapped by floorMod, so it holds
            // whatever yaw place chose.
            assertEquals(90, Math.floorMod((int) (s.sync(() -> i.location().getYaw()) - yaw), 360));
            // An unknown state is refused, and the reply lists the known states.
            assertTrue(s.run("as Alex 3d state dark").contains("lamp has no state dark: idle, lit"));
            s.run("as Alex 3d state lit");
            // The switch is checked by polling for up to 60 ticks rather than at once.
            await(s, () -> i.settledIn("lit"), 60);
            s.run("as Alex 3d remove");
            assertFalse(s.sync(i::valid));
            // Once the model is removed nothing is looked at, so a second remove is refused.
            assertTrue(s.run("as Alex 3d remove").contains("Look at a model first."));
        }
    }

    @Test
    @DisplayName("J16 sit and a plain click seat players; sneaking off and quitting free the seat")
    void sitAndClickRideSeatsThatDismountingAndQuittingFree(@TempDir Path root) throws IOException {
        try (TestServer s = server(root, false, "chair", SEATS)) {
            ModelInstance i = s.sync(() -> Engine3D.get().spawn("chair", at(0.5, 1.5)));
            Player alex = s.server.join("Alex", true), bob = s.server.join("Bob", false);
            s.run(LOOK);
            // Bob stands 2 blocks north of the chair, facing south (yaw 0) and looking down at it,
            // mirroring LOOK.
            s.run("tp Bob 0.5 64 -0.5 0 45");
            // Alex takes left by name, which leaves right for Bob's click.
            s.run("as Alex 3d sit left");
            // Bob has only 3dengine.ride, which everyone has
            s.run("click Bob");
            // Riders are listed in seat order, so Alex comes first on left and Bob second on
            // right.
            assertEquals(List.of(alex, bob), s.sync(() -> List.copyOf(i.riders().values())));
            assertEquals(Set.of("left", "right"), s.sync(() -> i.riders().keySet()));
            assertTrue(s.sync(() -> alex.isInsideVehicle() && bob.isInsideVehicle()));
            assertTrue(s.run("sneak Alex on").contains("Alex got off"));
            // Quitting frees Bob's seat as well, so the rider map ends up empty.
            s.run("quit Bob");
            assertEquals(Set.of(), s.sync(() -> i.riders().keySet()));
            // a reload whose recipe drops a taken seat sets its rider down
            s.run(LOOK);
            s.run("as Alex 3d sit right");
            assertEquals(Set.of("right"), s.sync(() -> i.riders().keySet()));
            // Rewrites the chair's recipe without the right seat, which Alex now holds.
            TestServer.box(root, "chair", "seats:\n  left: [0, 0.5, 0]\n");
            // Reloads and waits for the pack output before checking that one model and no effects
            // are ready.
            assertTrue(s.until("(pack ", "3d reload", 600).contains("1 model and 0 effects ready"));
            assertEquals(Set.of(), s.sync(() -> i.riders().keySet()));
            assertFalse(s.sync(alex::isInsideVehicle));
        }
    }

    @Test
    @DisplayName("J21 clicks and hits on a model or its solid blocks fire its events; its blocks and entities stay whole")
    void clicksAndHitsOnModelsFireEventsAndNothingOfThemBreaks(@TempDir Path root) throws IOException {
        // A solid crate that puts a barrier in its block, and a chair with seats.
        try (TestServer s = server(root, false, "crate", "solid: true\n", "chair", SEATS)) {
            // Both listeners append here, so entries appear in the order the events fired.
            List<Event> seen = new ArrayList<>();
            ModelInstance crate = s.sync(() -> {
                listen(new Listener() {
                    @EventHandler public void on(ModelInteractEvent e) { seen.add(e); }
                    @EventHandler public void on(ModelDamageEvent e) { seen.add(e); }
                });
                // The listener is registered in the same block before the crate is placed, so it
                // sees every model event of this test.
                return Engine3D.get().place("crate", at(0.5, 1.5));
            });
            // The chair stands 4 blocks along x from the crate, outside the line of LOOK.
            ModelInstance chair = s.sync(() -> Engine3D.get().spawn("chair", at(4.5, 1.5)));
            Player alex = s.server.join("Alex", true);
            s.run(LOOK);
            // the crate's hitbox and its barrier share the block: the barrier is what the click finds
            assertTrue(s.run("click Alex").contains("right-clicked BARRIER at 0 64 1 on its SOUTH face (cancelled)"));
            // The hit is cancelled as well, and it gives the second entry: a ModelDamageEvent for
            // the crate.
            assertTrue(s.run("hit Alex").contains("left-clicked BARRIER at 0 64 1 (cancelled)"));
            // Breaking the barrier is cancelled. It adds nothing to seen, which ends with four
            // entries.
            assertTrue(s.sync(() -> call(new BlockBreakEvent(alex.getWorld().getBlockAt(0, 64, 1), alex))));
            // Alex now looks down at the chair the way LOOK looks at the crate.
            s.run("tp Alex 4.5 64 3.5 180 45");
            // Paper's swing event: the hit never becomes damage
            assertTrue(s.run("hit Alex").contains("swung at INTERACTION"));
            Arrow arrow = s.sync(() -> {
                // Alex is the shooter, so the damage event can name Alex as the player behind the
                // arrow.
                Arrow a = alex.getWorld().spawn(at(4.5, 3), Arrow.class);
                a.setShooter(alex);
                // The arrow's hit on the chair's hitbox is cancelled and gives the fourth entry,
                // which carries the arrow, Alex and damage 3.
                assertTrue(call(new EntityDamageByEntityEvent(a, chair.hitboxes().iterator().next(),
                        EntityDamageEvent.DamageCause.PROJECTILE, 3)));
                // Fall damage on the display is cancelled too, yet it adds no entry to seen.
                assertTrue(call(new EntityDamageEvent(chair.display(), EntityDamageEvent.DamageCause.FALL, 5)));
                return a;
            });
            assertEquals(4, seen.size(), seen.toString());
            assertTrue(seen.get(0) instanceof ModelInteractEvent e && e.getModel() == crate && e.getPlayer() == alex);
            assertTrue(seen.get(1) instanceof ModelDamageEvent e && e.getModel() == crate && e.getPlayer() == alex);
            assertTrue(seen.get(2) instanceof ModelDamageEvent e && e.getModel() == chair && e.getDamager() == alex);
            assertTrue(seen.get(3) instanceof ModelDamageEvent e && e.getModel() == chair && e.getDamager() == arrow
                    && e.getPlayer() == alex && e.getDamage() == 3);
        }
    }

    /** Fires an event; true when something cancelled it. On the server thread. */
    static boolean call(Event e) {
        Bukkit.getPluginManager().callEvent(e);
        // The cast assumes the event is Cancellable, and every event passed in here is.
        return ((Cancellable) e).isCancelled();
    }

    @Test
    @DisplayName("rules under J16/J21: a taken seat, a cancelled mount and a cancelled dismount keep riders where they are")
    void takenSeatsAndCancelledMountsOrDismountsChangeNoRider(@TempDir Path root) throws IOException {
        try (TestServer s = server(root, false, "chair", SEATS)) {
            // The flags are array elements so the listeners see changes made later. veto[0] vetoes
            // mounts and veto[1] vetoes dismounts, and both start on.
            boolean[] veto = {true, true};
            ModelInstance i = s.sync(() -> {
                listen(new Listener() {
                    @EventHandler public void on(ModelMountEvent e) { e.setCancelled(veto[0]); }
                    @EventHandler public void on(ModelDismountEvent e) { e.setCancelled(veto[1]); }
                });
                return Engine3D.get().spawn("chair", at(0.5, 1.5));
            });
            // around the chair, each looking down at it
            for (String p : new String[] {"Alex 0.5 64 3.5 180", "Bob 0.5 64 -0.5 0", "Cleo 2.5 64 1.5 90"}) {
                // Each entry is name, x, y, z and yaw. join uses the name, and tp appends pitch
                // 45.
                s.run("join " + p.split(" ")[0] + " op");
                s.run("tp " + p + " 45");
            }
            // With mounts vetoed, neither sit nor a click seats anyone.
            assertTrue(s.run("as Alex 3d sit").contains("No free seat."));
            s.run("click Alex");
            assertTrue(s.sync(() -> i.riders().isEmpty()));
            veto[0] = false;
            // a sneaking click doesn't ride
            s.run("sneak Cleo on");
            // Mounts are allowed now, but a sneaking click still seats nobody.
            s.run("click Cleo");
            assertTrue(s.sync(() -> i.riders().isEmpty()));
            s.run("sneak Cleo off");
            s.run("as Alex 3d sit left");
            // A seat asked for by name is refused once it is taken. Bob's click then takes right,
            // which leaves nothing for Cleo.
            assertTrue(s.run("as Bob 3d sit left").contains("No free seat called left."));
            s.run("click Bob");
            s.run("click Cleo");
            assertTrue(s.run("as Cleo 3d sit").contains("No free seat."));
            assertEquals(List.of("Alex", "Bob"), s.sync(() -> i.riders().values().stream().map(Entity::getName).toList()));
            // Alex clicking again doesn't move Alex to another seat
            assertTrue(s.sync(() -> !i.mount(i.riders().get("left"), "right")));
            // Dismounts are still vetoed, so the sneak leaves Alex on and both riders remain.
            assertTrue(s.run("sneak Alex on").contains("stays on"));
            assertEquals(2, s.sync(() -> i.riders().size()));
            veto[1] = false;
            // With the veto lifted Alex gets off, and only Bob's right seat stays taken.
            assertTrue(s.run("sneak Alex on").contains("got off"));
            assertEquals(Set.of("right"), s.sync(() -> i.riders().keySet()));
        }
    }

    @Test
    @DisplayName("J23 a drivable model carries its driver and follows the driver's input")
    void drivableModelCarriesItsDriverForwardOnInput(@TempDir Path root) throws IOException {
        try (TestServer s = server(root, false, "cart", CART)) {
            // The cart is 2 blocks south of where Alex will stand facing it.
            ModelInstance i = s.sync(() -> Engine3D.get().spawn("cart", at(0.5, 0.5)));
            Player alex = s.server.join("Alex", true);
            s.run("tp Alex 0.5 64 -1.5 0 40");
            // Without a name, sit takes the one seat, driver.
            s.run("as Alex 3d sit");
            s.run("wait 5");
            s.run("input Alex forward");
            // Forward input carries the cart toward +z here, and the test gives it 60 ticks to
            // pass z 3.5.
            await(s, () -> i.location().getZ() > 3.5, 60);
            // input with no keys releases forward.
            s.run("input Alex");
            // x stays within 0.2 of 0.5, so the cart kept to a line along z.
            assertEquals(0.5, s.sync(() -> i.location().getX()), 0.2);
            assertEquals(alex, s.sync(() -> i.riders().get("driver")));
            // Alex's z stays within half a block of the cart's, which shows the driver came along.
            assertTrue(s.sync(() -> Math.abs(i.location().getZ() - alex.getLocation().getZ()) < 0.5));
        }
    }

    @Test
    @DisplayName("J24 persistent models are adopted after a plug-in restart and a chunk load, forgotten on unload")
    void persistentModelsComeBackAfterRestartAndChunkLoad(@TempDir Path root) throws IOException {
        try (TestServer s = server(root, false, "lamp", "states:\n  idle: {}\n  lit: {}\n")) {
            // The placed lamp gets scale 2 and state lit. The spawned lamp 4 blocks away is not
            // persistent, so only one instance comes back.
            s.sync(() -> {
                ModelInstance kept = Engine3D.get().place("lamp", at(0.5, 1.5));
                kept.scale(2);
                kept.state("lit");
                return Engine3D.get().spawn("lamp", at(4.5, 1.5));
            });
            // Restarts the plug-in and waits up to 200 for the ready output.
            s.until("ready", "reload", 200);
            ModelInstance back = only(s);
            assertEquals(2.0, s.sync(back::scale));
            await(s, () -> back.settledIn("lit"), 40);
            // The adopted lamp keeps its z of 1.5 as well as its scale and state.
            assertEquals(1.5, s.sync(() -> back.location().getZ()));
            // Both lamps lie in chunk 0 0 (x 0 and 4, z 1), so unloading it forgets every
            // instance.
            s.run("unload 0 0");
            assertEquals(0, s.sync(() -> Engine3D.get().instances().size()));
            s.run("load 0 0");
            ModelInstance again = only(s);
            // The same display entity is adopted again, but under a new ModelInstance object.
            assertEquals(back.display(), again.display());
            assertNotEquals(back, again);
        }
    }

    @Test
    @DisplayName("J21/J23 on Spigot: a melee hit on a model is cancelled, and a driven model carries its rider")
    void onSpigotHitsAreCancelledAndDrivenModelsCarryTheirRider(@TempDir Path root) throws IOException {
        try (TestServer s = server(root, true, "cart", CART)) {
            s.run("join Alex op");
            s.run("tp Alex 0.5 64 -1.5 0 40");
            assertTrue(s.run("3d place cart Alex").contains("Placed cart."));
            // On Spigot the melee hit reaches the INTERACTION hitbox and is cancelled there,
            // instead of Paper's swing event seen in J21.
            assertTrue(s.run("hit Alex").matches("(?s).*Alex hit INTERACTION #\\d+ \\(cancelled\\).*"));
            s.run("as Alex 3d sit");
            s.run("input Alex forward");
            s.run("wait 30");
            // placed facing Alex, the cart drives toward -z, Alex on it
            String seen = s.run("entities");
            // The display keeps x 0.50 and y 64.00, with z between -3 and -9.99.
            assertTrue(seen.lines().anyMatch(l -> l.matches(".*ITEM_DISPLAY 0\\.50 64\\.00 -[3-9]\\.\\d+ .*item 3dengine:cart/.*")), seen);
            // Alex is at the same x and z range, 0.35 above the display, so Alex is still riding
            // it.
            assertTrue(seen.lines().anyMatch(l -> l.matches(".*PLAYER 0\\.50 64\\.35 -[3-9]\\.\\d+ .*Alex")), seen);
        }
    }
}
