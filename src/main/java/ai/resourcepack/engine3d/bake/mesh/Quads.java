package ai.resourcepack.engine3d.bake.mesh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pairs triangles back into quads.
 *
 * <p>Two triangles become one quad when they share an edge, have the same material, and their
 * normals lie within about 60 degrees of each other. A triangle left alone is emitted as a
 * triangle.</p>
 */
public final class Quads {

    private Quads() { }

    /**
     * @param rest rest position per vertex
     * @return     quads as [a, b, c, d], or [a, b, c] for a lone triangle
     */
    public static int[][] build(final List<int[]> tris, final double[][] rest) {
        // directed edge -> index of the triangle it belongs to
        final Map<Long, Integer> edge = new HashMap<>();
        for (int i = 0; i < tris.size(); i++) {
            final int[] t = tris.get(i);
            // Keyed by direction. If two triangles run the same way along an edge, the later one
            // replaces the earlier in the map.
            for (int k = 0; k < 3; k++) edge.put(key(t[k], t[(k + 1) % 3]), i);
        }

        final double[][] normals = new double[tris.size()][];
        for (int i = 0; i < tris.size(); i++) {
            final int[] t = tris.get(i);
            normals[i] = Mat.normalize(Mat.cross(Mat.sub(rest[t[1]], rest[t[0]]), Mat.sub(rest[t[2]], rest[t[0]])));
        }

        final boolean[] used = new boolean[tris.size()];
        final List<int[]> faces = new ArrayList<>();
        // Greedy in input order: a triangle paired earlier is not available to a later, possibly
        // flatter, partner.
        for (int i = 0; i < tris.size(); i++) {
            if (used[i]) continue;
            final int[] t = tris.get(i);

            int bestJ = -1;
            int[] bestQuad = null;
            double bestDot = -2;
            for (int k = 0; k < 3; k++) {
                // The mate runs the other way around its edge; the quad keeps t's winding.
                final int p = t[(k + 2) % 3], q = t[k], r = t[(k + 1) % 3];
                final Integer j = edge.get(key(p, r));
                if (j == null || used[j] || j == i) continue;
                if (tris.get(j)[3] != t[3]) continue;          // one face, one material

                final int[] o = tris.get(j);
                int s = -1;
                for (int m = 0; m < 3; m++) if (o[m] != p && o[m] != r) { s = o[m]; }
                if (s < 0) continue;

                final double dot = Mat.dot(normals[i], normals[j]);
                // Of up to three mates, the one with the most parallel normal wins.
                if (dot > bestDot) { bestDot = dot; bestJ = j; bestQuad = new int[] { p, q, r, s }; }
            }

            used[i] = true;
            // 0.5 is ~60 degrees. Past that the pair stays two triangles.
            if (bestQuad != null && bestDot > 0.5) {
                used[bestJ] = true;
                faces.add(bestQuad);
            } else {
                faces.add(new int[] { t[0], t[1], t[2] });
            }
        }
        return faces.toArray(new int[0][]);
    }

    /**
     * b is masked so a negative index doesn't sign-extend over a.
     */
    private static long key(final int a, final int b) { return ((long) a << 32) | (b & 0xFFFFFFFFL); }
}
