package ai.resourcepack.engine3d.bake;

import ai.resourcepack.engine3d.bake.mesh.Atlas;
import ai.resourcepack.engine3d.bake.mesh.Mat;
import ai.resourcepack.engine3d.bake.mesh.Quads;
import ai.resourcepack.engine3d.bake.mesh.Simplifier;
import ai.resourcepack.engine3d.bake.rig.Gltf;
import ai.resourcepack.engine3d.bake.rig.ObjLoader;
import ai.resourcepack.engine3d.bake.rig.Rig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Bakes a rigged mesh into game models: one looping model per state, one model per
 * transition holding a strip for each sync tick of its source state, and, where the spec
 * asks for a look bone, a separate {@code .look} model of the head faces.
 */
public final class Baker {

    private static final int PAD = 2;
    /** Height added above the floor when the mesh is placed. */
    private static final double LIFT = 0.5;

    /** The manifest of one bake and its encoded models by id. */
    public record Baked(Manifest manifest, Map<String, ObjCubed.Result> models) {}

    private final Rig rig;
    private final Spec spec;
    private final Consumer<String> log;

    /** A leg for the solver: its chain of bones, the bone whose position is the goal, the
     *  chain's last bone, and the end point in that bone's rest frame. */
    private record LegChain(int[] chain, int target, int last, double[] endLocal) {}

    private final List<LegChain> legs = new ArrayList<>();
    private final Map<String, int[]> points = new LinkedHashMap<>();
    /** Each point's position in its bone's rest frame, so it follows that bone when posed. */
    private final Map<String, double[]> pointLocal = new LinkedHashMap<>();
    /** Vertices no remaining triangle uses once hidden bones are cut; null when nothing
     *  is hidden. */
    private boolean[] hidden;

    private Baker(Rig rig, Spec spec, Consumer<String> log) {
        this.rig = rig;
        this.spec = spec;
        this.log = log;
    }

    /** Loads an OBJ or glTF model, chosen by the file's extension. */
    public static Rig load(Path file) throws IOException {
        // The extension check ignores case; anything but .obj is read as glTF.
        String n = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (n.endsWith(".obj")) return ObjLoader.load(file);
        return Rig.fromGltf(Gltf.load(file));
    }

    public static Baked bake(Path file, Spec spec, String name, Consumer<String> log) throws IOException {
        Rig rig = load(file);
        if (spec.animationsFrom != null) {
            // The animation source must stay within the model's folder, taken whole so that a
            // bare file name has one too.
            Path dir = file.toAbsolutePath().normalize().getParent();
            Path src = dir.resolve(spec.animationsFrom).normalize();
            // The path is normalised first, so ".." segments cannot lead outside the folder.
            if (!src.startsWith(dir)) {
                throw new IOException("animations-from must be beside the model");
            }
            if (!Files.exists(src)) {
                throw new IOException("animations-from: no file " + spec.animationsFrom);
            }
            retarget(rig, load(src), spec.retargetTranslate);
        }
        return new Baker(rig, spec, log).run(name);
    }

