/*
 * Holds a mesh bound to a node hierarchy, built either from glTF JSON or from OBJ-derived lists,
 * and poses it. Each vertex names four joint slots with weights. Each slot maps to a node and an
 * inverse bind matrix, which fromGltf or fromMesh set before slotCount or positions can be used.
 * Posing runs localPose, which overrides rest locals with sampled clip channels, then optionally
 * blend, then positions, which builds world matrices by walking parents and sums each vertex's
 * weighted slot transforms. Rest-pose world matrices are cached per node on first use and never
 * cleared, so later changes to rest are not seen by restWorldOf.
 */
package ai.resourcepack.engine3d.bake.rig;

import ai.resourcepack.engine3d.bake.mesh.Mat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model-agnostic rig. glTF and OBJ both load into this.
 *
 * Convention:
 *  - node transform: T * R * S, quaternion as [x,y,z,w]
 *  - skinned vertex:  p' = sum_k w_k * [ worldBone_k * inverseBind_k ] * p
 *    worldBone_k is the bone's world at the current pose.
 */
public final class Rig {

    /**
     * Both builders give joints and weights four entries; positions skips slots whose weight is
     * zero.
     */
    public static final class Vert {
        public double[] pos;       // model space
        public int[] joints;       // 4 local joint indices (slot positions, not node ids)
        public double[] weights;
        public double[] uv;
        public int material;       // index into materials
        public boolean rigid;      // no skin data: one slot moves it
    }

    /** A node's local transform: TRS decomposed, or a raw matrix. */
    public record Local(double[] t, double[] r, double[] s, double[] m) {
        /**
         * Setting any TRS part returns a Local with m null, so matrix() then builds from t, r and
         * s; an unknown path returns this unchanged.
         */
        Local with(String path, double[] v) {
            return switch (path) {
                case "translation" -> new Local(v, r, s, null);
                case "rotation" -> new Local(t, v, s, null);
                case "scale" -> new Local(t, r, v, null);
                default -> this;
            };
        }

        double[] matrix() { return m != null ? m : Mat.trs(t, r, s); }
    }

    public record Channel(int node, String path, double[] input, double[][] output, String interp) {}
    public record Clip(String name, double length, List<Channel> channels) {}
    public record Material(byte[] image, double[] factor) {} // factor rgba

    public final List<Vert> verts = new ArrayList<>();
    public final List<int[]> tris = new ArrayList<>();       // a, b, c, material
    public final List<Material> materials = new ArrayList<>();
    public final List<Clip> clips = new ArrayList<>();
    public String[] names;
    public int[] parent;
    public Local[] rest;                  // rest pose, used when no clip is playing
    int[] slotNode;                       // joint slot -> glTF node
    double[][] slotBind;                  // joint slot -> inverse bind matrix
    /**
     * Lazy cache for restWorldOf, one entry per node, filled on demand.
     */
    private final double[][] restWorld;

    /** Number of joint slots. */
    public int slotCount() { return slotNode.length; }
    /** Node a joint slot belongs to. */
    public int slotNodeOf(int s) { return slotNode[s]; }

    /**
     * A parent of -1 marks a root; fromGltf overwrites entries from each node's children list.
     */
    private Rig(int nodes) {
        names = new String[nodes];
        parent = new int[nodes];
        rest = new Local[nodes];
        restWorld = new double[nodes][];
        Arrays.fill(parent, -1);
    }

    /** Strips a trailing numeric suffix: LeftArm_12 -> LeftArm. */
    public static String strip(String name) {
        // Only an underscore and digits at the very end are removed: "Hips_2_10" becomes "Hips_2",
        // and "Arm_L" is unchanged.
        return name == null ? "" : name.replaceAll("_\\d+$", "");
    }

    /**
     * Returns the lowest-index node whose stripped or full name matches, or -1 when none does.
     */
    public int node(String name) {
        for (int i = 0; i < names.length; i++)
            if (strip(names[i]).equals(name) || names[i].equals(name)) return i;
        return -1;
    }

    /**
     * An exact match wins over a case-insensitive one, so "Walk" is returned before "walk" when
     * both exist.
     */
    public Clip clip(String name) {
        for (Clip c : clips) if (c.name.equals(name)) return c;
        for (Clip c : clips) if (c.name.equalsIgnoreCase(name)) return c;
        return null;
    }

    /**
     * Recurses up the parent chain and fills the cache for each ancestor, so each node's rest
     * world is computed once.
     */
    public double[] restWorldOf(int i) {
        if (restWorld[i] == null) {
            double[] m = rest[i].matrix();
            restWorld[i] = parent[i] < 0 ? m : Mat.mul(restWorldOf(parent[i]), m);
        }
        return restWorld[i];
    }

