package ai.resourcepack.engine3d.bake.mesh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Garland-Heckbert quadric decimation, with the seams welded back.
 *
 * <p>The rig keeps a vertex per UV corner, so vertices that share a position are separate in the
 * triangle soup. The quadric is therefore accumulated per position, and every rig vertex of a
 * position collapses at once.</p>
 */
public final class Simplifier {

    private Simplifier() { }

    /**
     * @param positions one position per rig vertex
     * @param tris      soup triangles; the UV corners and the material index travel with them
     * @param target    stop once this many triangles remain
     * @return          the input if it is already small enough, else the surviving triangles with
     *                  collapsed corners pointed at their survivor
     */
    public static List<int[]> simplify(final double[][] positions, final List<int[]> tris, final int target) {
        // Returns the caller's own list, not a copy.
        if (tris.size() <= target) return tris;
        return new Run(positions, tris).run(target);
    }

    private static final class Run {

        /** rig vertex -> position id */
        final int[] pid;
        /** position id -> the rig vertices it stands for */
        final List<int[]> verts = new ArrayList<>();
        final double[][] pos;
        final double[][] quadric;
        final List<Set<Integer>> trisOf = new ArrayList<>();

        final int[][] tris;
        final boolean[] dead, gone, locked;
        /** Bumped when a position's shape changes; heap entries with an older version are skipped. */
        final int[] version;
        int alive;

        Run(final double[][] positions, final List<int[]> input) {
            // Weld by exact match, not by tolerance.
            final Map<String, Integer> weld = new HashMap<>();
            this.pid = new int[positions.length];
            final List<double[]> ps = new ArrayList<>();
            for (int i = 0; i < positions.length; i++) {
                final double[] p = positions[i];
                // Exact string match: 0.0 and -0.0 print differently and so stay separate
                // positions.
                final String key = p[0] + "," + p[1] + "," + p[2];
                Integer id = weld.get(key);
                if (id == null) {
                    id = ps.size();
                    weld.put(key, id); ps.add(p); verts.add(new int[0]); trisOf.add(new LinkedHashSet<>());
                }
                pid[i] = id;
                // grow the id's vertex list
                final int[] old = verts.get(id);
                final int[] grown = Arrays.copyOf(old, old.length + 1);
                grown[old.length] = i; verts.set(id, grown);
            }
            final int n = ps.size();
            this.pos = ps.toArray(new double[0][]);
            this.quadric = new double[n][10];
            this.gone = new boolean[n];
            this.locked = new boolean[n];
            this.version = new int[n];

            this.tris = new int[input.size()][];
            this.dead = new boolean[input.size()];
            final Map<Long, Integer> edgeUse = new HashMap<>();
            for (int t = 0; t < tris.length; t++) {
                // Cloned so collapses rewrite these corners, not the caller's arrays. Index 3 and
                // beyond ride along untouched.
                final int[] tri = input.get(t).clone();
                tris[t] = tri;
                final int a = pid[tri[0]], b = pid[tri[1]], c = pid[tri[2]];
                // A triangle whose corners have already met is born dead.
                if (a == b || b == c || a == c) { dead[t] = true; continue; }

                alive++;
                for (int k = 0; k < 3; k++) {
                    final int p = pid[tri[k]];
                    trisOf.get(p).add(t);
                    edgeUse.merge(edgeKey(p, pid[tri[(k + 1) % 3]]), 1, Integer::sum);
                }
                final double[] plane = plane(pos[a], pos[b], pos[c]);
                // A sliver still counts as alive and as edge use; it only adds no plane.
                if (plane == null) continue;
                // Every corner gets the same area-weighted plane.
                for (int k = 0; k < 3; k++) addPlane(quadric[pid[tri[k]]], plane);
            }

            // Edges not shared by exactly two triangles (borders and non-manifold edges) pin both
            // of their ends.
            for (final var e : edgeUse.entrySet()) {
                if (e.getValue() != 2) {
                    locked[(int) (e.getKey() >> 32)] = true;
                    // Low 32 bits hold hi. Both ids are non-negative, so edgeKey needs no mask.
                    locked[(int) (long) e.getKey()] = true;
                }
            }
        }