    /** Copies the source's clips that the target lacks onto the target's bones, matched by
     *  name. Rotations are re-based from the source bone's rest onto the target's.
     *  Translations are carried only for the bones in {@code translate} (all of them when it
     *  is null): the offset from the source rest is moved into the target parent's rest
     *  frame and scaled by the ratio of the two rest heights. Clips the target already has
     *  are left as they are. */
    static void retarget(Rig target, Rig source, List<String> translate) {
        // Ratio of rest heights; a 1.8 tall target and a 0.9 tall source give k = 2. The floor of
        // 1e-9 keeps a flat source from dividing by zero.
        double k = height(target.positions(target.restLocals()))
                / Math.max(1e-9, height(source.positions(source.restLocals())));
        Set<String> moving = translate == null ? null : new LinkedHashSet<>(translate);
        for (Rig.Clip clip : source.clips) {
            // A clip the target already has is kept as it is.
            if (target.clip(clip.name()) != null) continue;
            List<Rig.Channel> cs = new ArrayList<>();
            for (Rig.Channel c : clip.channels()) {
                String name = Rig.strip(source.names[c.node()]);
                int tn = target.node(name);
                if (tn < 0) continue; // the target has no bone of that name
                Rig.Local sRest = source.rest[c.node()];
                Rig.Local tRest = target.rest[tn];
                if (c.path().equals("rotation")) {
                    // This turns the source's rest into the target's rest, so a source key equal
                    // to its rest yields the target's rest.
                    double[] pre = Mat.qmul(tRest.r(), Mat.qinv(sRest.r()));
                    double[][] out = new double[c.output().length][];
                    for (int i = 0; i < out.length; i++) {
                        out[i] = Mat.qmul(pre, Mat.normalize(c.output()[i]));
                    }
                    cs.add(new Rig.Channel(tn, "rotation", c.input(), out, c.interp()));
                } else if (c.path().equals("translation")
                        && (moving == null || moving.contains(name))) {
                    int sp = source.parent[c.node()];
                    int tp = target.parent[tn];
                    double[] toWorld = sp < 0 ? Mat.ident() : Mat.linear(source.restWorldOf(sp));
                    double[] fromWorld = tp < 0 ? Mat.ident()
                            : Mat.invert(Mat.linear(target.restWorldOf(tp)));
                    double[][] out = new double[c.output().length][];
                    for (int i = 0; i < out.length; i++) {
                        // Each keyframe's offset from the source rest goes to world through the
                        // source parent's rest frame, then into the target parent's frame, scaled
                        // by k, and is added to the target rest.
                        double[] d = Mat.sub(c.output()[i], sRest.t());
                        double[] moved = Mat.scale(Mat.rotate(fromWorld, Mat.rotate(toWorld, d)), k);
                        out[i] = Mat.add(tRest.t(), moved);
                    }
                    cs.add(new Rig.Channel(tn, "translation", c.input(), out, c.interp()));
                }
            }
            target.clips.add(new Rig.Clip(clip.name(), clip.length(), cs));
        }
    }

    /**
     * With no positions this returns negative infinity.
     */
    private static double height(double[][] ps) {
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (double[] p : ps) {
            lo = Math.min(lo, p[1]);
            hi = Math.max(hi, p[1]);
        }
        return hi - lo;
    }

