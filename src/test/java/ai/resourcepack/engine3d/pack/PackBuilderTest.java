/*
 * Builds a pack twice from the same plugin jar, model folder, extra files, format and description,
 * more than two seconds apart. It then checks that the zip bytes are identical and that the
 * reported SHA-1 and hex describe those bytes. It also unzips the result and checks pack.mcmeta,
 * the file copied from the jar and the item definition made for the model.
 */
package ai.resourcepack.engine3d.pack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ai.resourcepack.engine3d.bake.Manifest;
import ai.resourcepack.engine3d.bake.Sources;

class PackBuilderTest {

    @Test
    void theSameInputBuildsTheSameBytesAtAnotherTimeWithItsOwnHashAndMetadata(@TempDir Path dir) throws Exception {
        // The jar holds one file under pack/, which later shows up in the pack at the same path
        // without the pack/ prefix.
        Path jar = dir.resolve("plugin.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("pack/assets/minecraft/lang/en_us.json"));
            zip.write("{}".getBytes());
        }
        Files.write(dir.resolve("idle.png"), Sources.png());
        Files.writeString(dir.resolve("idle.json"), "{\"elements\":[]}");
        // The manifest names one part, idle, matching the idle.png and idle.json written beside
        // it. The entry below calls the model robot and points at this folder.
        Manifest m = new Manifest();
        m.models.put("idle", new Manifest.Model());
        List<PackBuilder.Entry> models = List.of(new PackBuilder.Entry("robot", dir, m));
        Map<String, byte[]> extra = Map.of("assets/custom/a.txt", "a".getBytes());
        // The quote marks and backslash must survive JSON escaping in pack.mcmeta and parse back
        // equal to this string.
        String description = "Say \"hi\" \\ bye";

        // The array {97, 1} comes back out as the min_format array [97,1].
        PackBuilder.Pack one = PackBuilder.build(jar, models, extra, new int[] {97, 1}, description);
        // Zip times are kept in 2-second steps: a build in the next step must still match.
        Thread.sleep(2100);
        PackBuilder.Pack two = PackBuilder.build(jar, models, extra, new int[] {97, 1}, description);
        assertArrayEquals(one.zip(), two.zip());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(one.zip()), one.sha1());
        assertEquals(HexFormat.of().formatHex(one.sha1()), one.hex());

        // Unzipping gives a path-to-bytes map, so each file is looked up by its full path inside
        // the pack.
        Map<String, byte[]> files = Sources.unzip(one.zip());
        var pack = JsonParser.parseString(new String(files.get("pack.mcmeta"))).getAsJsonObject().getAsJsonObject("pack");
        assertEquals(description, pack.get("description").getAsString());
        assertEquals("[97,1]", pack.get("min_format").toString());
        assertEquals("{}", new String(files.get("assets/minecraft/lang/en_us.json")));
        // The robot model's idle part gets an item definition at items/robot/idle.json, and its
        // model field names 3dengine:item/robot/idle.
        assertEquals("3dengine:item/robot/idle", JsonParser.parseString(new String(files.get("assets/3dengine/items/robot/idle.json")))
                .getAsJsonObject().getAsJsonObject("model").get("model").getAsString());
    }
}