    // -- glTF ------------------------------------------------------------------

    public static Rig fromGltf(Gltf g) throws IOException {
        JsonArray nodes = g.arr("nodes");
        Rig rig = new Rig(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            JsonObject n = nodes.get(i).getAsJsonObject();
            // Unnamed nodes get "node" plus their index, e.g. "node3".
            rig.names[i] = n.has("name") ? n.get("name").getAsString() : "node" + i;
            double[] m = n.has("matrix") ? Gltf.doubles(n, "matrix") : null;
            rig.rest[i] = new Local(
                Gltf.doubles(n, "translation", 0, 0, 0),
                Gltf.doubles(n, "rotation", 0, 0, 0, 1),
                Gltf.doubles(n, "scale", 1, 1, 1), m);
            // Parents are set from the parent's side, so a child's entry may be filled before or
            // after that child is visited.
            if (n.has("children"))
                for (JsonElement c : n.getAsJsonArray("children")) rig.parent[c.getAsInt()] = i;
        }

        // glTF primitives reference materials by index, no remap needed
        Map<Integer, byte[]> images = new HashMap<>();
        for (JsonElement me : g.arr("materials")) {
            JsonObject pbr = me.getAsJsonObject().has("pbrMetallicRoughness")
                ? me.getAsJsonObject().getAsJsonObject("pbrMetallicRoughness") : null;
            double[] factor = Gltf.doubles(pbr, "baseColorFactor", 1, 1, 1, 1);
            byte[] image = null;
            if (pbr != null && pbr.has("baseColorTexture")) {
                int tex = pbr.getAsJsonObject("baseColorTexture").get("index").getAsInt();
                JsonObject t = g.get("textures", tex);
                if (t.has("source")) {
                    int src = t.get("source").getAsInt();
                    // images caches by image source, so materials sharing one image share one byte
                    // array.
                    if (!images.containsKey(src)) images.put(src, g.image(src));
                    image = images.get(src);
                }
            }
            rig.materials.add(new Material(image, factor));
        }
        // A file with no materials gets one grey default, so material index 0 is always valid.
        if (rig.materials.isEmpty())
            rig.materials.add(new Material(null, new double[]{0.8, 0.8, 0.8, 1}));

        // Slots are appended per mesh node, so a skin used by two nodes gets two separate slot
        // ranges.
        List<Integer> slotNode = new ArrayList<>();
        List<double[]> slotBind = new ArrayList<>();
        for (int ni = 0; ni < nodes.size(); ni++) {
            JsonObject n = nodes.get(ni).getAsJsonObject();
            if (!n.has("mesh")) continue;
            JsonObject mesh = g.get("meshes", n.get("mesh").getAsInt());
            boolean skinned = n.has("skin");

            int[] slotOf;
            if (skinned) {
                JsonObject skin = g.get("skins", n.get("skin").getAsInt());
                JsonArray joints = skin.getAsJsonArray("joints");
                double[][] ibm = skin.has("inverseBindMatrices")
                    ? g.accessor(skin.get("inverseBindMatrices").getAsInt()) : null;
                slotOf = new int[joints.size()];
                for (int k = 0; k < joints.size(); k++) {
                    // slotOf maps a skin-local joint index to a global slot; a skin of three
                    // joints added after five existing slots uses slots 5, 6 and 7.
                    slotOf[k] = slotNode.size();
                    slotNode.add(joints.get(k).getAsInt());
                    // A skin without inverse bind matrices binds each joint with identity.
                    slotBind.add(ibm != null ? ibm[k] : Mat.ident());
                }
            } else {
                // rigid: this node is its own single joint slot, bound to by every vertex
                slotOf = new int[]{slotNode.size()};
                slotNode.add(ni);
                // Unskinned vertices below get world baked into pos, so at rest this slot is world
                // times its inverse, the identity, and in a pose the vertex moves by the node's
                // change from rest.
                slotBind.add(Mat.invert(rig.restWorldOf(ni)));
            }
            // a node's own transform is part of its geometry
            double[] world = rig.restWorldOf(ni);

            for (JsonElement pe : mesh.getAsJsonArray("primitives")) {
                JsonObject prim = pe.getAsJsonObject();
                int mode = Gltf.integer(prim, "mode", 4);
                // Primitives with any mode other than 4 are skipped whole, including their
                // vertices.
                if (mode != 4) continue;                       // only triangle lists
                JsonObject at = prim.getAsJsonObject("attributes");
                double[][] p = g.accessor(at.get("POSITION").getAsInt());
                double[][] uv = at.has("TEXCOORD_0") ? g.accessor(at.get("TEXCOORD_0").getAsInt()) : null;
                double[][] j = skinned && at.has("JOINTS_0")
                    ? g.accessor(at.get("JOINTS_0").getAsInt()) : null;
                double[][] w = skinned && at.has("WEIGHTS_0")
                    ? g.accessor(at.get("WEIGHTS_0").getAsInt()) : null;
                int material = Gltf.integer(prim, "material", 0);
                // A material index past the end of the list falls back to 0.
                if (material >= rig.materials.size()) material = 0;

                int base = rig.verts.size();
                for (int k = 0; k < p.length; k++) {
                    Vert v = new Vert();
                    // UVs are copied as stored, with no V flip.
                    v.uv = uv != null ? new double[]{uv[k][0], uv[k][1]} : new double[]{0.5, 0.5};
                    v.material = material;
                    if (j != null && w != null) {
                        v.pos = p[k];   // skinned: the skin places the stored position
                        v.joints = new int[4];
                        v.weights = new double[4];
                        for (int c = 0; c < 4; c++) {
                            // JOINTS_0 values are skin-local and become global slots here; only
                            // the first four influences are read.
                            v.joints[c] = slotOf[(int) j[k][c]];
                            v.weights[c] = w[k][c];
                        }
                    } else {
                        // no usable skin data: unskinned positions get the node transform
                        // baked in, and the vertex binds fully to the first slot
                        v.pos = skinned ? p[k] : Mat.xform(world, p[k]);
                        v.joints = new int[]{slotOf[0], 0, 0, 0};
                        v.weights = new double[]{1, 0, 0, 0};
                        v.rigid = true;
                    }
                    rig.verts.add(v);
                }
                double[][] idx = prim.has("indices")
                    ? g.accessor(prim.get("indices").getAsInt()) : null;
                // Non-indexed primitives use consecutive vertices; base shifts indices into the
                // shared vertex list, and one or two leftover indices past a multiple of three are
                // ignored.
                int count = idx != null ? idx.length : p.length;
                for (int k = 0; k + 2 < count; k += 3) {
                    int a = idx != null ? (int) idx[k][0] : k;
                    int b = idx != null ? (int) idx[k + 1][0] : k + 1;
                    int c = idx != null ? (int) idx[k + 2][0] : k + 2;
                    rig.tris.add(new int[]{base + a, base + b, base + c, material});
                }
            }
        }
        if (rig.tris.isEmpty()) throw new IOException("No triangles in this file");
        rig.slotNode = slotNode.stream().mapToInt(Integer::intValue).toArray();
        rig.slotBind = slotBind.toArray(new double[0][]);

        for (JsonElement ae : g.arr("animations")) {
            JsonObject a = ae.getAsJsonObject();
            List<Channel> channels = new ArrayList<>();
            double length = 0;
            for (JsonElement ce : a.getAsJsonArray("channels")) {
                JsonObject c = ce.getAsJsonObject();
                JsonObject target = c.getAsJsonObject("target");
                // Channels without a target node and morph-weight channels are dropped.
                if (!target.has("node")) continue;
                String path = target.get("path").getAsString();
                if (path.equals("weights")) continue;
                JsonObject s = a.getAsJsonArray("samplers").get(c.get("sampler").getAsInt()).getAsJsonObject();
                double[][] in = g.accessor(s.get("input").getAsInt());
                double[] input = new double[in.length];
                // Keyframe times take the first component of each input element.
                for (int k = 0; k < in.length; k++) input[k] = in[k][0];
                String interp = s.has("interpolation") ? s.get("interpolation").getAsString() : "LINEAR";
                channels.add(new Channel(target.get("node").getAsInt(), path, input,
                    g.accessor(s.get("output").getAsInt()), interp));
                // Clip length is the latest final keyframe time across channels, and 0 if every
                // channel is empty.
                if (input.length > 0) length = Math.max(length, input[input.length - 1]);
            }
            // Unnamed animations are numbered by position, e.g. "clip0".
            String name = a.has("name") ? a.get("name").getAsString() : "clip" + rig.clips.size();
            rig.clips.add(new Clip(name, length, channels));
        }
        return rig;
    }