    private Baked run(String name) throws IOException {
        // Rest positions before any pose; the rebind measures its distances here.
        Rig.Local[] restLocals = rig.restLocals();
        double[][] restAll = rig.positions(restLocals);
        // Rebinds run in spec order, so a later one may copy weights that an earlier one wrote.
        for (String dead : spec.rebind) {
            int node = rig.node(dead);
            if (node < 0) throw new IOException("rebind: no bone called " + dead);
            rebind(node, restAll);
        }
        double[][] restWorld = rig.worldFrom(restLocals);
        for (Spec.Leg l : spec.legs) {
            int[] chain = new int[l.chain().size()];
            for (int i = 0; i < chain.length; i++) chain[i] = bone(l.chain().get(i));
            int target = bone(l.target());
            // A leg with an empty chain fails here with an index error.
            int last = chain[chain.length - 1];
            // The target's rest position in the last chain bone's frame: the end effector
            // swings with that bone.
            double[] endLocal = Mat.xform(Mat.invert(restWorld[last]), Mat.pos(restWorld[target]));
            legs.add(new LegChain(chain, target, last, endLocal));
        }
        for (Map.Entry<String, Spec.Point> e : spec.points.entrySet()) {
            int b = bone(e.getValue().bone());
            points.put(e.getKey(), new int[]{b});
            // Kept in the bone's rest frame so the point follows that bone.
            pointLocal.put(e.getKey(), Mat.xform(Mat.invert(restWorld[b]), e.getValue().at()));
        }

        // With no declared states, every clip becomes a state of its own.
        Map<String, Spec.State> states = new LinkedHashMap<>(spec.states);
        if (states.isEmpty()) {
            for (Rig.Clip c : rig.clips) {
                Spec.State st = new Spec.State();
                st.clip = c.name();
                // Clip names become lower-case identifiers made unique against states already
                // added.
                states.put(stateName(c.name(), states.keySet()), st);
            }
            // With no clips there is one still state.
            if (states.isEmpty()) states.put("default", new Spec.State());
        }
        for (Map.Entry<String, Spec.State> e : states.entrySet()) {
            String clip = e.getValue().clip;
            if (clip != null && rig.clip(clip) == null) {
                throw new IOException("state " + e.getKey() + ": no clip called " + clip
                        + " (have " + clipNames() + ")");
            }
        }

        if (!spec.hide.isEmpty()) {
            int[] tops = new int[spec.hide.size()];
            for (int i = 0; i < tops.length; i++) tops[i] = bone(spec.hide.get(i));
            boolean[] gone = under(tops);
            // Only a triangle whose every corner follows a hidden bone is removed.
            rig.tris.removeIf(t -> {
                for (int k = 0; k < 3; k++) if (!gone[owner(t[k])]) return false;
                return true;
            });
            // Hiding every triangle is an error, not an empty model.
            if (rig.tris.isEmpty()) throw new IOException("hide: that leaves nothing");
            // Vertices no remaining triangle uses are marked hidden.
            Set<Integer> used = new LinkedHashSet<>();
            for (int[] t : rig.tris) for (int k = 0; k < 3; k++) used.add(t[k]);
            // Indexed by the full vertex list, not the kept one.
            hidden = new boolean[restAll.length];
            Arrays.fill(hidden, true);
            for (int v : used) hidden[v] = false;
        }
        int before = rig.tris.size();
        List<int[]> tris = Simplifier.simplify(restAll, rig.tris, spec.triangles);
        // Only the vertices the faces still touch are kept.
        TreeSet<Integer> keptSet = new TreeSet<>();
        for (int[] t : tris) for (int k = 0; k < 3; k++) keptSet.add(t[k]);
        // A TreeSet keeps the kept vertices in ascending order; remap takes an old index to its
        // place in keep.
        int[] keep = keptSet.stream().mapToInt(Integer::intValue).toArray();
        Map<Integer, Integer> remap = new HashMap<>();
        for (int i = 0; i < keep.length; i++) remap.put(keep[i], i);

        Atlas atlas = Atlas.build(rig, tris, spec.textureWidth);
        double[][] uvs = new double[keep.length][];
        for (int i = 0; i < keep.length; i++) uvs[i] = atlas.uvOf(keep[i]);
        List<int[]> local = new ArrayList<>();
        for (int[] t : tris) {
            // The fourth entry of each triangle is carried through unchanged.
            local.add(new int[]{remap.get(t[0]), remap.get(t[1]), remap.get(t[2]), t[3]});
        }
        double[][] restKept = new double[keep.length][];
        for (int i = 0; i < keep.length; i++) restKept[i] = restAll[keep[i]];
        int[][] faces = Quads.build(local, restKept);
        log.accept(String.format("%s: %d triangles -> %d (%d faces), %d vertices",
                name, before, tris.size(), faces.length, keep.length));

        // Size, centre and floor come from the plain pose (no clip) at time 0. One placement
        // serves every model.
        double[][] standing = kept(rig.positions(stateLocals(new Spec.State(), 0)), keep);
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double[] p : standing) {
            minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
            minZ = Math.min(minZ, p[2]); maxZ = Math.max(maxZ, p[2]);
        }
        // A spec height overrides the scale; a mesh 4 tall with height 2 gives s = 0.5.
        double s = spec.height != null ? spec.height / Math.max(1e-9, maxY - minY) : spec.scale;
        double cx = (minX + maxX) / 2;
        double cz = (minZ + maxZ) / 2;
        double floor = minY;
        // With a spec yaw of 0 the turn is 180 degrees, so x and z both change sign.
        double yaw = Math.toRadians(180 + spec.yaw);
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        // Centred, scaled, lifted off the floor, turned by 180 degrees plus the spec's yaw
        // about the vertical axis, then offset.
        Placement place = raw -> {
            double x = (raw[0] - cx) * s, y = (raw[1] - floor) * s + LIFT, z = (raw[2] - cz) * s;
            return new double[]{
                    x * cos + z * sin + spec.offset[0],
                    y + spec.offset[1],
                    -x * sin + z * cos + spec.offset[2]
            };
        };

