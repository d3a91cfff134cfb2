/*
 * Turns a rig and a list of surviving triangles into GLB bytes. write first compacts the vertices
 * those triangles use, then builds the glTF JSON in order: nodes, scene, skin, shared vertex
 * attributes, and one primitive per material. Every binary block goes through one Bin, whose
 * offsets back the buffer views that view creates and the accessor helpers reference by index.
 * Each distinct image array is passed once through shrink before its JPEG lands in the same Bin.
 * The JSON and the accumulated bytes are then framed as a two-chunk GLB.
 */
package ai.resourcepack.engine3d.bake.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Writes a baked rig back out as a GLB: the rig's bone tree and skin, the
 * surviving triangles with one material each, and the textures re-encoded as
 * small JPEGs.
 *
 * <p>The original uvs, joints and weights pass through untouched.
 */
public final class GlbWriter {

    private GlbWriter() {}

    /** Writes the glb. {@code tris} name materials the way the rig does. */
    public static byte[] write(Rig rig, List<int[]> tris, int maxTexture, float jpegQuality) throws IOException {
        // Vertices that no surviving triangle touches would be stowaways.
        TreeSet<Integer> keptSet = new TreeSet<>();
        // The TreeSet sorts survivors and keeps their original order: triangles touching vertices
        // 7, 3 and 9 give keep = [3, 7, 9] and remap 3 to 0, 7 to 1, 9 to 2.
        for (int[] t : tris) for (int k = 0; k < 3; k++) keptSet.add(t[k]);
        int[] keep = keptSet.stream().mapToInt(Integer::intValue).toArray();
        Map<Integer, Integer> remap = new HashMap<>();
        for (int i = 0; i < keep.length; i++) remap.put(keep[i], i);

        Bin bin = new Bin();
        JsonObject json = new JsonObject();
        JsonObject asset = new JsonObject();
        asset.addProperty("version", "2.0");
        asset.addProperty("generator", "3D Engine");
        json.add("asset", asset);

        JsonArray accessors = new JsonArray(), views = new JsonArray();

        // Nodes: the bone tree first, the mesh after it so the joints' indices
        // match.
        JsonArray nodes = new JsonArray();
        // Child lists are built from the parent array so each bone node can list its children; a
        // parent index below zero marks a root.
        List<List<Integer>> children = new ArrayList<>();
        for (int i = 0; i < rig.names.length; i++) children.add(new ArrayList<>());
        for (int i = 0; i < rig.names.length; i++)
            if (rig.parent[i] >= 0) children.get(rig.parent[i]).add(i);
        for (int i = 0; i < rig.names.length; i++) {
            JsonObject n = new JsonObject();
            n.addProperty("name", rig.names[i]);
            Rig.Local l = rig.rest[i];
            // A rest pose held as a matrix is written as one; otherwise translation, rotation and
            // scale are written separately, since a glTF node takes one form or the other.
            if (l.m() != null) n.add("matrix", arr(l.m()));
            else {
                n.add("translation", arr(l.t()));
                n.add("rotation", arr(l.r()));
                n.add("scale", arr(l.s()));
            }
            if (!children.get(i).isEmpty()) {
                JsonArray c = new JsonArray();
                for (int k : children.get(i)) c.add(k);
                n.add("children", c);
            }
            nodes.add(n);
        }
        // Bones take node indices 0 to names.length-1 in rig order, so the children lists and
        // rig.slotNode values are valid node indices unchanged; the mesh node takes the next
        // index.
        int meshNode = nodes.size();
        JsonObject mn = new JsonObject();
        mn.addProperty("name", "mesh");
        mn.addProperty("mesh", 0);
        mn.addProperty("skin", 0);
        nodes.add(mn);
        json.add("nodes", nodes);
        JsonArray roots = new JsonArray();
        for (int i = 0; i < rig.names.length; i++)
            if (rig.parent[i] < 0) roots.add(i);
        // The mesh node is a scene root beside the bone roots, not a child of any bone.
        roots.add(meshNode);
        JsonObject scene = new JsonObject();
        scene.add("nodes", roots);
        JsonArray scenes = new JsonArray();
        scenes.add(scene);
        json.add("scenes", scenes);
        json.addProperty("scene", 0);

        // Skin: one joint per slot, with its inverse bind matrix.
        int slots = rig.slotNode.length;
        // Each slot's sixteen bind values are copied as they stand, narrowed to float, so slot s
        // fills ibm[16s] to ibm[16s+15] and becomes joint s of the skin.
        float[] ibm = new float[slots * 16];
        for (int s = 0; s < slots; s++)
            for (int k = 0; k < 16; k++) ibm[s * 16 + k] = (float) rig.slotBind[s][k];
        // Inverse bind matrices get a view with no target because they are not vertex data.
        int ibmAcc = accessor(accessors, views, bin, ibm, slots, "MAT4", null);
        JsonObject skin = new JsonObject();
        JsonArray joints = new JsonArray();
        for (int s = 0; s < slots; s++) joints.add(rig.slotNode[s]);
        skin.add("joints", joints);
        skin.addProperty("inverseBindMatrices", ibmAcc);
        JsonArray skins = new JsonArray();
        skins.add(skin);
        json.add("skins", skins);

        // One set of attributes for every primitive, gathered from the vertices
        // the surviving triangles actually reference.
        int n = keep.length;
        // Every array here is indexed by the compacted vertex number, so entry i comes from
        // rig.verts at keep[i].
        float[] pos = new float[n * 3], uv = new float[n * 2], w = new float[n * 4];
        int[] j = new int[n * 4];
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE},
                max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < n; i++) {
            Rig.Vert v = rig.verts.get(keep[i]);
            for (int a = 0; a < 3; a++) {
                pos[i * 3 + a] = (float) v.pos[a];
                // Running bounds feed the min and max that POSITION carries.
                min[a] = Math.min(min[a], pos[i * 3 + a]);
                max[a] = Math.max(max[a], pos[i * 3 + a]);
            }
            uv[i * 2] = (float) v.uv[0];
            uv[i * 2 + 1] = (float) v.uv[1];
            double sum = 0;
            for (int k = 0; k < 4; k++) sum += v.weights[k];
            for (int k = 0; k < 4; k++) {
                // A slot with no positive weight gets joint 0. For example, weights 0.5, 0.3, 0, 0
                // sum to 0.8 and become 0.625, 0.375, 0, 0; if all four are zero, the whole weight
                // goes to slot 0 with joint 0.
                j[i * 4 + k] = v.weights[k] > 0 ? v.joints[k] : 0;
                // glTF wants the weights to sum to one.
                w[i * 4 + k] = (float) (sum > 0 ? v.weights[k] / sum : (k == 0 ? 1.0 : 0.0));
            }
        }
        JsonObject attrs = new JsonObject();
        attrs.addProperty("POSITION", accessor(accessors, views, bin, pos, n, "VEC3", new float[][] {min, max}));
        attrs.addProperty("TEXCOORD_0", accessor(accessors, views, bin, uv, n, "VEC2", null));
        // Joint numbers are narrowed to 16-bit unsigned shorts.
        attrs.addProperty("JOINTS_0", shortAccessor(accessors, views, bin, j, n));
        attrs.addProperty("WEIGHTS_0", accessor(accessors, views, bin, w, n, "VEC4", null));

        // Textures and materials: only the ones the surviving triangles name.
        Map<Integer, List<int[]>> byMat = new HashMap<>();
        // Triangles are grouped by material index; primitives follow the HashMap's iteration
        // order, not the order of the triangles.
        for (int[] t : tris) byMat.computeIfAbsent(t[3], key -> new ArrayList<>()).add(t);
        JsonArray prims = new JsonArray(), materials = new JsonArray(), textures = new JsonArray(), images = new JsonArray();
        // Keyed by array identity: materials holding the same byte[] instance share one image and
        // texture, while equal bytes in separate arrays are encoded twice.
        Map<byte[], Integer> imageIndex = new IdentityHashMap<>();
        Map<Integer, Integer> materialIndex = new HashMap<>();
        for (var e : byMat.entrySet()) {
            int mi = e.getKey();
            if (!materialIndex.containsKey(mi)) {
                Rig.Material m = rig.materials.get(mi);
                JsonObject pbr = new JsonObject();
                // A factor shorter than four keeps its first three values and gets alpha 1.
                pbr.add("baseColorFactor", arr(m.factor().length >= 4 ? m.factor()
                        : new double[] {m.factor()[0], m.factor()[1], m.factor()[2], 1}));
                pbr.addProperty("metallicFactor", 0);
                pbr.addProperty("roughnessFactor", 1);
                if (m.image() != null) {
                    Integer img = imageIndex.get(m.image());
                    if (img == null) {
                        // An image and its texture are only ever added together, so the image
                        // index is also the texture index.
                        img = images.size();
                        imageIndex.put(m.image(), img);
                        byte[] jpeg = shrink(m.image(), maxTexture, jpegQuality);
                        JsonObject im = new JsonObject();
                        im.addProperty("bufferView", view(views, bin, jpeg, null));
                        im.addProperty("mimeType", "image/jpeg");
                        images.add(im);
                        JsonObject tex = new JsonObject();
                        tex.addProperty("source", img);
                        textures.add(tex);
                    }
                    JsonObject bct = new JsonObject();
                    bct.addProperty("index", img);
                    pbr.add("baseColorTexture", bct);
                }
                JsonObject mat = new JsonObject();
                mat.add("pbrMetallicRoughness", pbr);
                materialIndex.put(mi, materials.size());
                materials.add(mat);
            }
            List<int[]> list = e.getValue();
            int[] idx = new int[list.size() * 3];
            for (int t = 0; t < list.size(); t++)
                for (int k = 0; k < 3; k++) idx[t * 3 + k] = remap.get(list.get(t)[k]);
            JsonObject prim = new JsonObject();
            // Every primitive shares the same attribute accessors over all kept vertices; only its
            // indices differ.
            prim.add("attributes", attrs);
            prim.addProperty("indices", intAccessor(accessors, views, bin, idx));
            prim.addProperty("material", materialIndex.get(mi));
            prims.add(prim);
        }
        JsonObject mesh = new JsonObject();
        mesh.add("primitives", prims);
        JsonArray meshes = new JsonArray();
        meshes.add(mesh);
        json.add("meshes", meshes);
        json.add("materials", materials);
        // Textures and images are left out entirely when no material has an image.
        if (!textures.isEmpty()) {
            json.add("textures", textures);
            json.add("images", images);
        }

        json.add("accessors", accessors);
        json.add("bufferViews", views);
        byte[] body = bin.bytes();
        JsonArray buffers = new JsonArray();
        JsonObject buffer = new JsonObject();
        buffer.addProperty("byteLength", body.length);
        buffers.add(buffer);
        json.add("buffers", buffers);

        // GLB framing, with both chunks padded to four bytes.
        byte[] text = json.toString().getBytes(StandardCharsets.UTF_8);
        // Rounds up to a multiple of four: a 1001-byte JSON text is framed as 1004 bytes.
        int textLen = (text.length + 3) & ~3, binLen = (body.length + 3) & ~3;
        ByteBuffer out = ByteBuffer.allocate(12 + 8 + textLen + 8 + binLen).order(ByteOrder.LITTLE_ENDIAN);
        // The 12-byte GLB header: magic, version 2, then the total length, which is the buffer's
        // full capacity.
        out.putInt(0x46546C67).putInt(2).putInt(out.capacity());
        out.putInt(textLen).putInt(0x4E4F534A).put(text);
        // JSON padding uses spaces so the chunk still parses; the BIN padding below uses zeros.
        for (int i = text.length; i < textLen; i++) out.put((byte) ' ');
        out.putInt(binLen).putInt(0x004E4942).put(body);
        for (int i = body.length; i < binLen; i++) out.put((byte) 0);
        return out.array();
    }

    /** Scales a texture down to fit {@code max} and re-encodes it as a JPEG. */
    private static byte[] shrink(byte[] image, int max, float quality) throws IOException {
        BufferedImage src = ImageIO.read(new MemoryCacheImageInputStream(new ByteArrayInputStream(image)));
        int w = src.getWidth(), h = src.getHeight();
        // k never exceeds 1, so textures only shrink: a 2048 by 1024 image with max 512 gives k =
        // 0.25 and a 512 by 256 target. Math.max keeps each side at least one pixel.
        double k = Math.min(1, (double) max / Math.max(w, h));
        int nw = Math.max(1, (int) Math.round(w * k)), nh = Math.max(1, (int) Math.round(h * k));

        // Halve repeatedly first, then draw the last step at the target size.
        BufferedImage dst = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        BufferedImage cur = src;
        int cw = w, ch = h;
        // A halving happens only while both halves stay at or above the target. For 2048 by 1024
        // down to 512 by 256 the loop steps to 1024 by 512, then 512 by 256, so the final bicubic
        // draw keeps the same size.
        while (cw / 2 >= nw && ch / 2 >= nh) {
            cw /= 2;
            ch /= 2;
            BufferedImage half = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_RGB);
            Graphics2D hg = half.createGraphics();
            hg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            hg.drawImage(cur, 0, 0, cw, ch, null);
            hg.dispose();
            cur = half;
        }
        g.drawImage(cur, 0, 0, nw, nh, null);
        g.dispose();

        // Takes the first registered JPEG writer; explicit mode must be set before
        // setCompressionQuality is accepted.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream before toByteArray flushes its cached bytes into out.
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(dst, null, null), param);
        }
        writer.dispose();
        return out.toByteArray();
    }

    // The BIN chunk and the json buffer/view/accessor builders.

    private static final class Bin {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * Returns the offset where data starts; with 6 bytes already written, two zero bytes are
         * added and data starts at 8.
         */
        int append(byte[] data) {
            while (out.size() % 4 != 0) out.write(0); // every view starts aligned
            int at = out.size();
            out.writeBytes(data);
            return at;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /**
     * Appends data to the BIN body and records a view over it in buffer 0, returning the view's
     * index; target is left out when null.
     */
    private static int view(JsonArray views, Bin bin, byte[] data, Integer target) {
        int off = bin.append(data);
        JsonObject v = new JsonObject();
        v.addProperty("buffer", 0);
        v.addProperty("byteOffset", off);
        v.addProperty("byteLength", data.length);
        if (target != null) v.addProperty("target", target);
        views.add(v);
        return views.size() - 1;
    }

    /**
     * count is the number of elements, not floats, so data holds count times the type's component
     * count. Components are floats, and the view gets the vertex-attribute target unless the type
     * is MAT4.
     */
    private static int accessor(JsonArray accessors, JsonArray views, Bin bin, float[] data, int count,
                                String type, float[][] minMax) {
        ByteBuffer b = ByteBuffer.allocate(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : data) b.putFloat(f);
        JsonObject a = new JsonObject();
        a.addProperty("bufferView", view(views, bin, b.array(), type.equals("MAT4") ? null : 34962));
        a.addProperty("componentType", 5126);
        a.addProperty("count", count);
        a.addProperty("type", type);
        if (minMax != null) {
            a.add("min", arr(minMax[0]));
            a.add("max", arr(minMax[1]));
        }
        accessors.add(a);
        return accessors.size() - 1;
    }

    /**
     * Writes each int as a little-endian unsigned short in a VEC4 accessor; count is in vertices,
     * so data holds four values per vertex.
     */
    private static int shortAccessor(JsonArray accessors, JsonArray views, Bin bin, int[] data, int count) {
        ByteBuffer b = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : data) b.putShort((short) v);
        JsonObject a = new JsonObject();
        a.addProperty("bufferView", view(views, bin, b.array(), 34962));
        a.addProperty("componentType", 5123);
        a.addProperty("count", count);
        a.addProperty("type", "VEC4");
        accessors.add(a);
        return accessors.size() - 1;
    }

    /**
     * Index accessor of unsigned 32-bit scalars on the index target, with the count taken from the
     * array length.
     */
    private static int intAccessor(JsonArray accessors, JsonArray views, Bin bin, int[] data) {
        ByteBuffer b = ByteBuffer.allocate(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : data) b.putInt(v);
        JsonObject a = new JsonObject();
        a.addProperty("bufferView", view(views, bin, b.array(), 34963));
        a.addProperty("componentType", 5125);
        a.addProperty("count", data.length);
        a.addProperty("type", "SCALAR");
        accessors.add(a);
        return accessors.size() - 1;
    }

    private static JsonArray arr(double[] v) {
        JsonArray a = new JsonArray();
        for (double x : v) a.add(x);
        return a;
    }

    private static JsonArray arr(float[] v) {
        JsonArray a = new JsonArray();
        for (float x : v) a.add(x);
        return a;
    }
}