    // -- OBJ -------------------------------------------------------------------

    static Rig fromMesh(List<double[]> positions, List<double[]> uvs, List<int[]> tris,
                        List<Material> materials) {
        // One root node with an identity rest and one identity-bound slot, so positions returns
        // the stored positions unchanged.
        Rig rig = new Rig(1);
        rig.names[0] = "root";
        rig.rest[0] = new Local(new double[]{0, 0, 0}, new double[]{0, 0, 0, 1},
            new double[]{1, 1, 1}, null);
        rig.slotNode = new int[]{0};
        rig.slotBind = new double[][]{Mat.ident()};
        rig.materials.addAll(materials);
        // each vertex takes the material of the last triangle that uses it
        int[] matOf = new int[positions.size()];
        // Positions that no triangle uses keep material 0.
        for (int[] t : tris) for (int k = 0; k < 3; k++) matOf[t[k]] = t[3];
        for (int i = 0; i < positions.size(); i++) {
            Vert v = new Vert();
            v.pos = positions.get(i);
            // uvs must be index-aligned with positions.
            v.uv = uvs.get(i);
            v.joints = new int[]{0, 0, 0, 0};
            v.weights = new double[]{1, 0, 0, 0};
            v.material = matOf[i];
            v.rigid = true;
            rig.verts.add(v);
        }
        rig.tris.addAll(tris);
        return rig;
    }

