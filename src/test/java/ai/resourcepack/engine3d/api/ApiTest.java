package ai.resourcepack.engine3d.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine3d.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiTest {

    @Test
    @DisplayName("J25 another plug-in finds, spawns, places and lists models and plays effects through Engine3D")
    void otherPluginsUseModelsAndEffectsThroughEngine3D(@TempDir Path root) throws Exception {
        TestServer.box(root, "crate", "");
        Path effects = Files.createDirectories(TestServer.folder(root).resolve("effects"));
        Files.writeString(effects.resolve("glow.glsl"),
                "vec4 object(vec3 ro, vec3 rd, float t0, float t1, float time, vec3 light, inout float depth) { return vec4(1.0); }\n");
        Files.writeString(TestServer.folder(root).resolve("config.yml"), "update-check: false\ntelemetry: false\npack:\n  host: none\n");
        AtomicInteger readyRuns = new AtomicInteger();
        try (TestServer s = TestServer.start(root, false)) {
            // Registered before the first bake ends, so the callback has to wait; the count of 1
            // checked later shows it ran exactly once when the bake finished.
            s.sync(() -> { Engine3D.get().whenReady(readyRuns::incrementAndGet); return null; });
            s.baked();
            Player alex = s.server.join("Alex", true);
            s.sync(() -> {
                Engine3D api = Engine3D.get();
                assertTrue(api.ready());
                assertEquals(1, readyRuns.get());
                // Once the API is ready, whenReady runs the callback at once, so the count is
                // already 2 on the next line.
                api.whenReady(readyRuns::incrementAndGet);
                assertEquals(2, readyRuns.get());
                assertEquals(TestServer.folder(root).resolve("models").toAbsolutePath(), api.modelsFolder().toAbsolutePath());
                assertEquals(List.of("crate"), api.models().stream().map(Model::name).toList());
                assertEquals(Optional.empty(), api.model("barrel"));
                Location at = new Location(alex.getWorld(), 2.5, 64, 2.5);
                // spawn gives an instance that is not persistent and place gives one that is; the
                // placed crate stands 3 blocks along x from the spawned one.
                ModelInstance spawned = api.spawn("crate", at), placed = api.place("crate", at.clone().add(3, 0, 0));
                assertFalse(spawned.persistent());
                assertTrue(placed.persistent());
                assertEquals(Set.of(spawned, placed), Set.copyOf(api.instances()));
                // An instance is found from any of its own entities, a hitbox or the display,
                // while an unrelated entity such as the player gives empty.
                assertEquals(Optional.of(placed), api.instance(placed.hitboxes().iterator().next()));
                assertEquals(Optional.of(spawned), api.instance(spawned.display()));
                assertEquals(Optional.empty(), api.instance(alex));
                // Unlike model, which answers empty for an unknown name, spawn throws.
                assertThrows(IllegalArgumentException.class, () -> api.spawn("barrel", at));
                assertTrue(api.item("crate", null).getItemMeta().getItemModel().toString().contains("crate"));

                assertEquals(Set.of("glow"), api.effects());
                EffectInstance shown = api.effect("glow", at, 2);
                assertTrue(shown.valid() && shown.size() == 2 && alex.canSee(shown.display()));
                // Naming a player after the size leaves that player unable to see the effect;
                // viewModelEffect below is hidden by default yet seen by the player it is given.
                assertFalse(alex.canSee(api.effect("glow", at, 1, alex).display()));
                EffectInstance view = api.viewModelEffect("glow", alex, at, 1);
                assertTrue(alex.canSee(view.display()) && !view.display().isVisibleByDefault());
                assertThrows(IllegalArgumentException.class, () -> api.effect("spark", at, 1));
                return null;
            });
            // A 5-tick particle pushed along +x with collision off; after 8 ticks it is gone, yet
            // its location can still be read and lies past 0.6, beyond its start at 0.5.
            Particle p = s.sync(() -> Engine3D.get().particle("glow", new Location(alex.getWorld(), 0.5, 70, 0.5),
                    new Vector(0.1, 0, 0), new Particle.Options().life(5).collide(false)));
            s.run("wait 8");
            assertFalse(s.sync(p::alive));
            assertTrue(s.sync(() -> p.location().getX() > 0.6));
            // a hook that sets off another particle mid-tick holds up no other particle
            Particle.Options spawner = new Particle.Options().life(10).collide(false);
            // The hook fires once, at age 1, and starts a new particle from inside the particle
            // tick.
            spawner.onTick = q -> { if (q.age() == 1) Engine3D.get().particle("glow", q.location(), new Vector(), new Particle.Options()); };
            Particle[] two = s.sync(() -> new Particle[] {
                    Engine3D.get().particle("glow", new Location(alex.getWorld(), 0.5, 70, 0.5), new Vector(), spawner),
                    Engine3D.get().particle("glow", new Location(alex.getWorld(), 0.5, 70, 0.5), new Vector(), new Particle.Options().life(10))});
            s.run("wait 3");
            // Both particles began in the same tick, so equal ages 3 ticks later show that the
            // nested spawn made the other particle miss no tick.
            assertEquals(s.sync(two[0]::age), s.sync(two[1]::age));
        }
        assertThrows(IllegalStateException.class, Engine3D::get);
    }
}
