// Stand-in for the Bukkit API's BoundingBox: an axis-aligned box given by its two corners.
package org.bukkit.util;

import org.bukkit.block.BlockFace;

/** An axis-aligned box. */
public class BoundingBox {
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    /** The box between two corners, given in any order. */
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public double getMaxY() {
        return maxY;
    }

    /**
     * Where a ray from start along direction first meets the box within maxDistance, with the
     * face it enters by; null if it misses. A ray starting inside hits where it leaves, as in
     * Bukkit.
     */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        Vector dir = direction.clone().normalize();
        double[] s = {start.getX(), start.getY(), start.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        // The face of each axis's min side, then of its max side.
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP},
                {BlockFace.NORTH, BlockFace.SOUTH}};
        double tMin = Double.NEGATIVE_INFINITY;
        double tMax = Double.POSITIVE_INFINITY;
        BlockFace faceMin = null;
        BlockFace faceMax = null;
        for (int a = 0; a < 3; a++) {
            // A ray parallel to this axis's faces can only hit if it runs between them.
            if (d[a] == 0) {
                if (s[a] < lo[a] || s[a] > hi[a]) return null;
                continue;
            }
            boolean up = d[a] > 0;
            double near = ((up ? lo[a] : hi[a]) - s[a]) / d[a];
            double far = ((up ? hi[a] : lo[a]) - s[a]) / d[a];
            if (near > tMin) {
                tMin = near;
                faceMin = faces[a][up ? 0 : 1];
            }
            if (far < tMax) {
                tMax = far;
                faceMax = faces[a][up ? 1 : 0];
            }
        }
        if (tMin > tMax || tMax < 0 || tMin > maxDistance) return null;
        if (tMin < 0) {
            tMin = tMax;
            faceMin = faceMax;
        }
        return new RayTraceResult(dir.multiply(tMin).add(start), faceMin);
    }
}
