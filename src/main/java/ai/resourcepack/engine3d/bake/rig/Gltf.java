/*
 * Reads a glTF model from a .glb or .gltf file into its JSON tree plus the raw bytes of each
 * buffer. load either splits a GLB into its JSON and binary chunks or parses the whole file as
 * JSON text. The constructor then resolves every buffer to that binary chunk or to the bytes
 * behind its URI. accessor and image later read data out of those buffers through bufferViews,
 * checking bounds first, and URIs resolve against the model's own folder.
 */
package ai.resourcepack.engine3d.bake.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Just enough glTF to read models from the wild: .glb and .gltf, and only unpacked accessors. */
public final class Gltf {

    /**
     * The parsed document, public so callers can read any section directly.
     */
    public final JsonObject json;
    /**
     * Holds one entry per element of the buffers array, in the same order, so a bufferView's
     * buffer index picks from it directly.
     */
    private final List<ByteBuffer> buffers = new ArrayList<>();
    /**
     * Folder that relative URIs resolve against and may not leave.
     */
    private final Path dir;

    private Gltf(JsonObject json, ByteBuffer glbBin, Path dir) throws IOException {
        this.json = json;
        this.dir = dir;
        // Every buffer without a uri takes the GLB binary chunk; in a file with no such chunk,
        // that buffer is an error.
        for (JsonElement b : arr("buffers")) {
            JsonObject buffer = b.getAsJsonObject();
            if (!buffer.has("uri")) {
                if (glbBin == null) throw new IOException("A buffer has no data");
                buffers.add(glbBin);
            } else buffers.add(ByteBuffer.wrap(readUri(buffer.get("uri").getAsString())).order(ByteOrder.LITTLE_ENDIAN));
        }
        // Required compression extensions are checked only after all buffers have been read, so a
        // failing buffer read is reported first.
        for (String ext : strings("extensionsRequired"))
            if (ext.equals("KHR_draco_mesh_compression") || ext.equals("EXT_meshopt_compression")
                    || ext.equals("KHR_texture_basisu"))
                throw new IOException("Uses " + ext + ", which isn't supported: export it again without compression");
    }

    public static Gltf load(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // A GLB is recognised by its magic number at offset 0; anything else is parsed as JSON
        // text.
        if (bytes.length >= 12 && buf.getInt(0) == 0x46546C67) {
            JsonObject json = null;
            ByteBuffer bin = null;
            int off = 12;
            // Walks the chunks from just past the 12-byte header, each with an 8-byte length and
            // type header; unknown types are skipped, and a repeated type replaces the earlier
            // one.
            while (off + 8 <= bytes.length) {
                int len = buf.getInt(off), type = buf.getInt(off + 4);
                if (type == 0x4E4F534A)
                    json = JsonParser.parseString(new String(bytes, off + 8, len, StandardCharsets.UTF_8)).getAsJsonObject();
                else if (type == 0x004E4942)
                    bin = ByteBuffer.wrap(bytes, off + 8, len).slice().order(ByteOrder.LITTLE_ENDIAN);
                // Moves past the chunk's 8-byte header and its data.
                off += 8 + len;
            }
            if (json == null) throw new IOException(file.getFileName() + " has no JSON chunk");
            return new Gltf(json, bin, file.toAbsolutePath().getParent());
        }
        JsonObject json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        return new Gltf(json, null, file.toAbsolutePath().getParent());
    }

    private byte[] readUri(String uri) throws IOException {
        if (uri.startsWith("data:")) {
            // A data URI carries base64 after the first comma; the media type before it is
            // ignored.
            int comma = uri.indexOf(',');
            return Base64.getDecoder().decode(uri.substring(comma + 1));
        }
        // A URI's percent escapes are decoded; a plus sign stays a plus, as in a path.
        String path = URLDecoder.decode(uri.replace("+", "%2B"), StandardCharsets.UTF_8);
        // Resolving and normalizing before the prefix check catches dot-dot segments: with dir /m,
        // tex/a.png reads /m/tex/a.png, while ../b.bin normalizes to /b.bin and is refused.
        Path p = dir.resolve(path).normalize();
        if (!p.startsWith(dir.normalize()))
            throw new IOException("A file outside the model's folder is referenced: " + uri);
        return Files.readAllBytes(p);
    }

    /**
     * A missing section reads as an empty array, so loops over optional sections do nothing.
     */
    public JsonArray arr(String key) {
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * Unlike arr, this throws on a missing section or index.
     */
    public JsonObject get(String key, int i) {
        return json.getAsJsonArray(key).get(i).getAsJsonObject();
    }

    private List<String> strings(String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : arr(key)) out.add(e.getAsString());
        return out;
    }