        static long edgeKey(final int a, final int b) {
            final int lo = Math.min(a, b), hi = Math.max(a, b);
            return ((long) lo << 32) | hi;
        }

        /**
         * vu and vv are the versions of u and v when this was queued.
         */
        record Candidate(double cost, int u, int v, int vu, int vv) { }

        List<int[]> run(final int target) {
            final PriorityQueue<Candidate> queue = new PriorityQueue<>((x, y) -> Double.compare(x.cost, y.cost));
            for (int u = 0; u < pos.length; u++) push(queue, u);

            // May stop above target if every remaining candidate was rejected.
            while (alive > target && !queue.isEmpty()) {
                final Candidate c = queue.poll();
                if (gone[c.u] || gone[c.v]) continue;
                if (version[c.u] != c.vu || version[c.v] != c.vv) continue;   // stale

                final int[] remap = remap(c.u, c.v);
                // A rejected pair is dropped; it returns only if a later collapse near it
                // re-queues it.
                if (remap == null || !valid(c.u, c.v)) continue;

                collapse(c.u, c.v, remap);

                // After the collapse, v's neighbours include u's former ones. Bumping their
                // versions voids every queued pair that involves them.
                final Set<Integer> touched = new HashSet<>(neighbours(c.v));
                touched.add(c.v);
                for (final int w : touched) version[w]++;
                for (final int w : touched) push(queue, w);
            }

            final List<int[]> out = new ArrayList<>();
            for (int t = 0; t < tris.length; t++) if (!dead[t]) out.add(tris[t]);
            return out;
        }

        void push(final PriorityQueue<Candidate> queue, final int u) {
            // A locked position never moves but can still be the v another position collapses
            // onto.
            if (gone[u] || locked[u]) return;
            for (final int v : neighbours(u)) {
                final double[] q = new double[10];
                for (int k = 0; k < 10; k++) q[k] = quadric[u][k] + quadric[v][k];
                // Cost is measured at v's current position, because u is moved onto v rather than
                // to an optimal point.
                queue.add(new Candidate(error(q, pos[v]), u, v, version[u], version[v]));
            }
        }

        Set<Integer> neighbours(final int u) {
            final Set<Integer> out = new LinkedHashSet<>();
            for (final int t : trisOf.get(u)) {
                for (int k = 0; k < 3; k++) {
                    final int p = pid[tris[t][k]];
                    if (p != u) out.add(p);
                }
            }
            return out;
        }

        /**
         * What each rig vertex of u becomes once u's position becomes v's.
         *
         * <p>A vertex maps to the v vertex that shares a triangle with it, which keeps the UVs. A
         * vertex in no triangle takes v's first vertex. If a vertex has triangles but none of them
         * touches v, there is nothing to map it to and null is returned.</p>
         */
        int[] remap(final int u, final int v) {
            final int[] copies = verts.get(u);
            final int[] out = new int[copies.length];
            for (int i = 0; i < copies.length; i++) {
                final int a = copies[i];
                int found = -1;
                boolean used = false;
                for (final int t : trisOf.get(u)) {
                    final int[] tri = tris[t];
                    boolean hasA = false; int b = -1;
                    for (int k = 0; k < 3; k++) {
                        if (tri[k] == a) hasA = true;
                        if (pid[tri[k]] == v) b = tri[k];
                    }
                    if (!hasA) continue;
                    used = true;
                    if (b >= 0) { found = b; break; }
                }
                // A copy of u in no triangle has no UV to keep, so v's first vertex is as good as
                // any.
                if (!used) found = verts.get(v)[0];
                if (found < 0) return null;
                out[i] = found;
            }
            return out;
        }