    // -- animation -------------------------------------------------------------

    private static double[] sample(Channel c, double t) {
        double[] input = c.input;
        boolean cubic = c.interp.equals("CUBICSPLINE");
        int last = input.length - 1;
        if (last < 0) return null;
        if (t <= input[0]) return value(c, 0, cubic);
        if (t >= input[last]) return value(c, last, cubic);
        int k = 0;
        while (input[k + 1] < t) k++;
        double u = (t - input[k]) / (input[k + 1] - input[k]);
        if (c.interp.equals("STEP")) return value(c, k, cubic);
        double[] a = value(c, k, cubic), b = value(c, k + 1, cubic);
        return c.path.equals("rotation")
            ? Mat.slerp(Mat.normalize(a), Mat.normalize(b), u)
            : Mat.lerp(a, b, u);
    }

    private static double[] value(Channel c, int k, boolean cubic) {
        // CUBICSPLINE outputs come as triples of in-tangent, value and out-tangent, so key 2's
        // value is element 7.
        return c.output[cubic ? k * 3 + 1 : k];
    }

    /**
     * Copies the array, so replacing entries leaves rest alone; the Local records themselves are
     * shared.
     */
    public Local[] restLocals() { return rest.clone(); }

    /**
     * A null clip gives the rest pose; nodes no channel touches keep rest, and channels naming a
     * node past the end are skipped.
     */
    public Local[] localPose(Clip clip, double t) {
        Local[] local = rest.clone();
        if (clip == null) return local;
        for (Channel c : clip.channels) {
            if (c.node >= local.length) continue;
            double[] v = sample(c, t);
            if (v != null) local[c.node] = local[c.node].with(c.path, v);
        }
        return local;
    }

    public double[][] worldFrom(Local[] local) {
        // A fresh cache per call, so different poses never mix, unlike restWorld.
        double[][] world = new double[local.length][];
        for (int i = 0; i < local.length; i++) worldOf(i, local, world);
        return world;
    }

    /** World transform, cached in world: parent world * local. */
    private double[] worldOf(int i, Local[] local, double[][] world) {
        if (world[i] == null) {
            double[] m = local[i].matrix();
            world[i] = parent[i] < 0 ? m : Mat.mul(worldOf(parent[i], local, world), m);
        }
        return world[i];
    }

    /** Linear blend between two local poses (matrix nodes: pick the nearer one). */
    public static Local[] blend(Local[] a, Local[] b, double w) {
        Local[] out = new Local[a.length];
        for (int i = 0; i < a.length; i++) {
            Local x = a[i], y = b[i];
            if (x.m != null || y.m != null) out[i] = w < 0.5 ? x : y;
            else out[i] = new Local(Mat.lerp(x.t, y.t, w), Mat.slerp(x.r, y.r, w),
                Mat.lerp(x.s, y.s, w), null);
        }
        return out;
    }

    /** Skinned vertex positions for a pose. */
    public double[][] positions(Local[] local) {
        // Each slot matrix is built once per call and reused for every vertex. Weights are applied
        // as given, not renormalised. With weights 0.75 and 0.25 on slots that move a point to x 2
        // and x 6, the result is x 3.
        double[][] world = worldFrom(local);
        double[][] slot = new double[slotNode.length][];
        for (int s = 0; s < slot.length; s++)
            slot[s] = Mat.mul(world[slotNode[s]], slotBind[s]);
        double[][] out = new double[verts.size()][];
        for (int i = 0; i < out.length; i++) {
            Vert v = verts.get(i);
            double x = 0, y = 0, z = 0;
            for (int k = 0; k < v.weights.length; k++) {
                double w = v.weights[k];
                if (w == 0) continue;
                double[] p = Mat.xform(slot[v.joints[k]], v.pos);
                x += p[0] * w; y += p[1] * w; z += p[2] * w;
            }
            out[i] = new double[]{x, y, z};
        }
        return out;
    }
}