    /**
     * Returns a copy of fallback when the object or key is absent, so callers may change the
     * result freely.
     */
    static double[] doubles(JsonObject o, String key, double... fallback) {
        if (o == null || !o.has(key)) return fallback.clone();
        JsonArray a = o.getAsJsonArray(key);
        double[] out = new double[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsDouble();
        return out;
    }

    static int integer(JsonObject o, String key, int fallback) {
        return o == null || !o.has(key) ? fallback : o.get(key).getAsInt();
    }

    private static int components(String type) {
        return switch (type) {
            case "SCALAR" -> 1;
            case "VEC2" -> 2;
            case "VEC3" -> 3;
            case "VEC4" -> 4;
            case "MAT4" -> 16;
            default -> throw new IllegalArgumentException("Unsupported accessor type " + type);
        };
    }

    public double[][] accessor(int i) {
        JsonObject a = get("accessors", i);
        int count = a.get("count").getAsInt(), n = components(a.get("type").getAsString());
        int ct = a.get("componentType").getAsInt();
        boolean normalized = a.has("normalized") && a.get("normalized").getAsBoolean();
        if (a.has("sparse")) throw new IllegalArgumentException("Sparse accessors are not supported");
        if (count < 0) throw new IllegalArgumentException("Accessor " + i + " has a negative count");
        if (!a.has("bufferView")) return new double[count][n]; // A bufferless accessor must mean zeros
        JsonObject bv = get("bufferViews", a.get("bufferView").getAsInt());
        ByteBuffer buf = buffers.get(bv.get("buffer").getAsInt());
        // Bytes per component: 1 for the byte types, 2 for the short types, 4 for the rest.
        int size = switch (ct) {
            case 5120, 5121 -> 1;
            case 5122, 5123 -> 2;
            default -> 4;
        };
        // Without byteStride, elements are tightly packed, e.g. 12 bytes for a float VEC3.
        int stride = integer(bv, "byteStride", size * n);
        int base = integer(bv, "byteOffset", 0) + integer(a, "byteOffset", 0);
        // The last element must end inside the buffer, computed in long so large values cannot
        // wrap: a float VEC3 with count 10 and stride 12 at base 0 needs 9*12 + 12 = 120 bytes.
        if (count > 0 && (base < 0 || stride < 0 || (count > 1 && stride == 0)
                || (long) base + (long) (count - 1) * stride + (long) n * size > buf.limit()))
            throw new IndexOutOfBoundsException("Accessor " + i + " reaches past the end of its buffer");
        double[][] out = new double[count][n];
        for (int k = 0; k < count; k++)
            for (int c = 0; c < n; c++) {
                int o = base + k * stride + c * size;
                double v = switch (ct) {
                    case 5126 -> buf.getFloat(o);
                    // Unsigned ints are masked into a long so values above 2^31 stay positive.
                    case 5125 -> buf.getInt(o) & 0xFFFFFFFFL;
                    case 5123 -> buf.getShort(o) & 0xFFFF;
                    case 5121 -> buf.get(o) & 0xFF;
                    case 5122 -> buf.getShort(o);
                    case 5120 -> buf.get(o);
                    default -> throw new IllegalArgumentException("Unsupported component type " + ct);
                };
                // Normalized integers are divided by their type's maximum and clamped below at -1,
                // so a signed byte of -128 gives -1 rather than about -1.008; floats and unsigned
                // ints are divided by 1.
                if (normalized) v = Math.max(v / switch (ct) {
                    case 5120 -> 127.0;
                    case 5121 -> 255.0;
                    case 5122 -> 32767.0;
                    case 5123 -> 65535.0;
                    default -> 1.0;
                }, -1);
                out[k][c] = v;
            }
        return out;
    }

    /**
     * Returns an image's encoded bytes, from its bufferView if it has one, otherwise from its uri.
     */
    public byte[] image(int i) throws IOException {
        JsonObject im = get("images", i);
        if (im.has("bufferView")) {
            JsonObject bv = get("bufferViews", im.get("bufferView").getAsInt());
            ByteBuffer buf = buffers.get(bv.get("buffer").getAsInt());
            int off = integer(bv, "byteOffset", 0), len = bv.get("byteLength").getAsInt();
            if (off < 0 || len < 0 || (long) off + len > buf.limit())
                throw new IndexOutOfBoundsException("Image " + i + " reaches past the end of its buffer");
            byte[] out = new byte[len];
            // The absolute bulk get copies without moving the shared buffer's position.
            buf.get(off, out);
            return out;
        }
        if (im.has("uri")) return readUri(im.get("uri").getAsString());
        throw new IOException("Image " + i + " has no data");
    }
}
