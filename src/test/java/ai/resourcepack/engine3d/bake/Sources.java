/*
 * Writes model and pack sources in code for the bake tests. gltf assembles a skinned, animated
 * model by appending each block of data to one shared little-endian buffer. Each block gets its
 * own buffer view and accessor, whose indices the JSON nodes, mesh, skin and clips then refer to,
 * and the buffer is embedded as a base64 data URI. gltf clears that static buffer and both arrays
 * before each use and is synchronized because they are shared. The other helpers write a model
 * with its recipe under a server root, make a small two-colour PNG, write a file with its folders
 * and read a zip back into a map.
 */
package ai.resourcepack.engine3d.bake;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Model and pack files written in code. {@link #rigged}: a small rigged, animated .gltf, a body
 * box (y 0..1) on joint "root" and a head box (y 1..2) on joint "top", a child of root translated
 * 1 up, so the model is 2 tall at rest.
 * Two clips, "idle" (top turns) and "wave" (top rises and falls), and a recipe naming both as
 * states, a transition each way, a point on the head and a look bone.
 */
public final class Sources {
    private Sources() {
    }

    /**
     * Ends in a newline so callers can append more keys, as BakeTest does with animations-from;
     * the look bone and the tip point both sit on the head joint.
     */
    public static final String RECIPE = """
            states:
              idle: idle
              wave: wave
            transitions:
              - idle <-> wave
            points:
              tip: {bone: top, at: [0, 2, 0]}
            look: {bone: top, range: 16}
            """;

    /** Writes models/name.gltf and models/name.yml under the server root. */
    public static void rigged(Path root, String name) throws IOException {
        // The same folder TestServer.folder gives, plus models.
        Path models = root.resolve("plugins/3DEngine/models");
        Files.createDirectories(models);
        Files.writeString(models.resolve(name + ".gltf"), gltf());
        Files.writeString(models.resolve(name + ".yml"), RECIPE);
    }

    /** A 4x4 PNG. */
    public static byte[] png() throws IOException {
        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        // Column i % 4 and row i / 4, with even i taking the first value, so each row alternates
        // the two opaque colours; for example, i = 5 is x 1, y 1 and takes the second.
        for (int i = 0; i < 16; i++) img.setRGB(i % 4, i / 4, i % 2 == 0 ? 0xFFCC3311 : 0xFF1133CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Writes a file, making its folders. */
    public static void put(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    /** Every entry of a zip file, by name. */
    public static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> out = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // readAllBytes stops at the end of the current entry; a repeated entry name keeps the
            // last entry's bytes.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) out.put(e.getName(), in.readAllBytes());
        }
        return out;
    }

    /**
     * 4096 bytes is enough for every block gltf writes; glTF binary data is little-endian.
     */
    private static final ByteBuffer BIN = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Filled by accessor and reset at the start of each gltf call.
     */
    private static JsonArray views, accessors;

    /** Appends data as its own buffer view and accessor; returns the accessor's index. */
    private static int accessor(String type, int componentType, int count, Runnable data) {
        // The view's length is taken from how far the writer moved the buffer position, and the
        // accessor points at the view just added.
        int start = BIN.position();
        data.run();
        JsonObject v = new JsonObject();
        v.addProperty("buffer", 0);
        v.addProperty("byteOffset", start);
        v.addProperty("byteLength", BIN.position() - start);
        views.add(v);
        JsonObject a = new JsonObject();
        a.addProperty("bufferView", views.size() - 1);
        a.addProperty("componentType", componentType);
        a.addProperty("count", count);
        a.addProperty("type", type);
        accessors.add(a);
        while (BIN.position() % 4 != 0) BIN.put((byte) 0);
        return accessors.size() - 1;
    }

    private static int floats(String type, int count, float... f) {
        // 5126 is glTF's FLOAT component type, as 5121 below is UNSIGNED_BYTE and 5123 is
        // UNSIGNED_SHORT.
        return accessor(type, 5126, count, () -> { for (float x : f) BIN.putFloat(x); });
    }

    private static JsonArray arr(Number... n) {
        JsonArray a = new JsonArray();
        for (Number x : n) a.add(x);
        return a;
    }

    /**
     * Synchronized because BIN, views and accessors are static and rebuilt on every call.
     */
    static synchronized String gltf() {
        BIN.clear();
        views = new JsonArray();
        accessors = new JsonArray();
        // Two boxes of 8 corners: body 0..7 (y 0..1) on joint 0, head 8..15 (y 1..2) on joint 1.
        float[] pos = new float[48];
        for (int b = 0; b < 2; b++)
            for (int c = 0; c < 8; c++) {
                // Bit 0 of the corner picks x, bit 1 the bottom or top of box b, and bit 2 picks
                // z; for example, head corner 3 fills index 33 with x 0.4, y 2, z -0.4.
                int i = (b * 8 + c) * 3;
                pos[i] = (c & 1) == 0 ? -0.4f : 0.4f;
                pos[i + 1] = b + ((c & 2) == 0 ? 0 : 1);
                pos[i + 2] = (c & 4) == 0 ? -0.4f : 0.4f;
            }
        int position = floats("VEC3", 16, pos);
        // The first joint slot of each vertex is v / 8, which is 0 for the body and 1 for the
        // head; the other three slots stay 0 and get weight 0 below, since only w[v * 4] is set to
        // 1.
        int joints = accessor("VEC4", 5121, 16, () -> { for (int v = 0; v < 16; v++) BIN.put((byte) (v / 8)).put((byte) 0).put((byte) 0).put((byte) 0); });
        float[] w = new float[64];
        for (int v = 0; v < 16; v++) w[v * 4] = 1;
        int weights = floats("VEC4", 16, w);
        // The box's six faces as corner quads, each split into triangles (0, 1, 2) and (0, 2, 3);
        // 2 boxes times 6 faces times 6 indices gives the count of 72.
        int[][] quads = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        int indices = accessor("SCALAR", 5123, 72, () -> {
            for (int b = 0; b < 2; b++)
                for (int[] q : quads)
                    for (int k : new int[] {0, 1, 2, 0, 2, 3}) BIN.putShort((short) (b * 8 + q[k]));
        });
        // Column-major, as glTF stores them: the head's bind undoes its 1-up rest translation.
        int ibm = floats("MAT4", 2, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1,
                1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, -1, 0, 1);
        // Keyframe times in seconds, shared by both clips.
        int time = floats("SCALAR", 3, 0, 0.5f, 1);
        float s = (float) Math.sqrt(0.5);
        // Keys in x, y, z, w order: no turn, then a quarter turn about y at 0.5, then no turn
        // again.
        int turn = floats("VEC4", 3, 0, 0, 0, 1, 0, s, 0, s, 0, 0, 0, 1);
        // The head's translation goes from 1 up to 1.5 and back, so it lifts half a block at 0.5.
        int rise = floats("VEC3", 3, 0, 1, 0, 0, 1.5f, 0, 0, 1, 0);

        JsonObject g = new JsonObject();
        JsonObject asset = new JsonObject();
        asset.addProperty("version", "2.0");
        g.add("asset", asset);
        // node0 holds the mesh and the skin; skin joints 1 and 2 make root joint 0 and top joint
        // 1, matching the JOINTS_0 values, and top is root's child.
        JsonObject mesh = new JsonObject(), node0 = new JsonObject(), root = new JsonObject(), top = new JsonObject();
        node0.addProperty("mesh", 0);
        node0.addProperty("skin", 0);
        root.addProperty("name", "root");
        root.add("children", arr(2));
        top.addProperty("name", "top");
        top.add("translation", arr(0, 1, 0));
        JsonArray nodes = new JsonArray();
        nodes.add(node0);
        nodes.add(root);
        nodes.add(top);
        g.add("nodes", nodes);
        JsonObject prim = new JsonObject(), attrs = new JsonObject();
        attrs.addProperty("POSITION", position);
        attrs.addProperty("JOINTS_0", joints);
        attrs.addProperty("WEIGHTS_0", weights);
        prim.add("attributes", attrs);
        prim.addProperty("indices", indices);
        JsonArray prims = new JsonArray();
        prims.add(prim);
        mesh.add("primitives", prims);
        JsonArray meshes = new JsonArray();
        meshes.add(mesh);
        g.add("meshes", meshes);
        JsonObject skin = new JsonObject();
        skin.add("joints", arr(1, 2));
        skin.addProperty("inverseBindMatrices", ibm);
        JsonArray skins = new JsonArray();
        skins.add(skin);
        g.add("skins", skins);
        JsonArray anims = new JsonArray();
        anims.add(clip("idle", time, turn, "rotation"));
        anims.add(clip("wave", time, rise, "translation"));
        g.add("animations", anims);
        g.add("accessors", accessors);
        g.add("bufferViews", views);
        JsonObject buffer = new JsonObject();
        // Only the bytes written so far are embedded, and byteLength matches them.
        byte[] bytes = java.util.Arrays.copyOf(BIN.array(), BIN.position());
        buffer.addProperty("byteLength", bytes.length);
        buffer.addProperty("uri", "data:application/octet-stream;base64," + Base64.getEncoder().encodeToString(bytes));
        JsonArray buffers = new JsonArray();
        buffers.add(buffer);
        g.add("buffers", buffers);
        return g.toString();
    }

    /**
     * One sampler and one channel, both aimed at node 2, the head joint, animating the given
     * property.
     */
    private static JsonObject clip(String name, int input, int output, String path) {
        JsonObject a = new JsonObject(), sampler = new JsonObject(), channel = new JsonObject(), target = new JsonObject();
        a.addProperty("name", name);
        sampler.addProperty("input", input);
        sampler.addProperty("output", output);
        target.addProperty("node", 2);
        target.addProperty("path", path);
        channel.addProperty("sampler", 0);
        channel.add("target", target);
        JsonArray ss = new JsonArray(), cs = new JsonArray();
        ss.add(sampler);
        cs.add(channel);
        a.add("samplers", ss);
        a.add("channels", cs);
        return a;
    }
}