        /**
         * Rejects an edge whose removal would pinch the surface or flip a face.
         */
        boolean valid(final int u, final int v) {
            // Every neighbour shared by u and v must be the tip of a triangle spanning the edge;
            // any other shared neighbour would be pinched together.
            final Set<Integer> common = new HashSet<>(neighbours(u));
            // Link condition: u and v may share only the tips of the triangles on their edge.
            common.retainAll(neighbours(v));
            int tips = 0;
            for (final int t : trisOf.get(u)) {
                boolean hasV = false;
                for (int k = 0; k < 3; k++) if (pid[tris[t][k]] == v) hasV = true;
                if (hasV) tips++;
            }
            if (common.size() != tips) return false;

            for (final int t : trisOf.get(u)) {
                final int[] tri = tris[t];
                final double[][] before = new double[3][], after = new double[3][];
                boolean dies = false;
                for (int k = 0; k < 3; k++) {
                    final int p = pid[tri[k]];
                    if (p == v) dies = true;
                    before[k] = pos[p];
                    after[k] = (p == u) ? pos[v] : pos[p];
                }
                if (dies) continue;
                final double[] n0 = normal(before), n1 = normal(after);
                // Dot the *unit* normals, not the raw ones; their length is twice the area.
                final double l0 = Math.sqrt(Mat.dot(n0, n0)), l1 = Math.sqrt(Mat.dot(n1, n1));
                if (l1 < 1e-12) return false;          // collapses to a sliver
                // 0.3 is the cosine of about 72.5 degrees.
                if (l0 > 1e-12 && Mat.dot(n0, n1) / (l0 * l1) < 0.3) return false;   // > ~72 degrees
            }
            return true;
        }

        /** Points every corner of u's triangles at the survivor and folds the quadric into it. */
        void collapse(final int u, final int v, final int[] remap) {
            final int[] copies = verts.get(u);
            // Copied because removing dying triangles edits the live sets.
            for (final int t : new ArrayList<>(trisOf.get(u))) {
                final int[] tri = tris[t];
                boolean dies = false;
                for (int k = 0; k < 3; k++) if (pid[tri[k]] == v) dies = true;
                if (dies) {
                    dead[t] = true;
                    alive--;
                    for (int k = 0; k < 3; k++) trisOf.get(pid[tri[k]]).remove(t);
                    continue;
                }
                for (int k = 0; k < 3; k++)
                    for (int i = 0; i < copies.length; i++)
                        if (tri[k] == copies[i]) tri[k] = remap[i];
                trisOf.get(v).add(t);
            }
            trisOf.get(u).clear();
            // pos[v] is unchanged; only the quadric accumulates.
            for (int k = 0; k < 10; k++) quadric[v][k] += quadric[u][k];
            gone[u] = true;
        }

        static double[] normal(final double[][] p) { return Mat.cross(Mat.sub(p[1], p[0]), Mat.sub(p[2], p[0])); }

        /** [a, b, c, d, area] of the plane through the triangle, or null for a sliver. */
        static double[] plane(final double[] a, final double[] b, final double[] c) {
            final double[] n = Mat.cross(Mat.sub(b, a), Mat.sub(c, a));
            final double len = Math.sqrt(Mat.dot(n, n));
            if (len < 1e-15) return null;
            final double area = len / 2, nx = n[0] / len, ny = n[1] / len, nz = n[2] / len;
            final double d = -(nx * a[0] + ny * a[1] + nz * a[2]);
            return new double[] { nx, ny, nz, d, area };
        }

        static void addPlane(final double[] q, final double[] p) {
            // Adds area times the plane's outer product: the upper triangle of a symmetric 4x4,
            // stored row by row in 10 slots.
            final double a = p[0], b = p[1], c = p[2], d = p[3], w = p[4];
            q[0] += w * a * a; q[1] += w * a * b; q[2] += w * a * c; q[3] += w * a * d;
            q[4] += w * b * b; q[5] += w * b * c; q[6] += w * b * d;
            q[7] += w * c * c; q[8] += w * c * d;
            q[9] += w * d * d;
        }

        static double error(final double[] q, final double[] v) {
            final double x = v[0], y = v[1], z = v[2];
            // v^T Q v with v = (x, y, z, 1). Off-diagonal terms appear twice in the full matrix,
            // hence the factor 2.
            return q[0]*x*x + 2*q[1]*x*y + 2*q[2]*x*z + 2*q[3]*x
                 + q[4]*y*y + 2*q[5]*y*z + 2*q[6]*y
                 + q[7]*z*z + 2*q[8]*z
                 + q[9];
        }
    }
}