        Manifest manifest = new Manifest();
        manifest.name = name;
        // Height excludes LIFT and the offset.
        manifest.height = (maxY - minY) * s;
        double radius = 0;
        for (double[] p : standing) {
            double[] q = place.at(p);
            // Radius is measured from the vertical axis after the offset, so an offset widens it.
            radius = Math.max(radius, Math.hypot(q[0], q[2]));
        }
        manifest.radius = radius;
        manifest.bounds = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] p : standing) {
            double[] q = place.at(p);
            for (int k = 0; k < 3; k++) {
                manifest.bounds[k] = Math.min(manifest.bounds[k], q[k]);
                manifest.bounds[k + 3] = Math.max(manifest.bounds[k + 3], q[k]);
            }
        }
        // A seat on a bone is tracked like a point, under a "_seat:" key; seats without a
        // bone are skipped here.
        for (Map.Entry<String, Spec.Seat> e : spec.seats.entrySet()) {
            if (e.getValue().bone() == null) continue;
            int b = bone(e.getValue().bone());
            double[] at = e.getValue().at();
            // The seat's spot taken back into the file's space, with z flipped.
            double[] file = unplace(new double[]{at[0], at[1] + LIFT, -at[2]},
                    s, cx, cz, floor, cos, sin);
            points.put(Manifest.SEAT + e.getKey(), new int[]{b});
            pointLocal.put(Manifest.SEAT + e.getKey(), Mat.xform(Mat.invert(restWorld[b]), file));
        }
        int[][] bodyFaces = faces;
        // Stays null unless the head is split off, which also means no .look models.
        int[][] headFaces = null;
        if (spec.look != null && spec.look.bone != null) {
            if (spec.item != null) {
                // Held items get no separate head.
                log.accept(name + ": look is ignored on a held item");
            } else {
                int head = bone(spec.look.bone);
                // The shares are indexed by kept vertex, matching the face indices.
                double[] share = headShare(headNodes(head, restAll, name), keep);
                List<int[]> body = new ArrayList<>();
                List<int[]> top = new ArrayList<>();
                for (int[] f : faces) {
                    double w = 0;
                    for (int v : f) w += share[v];
                    (w / f.length >= 0.5 ? top : body).add(f);
                }
                if (top.isEmpty()) throw new IOException("look: nothing hangs off " + spec.look.bone);
                if (body.isEmpty()) {
                    throw new IOException("look: everything hangs off " + spec.look.bone
                            + "; pick the head's bone");
                }
                bodyFaces = body.toArray(new int[0][]);
                headFaces = top.toArray(new int[0][]);
                manifest.lookBone = spec.look.bone;
                // The head bone's origin is tracked as a point.
                points.put(Manifest.LOOK_PIVOT, new int[]{head});
                // A zero offset tracks the head bone's origin.
                pointLocal.put(Manifest.LOOK_PIVOT, new double[]{0, 0, 0});
                log.accept(String.format("%s: head %d faces, body %d",
                        name, headFaces.length, bodyFaces.length));
            }
        }

        manifest.locomotion = spec.locomotion;

        // The spec's choice wins, then "idle", then the first state in order.
        manifest.defaultState = spec.defaultState != null ? spec.defaultState
                : states.containsKey("idle") ? "idle" : states.keySet().iterator().next();
        if (!states.containsKey(manifest.defaultState)) {
            throw new IOException("default-state " + manifest.defaultState + " is not a state");
        }

        Map<String, ObjCubed.Result> models = new LinkedHashMap<>();
        for (Map.Entry<String, Spec.State> e : states.entrySet()) {
            Spec.State st = e.getValue();
            double len = stateLength(st);
            // A still state is one frame of one tick; a moving one plays at 20 ticks per
            // second and is sampled at the state's fps.
            boolean still = st.clip == null && st.blend == null;
            // Ticks run at 20 per second with at least 2; a 1.23 s clip gives 25 ticks, and at 30
            // fps it is sampled 37 times.
            int ticks = still ? 1 : Math.max(2, (int) Math.round(len * 20));
            int n = still ? 1 : Math.max(2, (int) Math.round(len * st.fps));
            List<double[][]> frames = new ArrayList<>();
            List<Map<String, double[]>> pts = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // Samples stop short of the clip's end, so the last frame does not repeat the
                // first.
                Rig.Local[] l = stateLocals(st, (double) i / n * len);
                frames.add(placed(l, keep, place));
                pts.add(pointsAt(l, place));
            }
            encode(models, manifest, e.getKey(), "loop", frames, ticks, pts, uvs, bodyFaces, headFaces, atlas);
            Manifest.State ms = new Manifest.State();
            ms.model = e.getKey();
            ms.ticks = ticks;
            ms.wait = st.wait;
            if (st.syncAt != null) {
                // Sync ticks as the spec gives them.
                ms.syncs = new ArrayList<>(st.syncAt);
            } else {
                ms.syncs = new ArrayList<>();
                int syncs = Math.max(1, st.syncs);
                for (int k = 0; k < syncs; k++) {
                    // Sync ticks are spread evenly; 40 ticks with 4 syncs give 0, 10, 20, 30. A
                    // syncs value of 0 or less counts as 1.
                    ms.syncs.add((int) Math.round((double) k * ticks / syncs) % Math.max(1, ticks));
                }
            }
            manifest.states.put(e.getKey(), ms);
        }

        // Each transition gets one strip per sync tick of its source state, blending from
        // the source into the target.
        for (Spec.Transition t : spec.transitions) {
            Spec.State a = states.get(t.from());
            Spec.State b = states.get(t.to());
            if (a == null || b == null) {
                throw new IOException("transition " + t.from() + " -> " + t.to() + ": no such state");
            }
            // At least one frame, so the blend's weight never divides by zero.
            int frames = Math.max(1, t.frames());
            List<double[][]> strip = new ArrayList<>();
            List<Map<String, double[]>> pts = new ArrayList<>();
            List<Manifest.Range> ranges = new ArrayList<>();
            for (Integer boxedSync : manifest.states.get(t.from()).syncs) {
                int sync = boxedSync;
                int start = strip.size();
                // Two extra frames past the end of the blend.
                for (int i = 0; i <= frames + 2; i++) {
                    double tA = (sync + i) / 20.0; // source state, going on from the sync tick
                    // The target's time runs negative until the blend ends and reaches 0 on the
                    // last blended frame; with frames 10, i=0 gives -0.5 s, which stateLocals
                    // wraps into the clip.
                    double tB = (i - frames) / 20.0; // target state, reaching time 0 as the blend ends
                    // Past the blend the target carries full weight.
                    double w = i >= frames ? 1 : smooth((double) i / frames);
                    // Both inputs are already leg-solved, but their blend is not, so the legs are
                    // solved once more on the blended pose.
                    Rig.Local[] l = solveLegs(Rig.blend(stateLocals(a, tA), stateLocals(b, tB), w));
                    strip.add(placed(l, keep, place));
                    pts.add(pointsAt(l, place));
                }
                Manifest.Range r = new Manifest.Range();
                r.sync = sync;
                r.start = start;
                r.length = frames;
                ranges.add(r);
            }
            String id = t.from() + "_to_" + t.to();
            encode(models, manifest, id, "oneshot", strip, strip.size(), pts, uvs, bodyFaces, headFaces, atlas);
            Manifest.Pair pair = new Manifest.Pair();
            pair.model = id;
            pair.ranges = ranges;
            // A repeated from/to pair replaces the earlier entry under the same model id.
            manifest.transitions.computeIfAbsent(t.from(), key -> new Manifest.Out()).to.put(t.to(), pair);
        }

        // The icon exists only when the head is split off, and shows every face in the default
        // state's first pose.
        if (headFaces != null) {
            Rig.Local[] l = stateLocals(states.get(manifest.defaultState), 0);
            manifest.icon = "icon.full";
            encodeOne(models, manifest, manifest.icon, "icon", Collections.singletonList(placed(l, keep, place)),
                    1, Collections.singletonList(Map.of()), uvs, faces, atlas, false);
        }

        long texels = 0;
        // Summed as long so large textures cannot overflow int.
        for (ObjCubed.Result r : models.values()) texels += (long) r.width() * r.height();
        manifest.texels = texels;
        log.accept(String.format("%s: %d game models, %.1f megatexels", name, models.size(), texels / 1e6));
        return new Baked(manifest, models);
    }

    /** Encodes the body model and, when the head is split off, a separate {@code .look}
     *  model of the head faces. */
    private void encode(Map<String, ObjCubed.Result> models, Manifest manifest, String id,
                        String kind, List<double[][]> frames, int ticks, List<Map<String, double[]>> pts,
                        double[][] uvs, int[][] body, int[][] head, Atlas atlas) {
        encodeOne(models, manifest, id, kind, frames, ticks, pts, uvs, body, atlas, true);
        if (head != null) {
            encodeOne(models, manifest, id + Manifest.LOOK, "look", frames, ticks, pts, uvs, head, atlas, false);
        }
    }

    private void encodeOne(Map<String, ObjCubed.Result> models, Manifest manifest, String id,
                           String kind, List<double[][]> frames, int ticks, List<Map<String, double[]>> pts,
                           double[][] uvs, int[][] faces, Atlas atlas, boolean withPoints) {
        // Without a spec value the icon scale fits the larger of height and diameter into 0.9,
        // capped at 4; height 1.8 and radius 0.5 give 0.5.
        double icon = spec.iconScale != null ? spec.iconScale
                : Math.min(4.0, 0.9 / Math.max(0.05, Math.max(manifest.height, manifest.radius * 2)));
        ObjCubed.Result r = ObjCubed.encode(frames, uvs, faces, atlas.image,
                ticks, ObjCubed.Clock.TIME, icon);
        Manifest.Model m = new Manifest.Model();
        m.kind = kind;
        // Frames sampled and ticks played are kept apart.
        m.frames = frames.size();
        m.ticks = ticks;
        // Only the body model carries points; the head and icon models do not.
        if (withPoints) {
            // Every tracked point, one position per frame.
            for (String p : points.keySet()) {
                List<float[]> list = new ArrayList<>();
                for (Map<String, double[]> f : pts) {
                    double[] q = f.get(p);
                    // Points are stored as floats.
                    list.add(new float[]{(float) q[0], (float) q[1], (float) q[2]});
                }
                m.points.put(p, list);
            }
        }
        manifest.models.put(id, m);
        models.put(id, r);
    }

    /** The node whose joint has the most weight on vertex {@code v}. */
    private int owner(int v) {
        Rig.Vert x = rig.verts.get(v);
        int best = 0;
        // Ties go to the lowest slot.
        for (int k = 1; k < x.weights.length; k++) if (x.weights[k] > x.weights[best]) best = k;
        return rig.slotNodeOf(x.joints[best]);
    }

    /** Which nodes fall under these roots, the roots themselves included. */
    private boolean[] under(int... tops) {
        boolean[] under = new boolean[rig.parent.length];
        for (int n = 0; n < under.length; n++) {
            // Walks up the ancestors and stops once the node is marked or the root is passed.
            for (int a = n; a >= 0 && !under[n]; a = rig.parent[a]) {
                for (int t : tops) if (a == t) under[n] = true;
            }
        }
        return under;
    }

    /** The nodes the head carries: the head bone and what hangs off it, any sibling branch
     *  of which at least 60% of the visible vertices sit inside the head's rest box grown by
     *  a third on each side, and the branches the spec's look names. */
    private boolean[] headNodes(int head, double[][] restAll, String name) throws IOException {
        boolean[] set = under(head);
        int[] owner = new int[rig.verts.size()];
        // Hidden vertices get -1 so they count neither toward the box nor toward a sibling's
        // share.
        for (int v = 0; v < owner.length; v++) owner[v] = hidden != null && hidden[v] ? -1 : owner(v);
        double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int v = 0; v < owner.length; v++) {
            if (owner[v] < 0 || !set[owner[v]]) continue;
            for (int k = 0; k < 3; k++) {
                lo[k] = Math.min(lo[k], restAll[v][k]);
                hi[k] = Math.max(hi[k], restAll[v][k]);
            }
        }
        List<String> joined = new ArrayList<>();
        // The box exists only if the head owns a visible vertex; otherwise no sibling joins.
        if (lo[0] <= hi[0]) {
            for (int k = 0; k < 3; k++) {
                // Each axis grows by a third of its extent on both sides; an extent of 0.3 becomes
                // 0.5.
                double grow = (hi[k] - lo[k]) / 3;
                lo[k] -= grow;
                hi[k] += grow;
            }
            int parent = rig.parent[head];
            // A head with no parent has no siblings, so the loop does not run.
            for (int s = 0; s < rig.parent.length && parent >= 0; s++) {
                if (s == head || rig.parent[s] != parent) continue;
                boolean[] branch = under(s);
                int all = 0, inside = 0;
                for (int v = 0; v < owner.length; v++) {
                    if (owner[v] < 0 || !branch[owner[v]]) continue;
                    all++;
                    double[] p = restAll[v];
                    if (p[0] >= lo[0] && p[0] <= hi[0] && p[1] >= lo[1]
                            && p[1] <= hi[1] && p[2] >= lo[2] && p[2] <= hi[2]) inside++;
                }
                // A branch joins when at least 60% of its visible vertices lie in the box; 6 of 10
                // is enough.
                if (all > 0 && inside >= all * 0.6) {
                    for (int n = 0; n < set.length; n++) set[n] |= branch[n];
                    joined.add(Rig.strip(rig.names[s]));
                }
            }
        }
        // Branches the spec names join regardless of the box and are not logged.
        for (String extra : spec.look.with) {
            boolean[] branch = under(bone(extra));
            for (int n = 0; n < set.length; n++) set[n] |= branch[n];
        }
        if (!joined.isEmpty()) {
            log.accept(name + ": the head also takes " + String.join(", ", joined));
        }
        return set;
    }

    /** For each kept vertex, the share of its total weight that sits on head nodes. */
    private double[] headShare(boolean[] under, int[] keep) {
        double[] out = new double[keep.length];
        for (int i = 0; i < keep.length; i++) {
            Rig.Vert v = rig.verts.get(keep[i]);
            double w = 0, all = 0;
            for (int k = 0; k < v.weights.length; k++) {
                all += v.weights[k];
                if (v.weights[k] > 0 && under[rig.slotNodeOf(v.joints[k])]) w += v.weights[k];
            }
            // A vertex with no weight counts as body.
            out[i] = all > 0 ? w / all : 0;
        }
        return out;
    }

    /** Undoes the placement: a placed position back in the file's space. */
    private double[] unplace(double[] q, double s, double cx, double cz,
                             double floor, double cos, double sin) {
        double x = q[0] - spec.offset[0];
        double y = q[1] - spec.offset[1];
        double z = q[2] - spec.offset[2];
        // The inverse of the placement's turn: the same angle applied the other way round, before
        // scaling and centring are undone.
        double ux = x * cos - z * sin;
        double uz = x * sin + z * cos;
        return new double[]{ux / s + cx, (y - LIFT) / s + floor, uz / s + cz};
    }

    private double[][] placed(Rig.Local[] local, int[] keep, Placement place) {
        double[][] all = rig.positions(local);
        double[][] out = new double[keep.length][];
        for (int i = 0; i < keep.length; i++) out[i] = place.at(all[keep[i]]);
        return out;
    }

    /** Maps a position in the file's space to its placed position. */
    private interface Placement { double[] at(double[] raw); }

    private static double[][] kept(double[][] all, int[] keep) {
        double[][] out = new double[keep.length][];
        for (int i = 0; i < keep.length; i++) out[i] = all[keep[i]];
        return out;
    }

    /** Placed positions of every tracked point in this pose; empty when there are none. */
    private Map<String, double[]> pointsAt(Rig.Local[] local, Placement place) {
        if (points.isEmpty()) return Map.of();
        double[][] world = rig.worldFrom(local);
        Map<String, double[]> out = new LinkedHashMap<>();
        for (Map.Entry<String, int[]> e : points.entrySet()) {
            out.put(e.getKey(), place.at(Mat.xform(world[e.getValue()[0]], pointLocal.get(e.getKey()))));
        }
        return out;
    }

    private static double smooth(double x) {
        // Smoothstep: 0 maps to 0, 0.5 to 0.5, 1 to 1, with zero slope at both ends.
        return x * x * (3 - 2 * x);
    }

    private int bone(String name) throws IOException {
        int i = rig.node(name);
        if (i < 0) throw new IOException("No bone called " + name);
        return i;
    }

    private String clipNames() {
        List<String> names = new ArrayList<>();
        for (Rig.Clip c : rig.clips) names.add(c.name());
        return names.isEmpty() ? "none" : String.join(", ", names);
    }

    private static String stateName(String clip, Set<String> taken) {
        // "Run Fast!" becomes "run_fast"; a second one becomes "run_fast_2".
        String base = clip.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_")
                .replaceAll("^_+|_+$", "");
        if (base.isEmpty()) base = "clip";
        String name = base;
        int i = 2;
        while (taken.contains(name)) name = base + "_" + (i++);
        return name;
    }

    /** The state's clip length in seconds, or 2 when it has no clip or the clip is empty. */
    private double stateLength(Spec.State st) {
        Rig.Clip clip = st.clip != null ? rig.clip(st.clip) : null;
        // Two seconds for states without a usable clip.
        return clip != null && clip.length() > 0 ? clip.length() : 2;
    }

    private Rig.Local[] stateLocals(Spec.State st, double t) throws IOException {
        Rig.Clip clip = st.clip != null ? rig.clip(st.clip) : null;
        // Time wraps into [0, length) even when negative; t=-0.5 with a 2 s clip gives 1.5 s.
        double tt = clip != null && clip.length() > 0
                ? (t % clip.length() + clip.length()) % clip.length() : 0;
        Rig.Local[] local = rig.localPose(clip, tt);
        if (st.blend != null) {
            Rig.Clip other = rig.clip(st.blend.clip());
            if (other == null) throw new IOException("blend: no clip called " + st.blend.clip());
            // The blended clip is posed at its fixed time, not at t.
            local = Rig.blend(local, rig.localPose(other, st.blend.at()), st.blend.weight());
        }
        // Order matters: clip, then blend, then per-bone offsets, then the leg solver, so the legs
        // see the final pose.
        local = applyPose(local, st.pose);
        return solveLegs(local);
    }

    private Rig.Local[] applyPose(Rig.Local[] local, Map<String, Spec.PoseBone> pose) throws IOException {
        if (pose.isEmpty()) return local;
        // A shallow copy, so the caller's array keeps its entries; changed bones get new Local
        // objects.
        Rig.Local[] out = local.clone();
        for (Map.Entry<String, Spec.PoseBone> e : pose.entrySet()) {
            int i = bone(e.getKey());
            Rig.Local x = out[i];
            double[] t = e.getValue().translate() != null ? Mat.add(x.t(), e.getValue().translate()) : x.t();
            double[] r = e.getValue().rotate() != null
                    ? Mat.normalize(Mat.qmul(x.r(), Mat.euler(e.getValue().rotate()))) : x.r();
            out[i] = new Rig.Local(t, r, x.s(), null);
        }
        return out;
    }

    /** Cyclic coordinate descent toward every leg target: each chain bone, last first,
     *  turns so the end point swings toward the target, for at most 12 passes per leg. */
    private Rig.Local[] solveLegs(Rig.Local[] local) {
        if (legs.isEmpty()) return local;
        // Copied so the caller's pose is not changed.
        local = local.clone();
        for (LegChain leg : legs) {
            for (int iter = 0; iter < 12; iter++) {
                double[][] world = rig.worldFrom(local);
                double[] goal = Mat.pos(world[leg.target]);
                double[] end = Mat.xform(world[leg.last], leg.endLocal);
                // A leg whose end is already within 1e-4 of its goal is left alone; otherwise at
                // most 12 passes run.
                if (Math.sqrt(Mat.dist2(end, goal)) < 1e-4) break;
                for (int b = leg.chain.length - 1; b >= 0; b--) {
                    int node = leg.chain[b];
                    // World transforms are recomputed after every bone turn, since each turn moves
                    // the end point for the bones still to come.
                    world = rig.worldFrom(local);
                    end = Mat.xform(world[leg.last], leg.endLocal);
                    double[] p = Mat.pos(world[node]);
                    // The swing is a world-space rotation; conjugating it by the parent's world
                    // rotation turns it into the parent's frame before it goes in front of the
                    // bone's local rotation.
                    double[] qd = Mat.fromTo(Mat.sub(end, p), Mat.sub(goal, p));
                    int parent = rig.parent[node];
                    // A root bone has no parent frame, so the identity quaternion with w last
                    // stands in.
                    double[] qp = parent < 0 ? new double[]{0, 0, 0, 1} : Mat.matQuat(world[parent]);
                    double[] r = Mat.normalize(Mat.qmul(Mat.qmul(Mat.qmul(Mat.qinv(qp), qd), qp),
                            local[node].r()));
                    Rig.Local x = local[node];
                    local[node] = new Rig.Local(x.t(), r, x.s(), null);
                }
            }
        }
        return local;
    }

    /** Gives every non-rigid vertex weighted to {@code node} the joints and weights of the
     *  nearest non-rigid vertex that is not; with no such vertex nothing changes. */
    private void rebind(int node, double[][] restAll) {
        Set<Integer> slots = new LinkedHashSet<>();
        for (int s = 0; s < rig.slotCount(); s++) if (rig.slotNodeOf(s) == node) slots.add(s);
        List<Integer> users = new ArrayList<>();
        List<Integer> donors = new ArrayList<>();
        for (int i = 0; i < rig.verts.size(); i++) {
            Rig.Vert v = rig.verts.get(i);
            // Rigid vertices are neither changed nor used as donors.
            if (v.rigid) continue;
            boolean uses = false;
            for (int k = 0; k < 4; k++) if (v.weights[k] > 0 && slots.contains(v.joints[k])) uses = true;
            (uses ? users : donors).add(i);
        }
        for (int i : users) {
            double best = Double.MAX_VALUE;
            int bi = -1;
            for (int d : donors) {
                // Compared by squared rest distance; order is the same as by distance.
                double dd = Mat.dist2(restAll[i], restAll[d]);
                if (dd < best) {
                    best = dd;
                    bi = d;
                }
            }
            if (bi < 0) continue;
            // Donors never use the node, so copied weights never point back at it; arrays are
            // cloned so vertices do not share them.
            rig.verts.get(i).joints = rig.verts.get(bi).joints.clone();
            rig.verts.get(i).weights = rig.verts.get(bi).weights.clone();
        }
    }
}
