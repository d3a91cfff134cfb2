package ai.resourcepack.engine3d.bake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ai.resourcepack.engine3d.TestServer;
import ai.resourcepack.engine3d.bake.rig.Rig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class BakeTest {

    @Test
    @DisplayName("J5: models, recipes and archives bake into pack.zip, cached the second time, failures listed")
    void reloadBakesRiggedAndTexturedModelsIntoThePackAndCachesThem(@TempDir Path root) throws IOException {
        Path data = TestServer.folder(root), models = data.resolve("models");
        // The first bake finishes before any source is written, so only the explicit reload below
        // sees them.
        try (TestServer s = TestServer.start(root, false).baked()) {
            Sources.rigged(root, "robot");
            // A single quad 1 wide and 1.5 tall, with UVs and material wood; the MTL written next
            // points map_Kd at crate.png.
            Files.writeString(models.resolve("crate.obj"), """
                    mtllib crate.mtl
                    v 0 0 0
                    v 1 0 0
                    v 1 1.5 0
                    v 0 1.5 0
                    vt 0 0
                    vt 1 0
                    vt 1 1
                    vt 0 1
                    usemtl wood
                    f 1/1 2/2 3/3 4/4
                    """);
            Files.writeString(models.resolve("crate.mtl"), "newmtl wood\nmap_Kd crate.png\n");
            Files.write(models.resolve("crate.png"), Sources.png());
            // A vertex and no face: the one model that fails, reported as "No faces in this file".
            Files.writeString(models.resolve("broken.obj"), "v 0 0 0\n");
            // The archive holds a copy of the crate OBJ as cube.obj without its MTL; it becomes
            // the third model, listed as kit/cube next to robot and crate.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(models.resolve("kit.zip")))) {
                zip.putNextEntry(new ZipEntry("cube.obj"));
                zip.write(Files.readAllBytes(models.resolve("crate.obj")));
            }
            // Extra pack files: the ones under custom are copied unchanged, the one under 3dengine
            // loses to the baked file of the same path, and pack.mcmeta and pack.png are reported
            // as left out.
            Path pack = data.resolve("pack");
            Sources.put(pack.resolve("assets/custom/textures/x.png"), Sources.png());
            Sources.put(pack.resolve("assets/custom/models/x.json"), "{}".getBytes());
            Sources.put(pack.resolve("assets/3dengine/items/crate/default.json"), "mine".getBytes());
            Sources.put(pack.resolve("pack.mcmeta"), "{}".getBytes());
            Sources.put(pack.resolve("pack.png"), Sources.png());

            // until reruns nothing after the reload line; it only waits, up to 600 ticks, for the
            // "(pack " line that ends a bake.
            String first = s.until("(pack ", "3d reload", 600);
            assertTrue(first.contains("3 models and 0 effects ready, 1 failed"), first);
            assertTrue(first.contains("Baked robot") && first.contains("Baked crate") && first.contains("Unpacked kit.zip"), first);
            assertTrue(first.contains("pack/pack.mcmeta is left out") && first.contains("pack/pack.png is left out"), first);
            // The skinned model stands 2 blocks tall, as the source does.
            String info = s.run("3d info robot");
            assertTrue(info.contains("robot: 2.00 tall") && info.contains("states idle, wave; points tip"), info);
            assertTrue(s.run("3d info crate").contains("crate: 1.50 tall"));
            String list = s.run("3d list");
            assertTrue(list.contains("kit/cube  1.50 blocks tall") && list.contains("failed: broken: No faces in this file"), list);

            Map<String, byte[]> zip = Sources.unzip(Files.readAllBytes(data.resolve("pack.zip")));
            // The recipe's "idle <-> wave" yields a transition each way, so the robot gets four
            // outputs, each with an item, a model and a texture; the crate has only default.
            for (String path : new String[] {"robot/idle", "robot/wave", "robot/idle_to_wave", "robot/wave_to_idle", "crate/default"})
                for (String kind : new String[] {"items/%s.json", "models/item/%s.json", "textures/item/%s.png"})
                    assertTrue(zip.containsKey("assets/3dengine/" + kind.formatted(path)), kind.formatted(path));
            assertArrayEquals(Sources.png(), zip.get("assets/custom/textures/x.png"));
            assertArrayEquals("{}".getBytes(), zip.get("assets/custom/models/x.json"));
            assertFalse(new String(zip.get("assets/3dengine/items/crate/default.json")).equals("mine"));
            assertTrue(new String(zip.get("pack.mcmeta")).contains("min_format"));
            assertFalse(zip.containsKey("pack.png"));
            // The crate's texture carries the colours of the PNG its .mtl names.
            BufferedImage baked = ImageIO.read(new ByteArrayInputStream(zip.get("assets/3dengine/textures/item/crate/default.png")));
            Set<Integer> colours = new HashSet<>();
            for (int y = 0; y < baked.getHeight(); y++) for (int x = 0; x < baked.getWidth(); x++) colours.add(baked.getRGB(x, y));
            assertTrue(colours.contains(0xFFCC3311) && colours.contains(0xFF1133CC));

            // Nothing changed since the first reload, so every model comes from the cache: the
            // same counts, no "Baked" line and identical info text.
            String second = s.until("(pack ", "3d reload", 600);
            assertTrue(second.contains("3 models and 0 effects ready, 1 failed"), second);
            assertFalse(second.contains("Baked"), second);
            assertEquals(info, s.run("3d info robot"));
        }
    }

    @Test
    @DisplayName("rules under J5: a model named by a bare file name or a dotted path finds the files beside it")
    void modelsFindBuffersAnimationsAndMaterialsBesideThemWhateverThePathsForm(@TempDir Path dir) throws IOException {
        // Bare names resolve in the working folder, so these files are written there and removed after.
        JsonObject robot = JsonParser.parseString(Sources.gltf()).getAsJsonObject();
        JsonObject buffer = robot.getAsJsonArray("buffers").get(0).getAsJsonObject();
        // The buffer is embedded as a data URI; the base64 after its first comma is written out as
        // a .bin file, and the buffer is then pointed at that file by a bare relative name.
        String uri = buffer.get("uri").getAsString();
        Path bin = Path.of("bare-robot.bin"), animated = Path.of("bare-robot.gltf"), still = Path.of("bare-statue.gltf");
        try {
            Files.write(bin, Base64.getDecoder().decode(uri.substring(uri.indexOf(',') + 1)));
            buffer.addProperty("uri", bin.toString());
            Files.writeString(animated, robot.toString());
            // The still copy has no clips of its own, so its "wave" state can only come from the
            // animations-from line naming the animated copy.
            robot.remove("animations");
            Files.writeString(still, robot.toString());
            assertEquals(2, Baker.load(animated).clips.size());
            // The shared recipe ends with a newline, so the animations-from key appended here
            // lands on a line of its own; the last argument does nothing with what it gets.
            Baker.Baked baked = Baker.bake(still, Spec.parse(Sources.RECIPE + "animations-from: bare-robot.gltf\n"), "statue", m -> { });
            assertTrue(baked.manifest().states.containsKey("wave"));
        } finally {
            // Runs even when an assertion fails, so no file is left in the working folder.
            for (Path p : new Path[] {bin, animated, still}) Files.deleteIfExists(p);
        }
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("crate.obj"), "mtllib crate.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\nusemtl red\nf 1 2 3\n");
        Files.writeString(dir.resolve("crate.mtl"), "newmtl red\nKd 1 0 0\n");
        // The path goes into sub and back out, yet crate.mtl beside crate.obj must still be found;
        // the material at index 1 carries Kd 1 0 0, read as the factor 1, 0, 0 with alpha 1.
        Rig.Material red = Baker.load(dir.resolve("sub/../crate.obj")).materials.get(1);
        assertArrayEquals(new double[] {1, 0, 0, 1}, red.factor());
    }
}
