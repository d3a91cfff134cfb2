package ai.resourcepack.engine3d.bake.mesh;

/**
 * Small vector, quaternion and matrix helpers on plain double arrays.
 *
 * <p>A matrix is a 4×4 in a double[16], column-major as in glTF: row r, column c sits at
 * {@code m[c * 4 + r]}, so the translation is at 12, 13, 14. Matrices are affine; the bottom row
 * is taken as 0, 0, 0, 1 when points are moved. A quaternion is [x, y, z, w].</p>
 *
 * <p>Every method returns a new array and leaves its arguments unchanged, so callers may share
 * arrays between poses.</p>
 */
public final class Mat {

    private Mat() { }

    // -- vectors ---------------------------------------------------------------

    public static double[] add(final double[] a, final double[] b) {
        final double[] o = new double[a.length];
        for (int i = 0; i < o.length; i++) o[i] = a[i] + b[i];
        return o;
    }

    public static double[] sub(final double[] a, final double[] b) {
        final double[] o = new double[a.length];
        for (int i = 0; i < o.length; i++) o[i] = a[i] - b[i];
        return o;
    }

    public static double[] scale(final double[] v, final double k) {
        final double[] o = new double[v.length];
        for (int i = 0; i < o.length; i++) o[i] = v[i] * k;
        return o;
    }

    /** Componentwise a + (b - a) * u, for vectors of any length. */
    public static double[] lerp(final double[] a, final double[] b, final double u) {
        final double[] o = new double[a.length];
        for (int i = 0; i < o.length; i++) o[i] = a[i] + (b[i] - a[i]) * u;
        return o;
    }

    /** Over a's length; works for vec3 and quaternions alike. */
    public static double dot(final double[] a, final double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) s += a[i] * b[i];
        return s;
    }

    public static double[] cross(final double[] a, final double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    /** Squared distance between two points. */
    public static double dist2(final double[] a, final double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) s += (a[i] - b[i]) * (a[i] - b[i]);
        return s;
    }

    /** Unit length, any size. A zero vector (a degenerate triangle's normal) stays zero. */
    public static double[] normalize(final double[] v) {
        final double len = Math.sqrt(dot(v, v));
        return len > 0 ? scale(v, 1 / len) : v.clone();
    }

    // -- matrices --------------------------------------------------------------

    public static double[] ident() {
        return new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
    }

    /**
     * T * R * S. The quaternion need not be unit length: it is taken as the rotation it points at,
     * and a zero one as no rotation.
     */
    public static double[] trs(final double[] t, final double[] r, final double[] s) {
        final double[] q = unit(r);
        final double x = q[0], y = q[1], z = q[2], w = q[3];
        final double[] m = new double[16];
        m[0] = (1 - 2 * (y * y + z * z)) * s[0];
        m[1] = 2 * (x * y + z * w) * s[0];
        m[2] = 2 * (x * z - y * w) * s[0];
        m[4] = 2 * (x * y - z * w) * s[1];
        m[5] = (1 - 2 * (x * x + z * z)) * s[1];
        m[6] = 2 * (y * z + x * w) * s[1];
        m[8] = 2 * (x * z + y * w) * s[2];
        m[9] = 2 * (y * z - x * w) * s[2];
        m[10] = (1 - 2 * (x * x + y * y)) * s[2];
        m[12] = t[0];
        m[13] = t[1];
        m[14] = t[2];
        m[15] = 1;
        return m;
    }

    /** a * b: b applied first (parent world * local, world bone * inverse bind). */
    public static double[] mul(final double[] a, final double[] b) {
        final double[] o = new double[16];
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++) {
                double s = 0;
                for (int k = 0; k < 4; k++) s += a[k * 4 + r] * b[c * 4 + k];
                o[c * 4 + r] = s;
            }
        return o;
    }

    /**
     * Full 4×4 inverse by cofactors. A singular matrix (a bone scaled to zero) gives the identity
     * rather than infinities.
     */
    public static double[] invert(final double[] m) {
        final double[] o = new double[16];
        o[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15]
            + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
        o[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15]
            - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
        o[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15]
            + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
        o[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14]
            - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
        o[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15]
            - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
        o[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15]
            + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
        o[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15]
            - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
        o[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14]
            + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
        o[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15]
            + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
        o[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15]
            - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
        o[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15]
            + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
        o[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14]
            - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
        o[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11]
            - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
        o[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11]
            + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
        o[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11]
            - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
        o[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10]
            + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
        final double det = m[0] * o[0] + m[1] * o[4] + m[2] * o[8] + m[3] * o[12];
        if (det == 0 || !Double.isFinite(det)) return ident();
        for (int i = 0; i < 16; i++) o[i] /= det;
        return o;
    }

    /** The 3×3 part alone, still 16 long: translation dropped, bottom row 0, 0, 0, 1. */
    public static double[] linear(final double[] m) {
        final double[] o = m.clone();
        o[3] = o[7] = o[11] = o[12] = o[13] = o[14] = 0;
        o[15] = 1;
        return o;
    }

    /** A direction through the 3×3 part; translation does not apply. */
    public static double[] rotate(final double[] m, final double[] v) {
        return new double[] {
            m[0] * v[0] + m[4] * v[1] + m[8] * v[2],
            m[1] * v[0] + m[5] * v[1] + m[9] * v[2],
            m[2] * v[0] + m[6] * v[1] + m[10] * v[2] };
    }

    /** A point through the matrix, translation included. */
    public static double[] xform(final double[] m, final double[] p) {
        final double[] o = rotate(m, p);
        o[0] += m[12];
        o[1] += m[13];
        o[2] += m[14];
        return o;
    }

    /** The translation, i.e. where the matrix puts the origin. */
    public static double[] pos(final double[] m) {
        return new double[] { m[12], m[13], m[14] };
    }

    /**
     * The rotation of a matrix that may carry scale: each column is brought to unit length first.
     * A mirrored matrix has all three axes flipped back. Always a unit quaternion.
     */
    public static double[] matQuat(final double[] m) {
        final double[][] col = new double[3][];
        for (int c = 0; c < 3; c++) col[c] = normalize(new double[] { m[c * 4], m[c * 4 + 1], m[c * 4 + 2] });
        if (dot(col[0], cross(col[1], col[2])) < 0)
            for (int c = 0; c < 3; c++) col[c] = scale(col[c], -1);
        // r(row, column)
        final double r00 = col[0][0], r10 = col[0][1], r20 = col[0][2];
        final double r01 = col[1][0], r11 = col[1][1], r21 = col[1][2];
        final double r02 = col[2][0], r12 = col[2][1], r22 = col[2][2];
        final double tr = r00 + r11 + r22;
        final double[] q;
        // The branch with the largest square root keeps the division well away from zero; a zero
        // matrix takes the first and comes out as the identity.
        if (tr >= 0) {
            final double s = Math.sqrt(tr + 1) * 2;
            q = new double[] { (r21 - r12) / s, (r02 - r20) / s, (r10 - r01) / s, s / 4 };
        } else if (r00 > r11 && r00 > r22) {
            final double s = Math.sqrt(1 + r00 - r11 - r22) * 2;
            q = new double[] { s / 4, (r01 + r10) / s, (r02 + r20) / s, (r21 - r12) / s };
        } else if (r11 > r22) {
            final double s = Math.sqrt(1 + r11 - r00 - r22) * 2;
            q = new double[] { (r01 + r10) / s, s / 4, (r12 + r21) / s, (r02 - r20) / s };
        } else {
            final double s = Math.sqrt(1 + r22 - r00 - r11) * 2;
            q = new double[] { (r02 + r20) / s, (r12 + r21) / s, s / 4, (r10 - r01) / s };
        }
        return unit(q);
    }

    // -- quaternions -----------------------------------------------------------

    /** a * b, so that R(qmul(a, b)) = R(a) * R(b): b turns first, in a's frame. */
    public static double[] qmul(final double[] a, final double[] b) {
        return new double[] {
            a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
            a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
            a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
            a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2] };
    }

    /**
     * The inverse rotation as a unit quaternion, whatever q's length: qmul(a, qinv(q)) times the
     * normalised q gives back a exactly. A zero q gives the identity.
     */
    public static double[] qinv(final double[] q) {
        final double[] u = unit(q);
        return new double[] { -u[0], -u[1], -u[2], u[3] };
    }

    /**
     * Degrees about x, y and z, turned x first, then y, then z, each about the frame's own fixed
     * axes: R = Rz * Ry * Rx.
     */
    public static double[] euler(final double[] deg) {
        final double x = Math.toRadians(deg[0]) / 2, y = Math.toRadians(deg[1]) / 2, z = Math.toRadians(deg[2]) / 2;
        final double[] qx = { Math.sin(x), 0, 0, Math.cos(x) };
        final double[] qy = { 0, Math.sin(y), 0, Math.cos(y) };
        final double[] qz = { 0, 0, Math.sin(z), Math.cos(z) };
        return qmul(qz, qmul(qy, qx));
    }

    /**
     * The shortest rotation turning direction a onto direction b; neither needs unit length. A
     * zero-length (or NaN) vector gives the identity; opposite ones a half turn about some
     * perpendicular axis.
     */
    public static double[] fromTo(final double[] a, final double[] b) {
        final double la = Math.sqrt(dot(a, a)), lb = Math.sqrt(dot(b, b));
        if (!(la > 1e-12 && lb > 1e-12)) return new double[] { 0, 0, 0, 1 };
        final double[] ua = scale(a, 1 / la), ub = scale(b, 1 / lb);
        final double d = dot(ua, ub);
        if (d < -1 + 1e-9) {
            final double[] other = Math.abs(ua[0]) < 0.9 ? new double[] { 1, 0, 0 } : new double[] { 0, 1, 0 };
            final double[] axis = normalize(cross(ua, other));
            return new double[] { axis[0], axis[1], axis[2], 0 };
        }
        final double[] c = cross(ua, ub);
        return normalize(new double[] { c[0], c[1], c[2], 1 + d });
    }

    /**
     * Spherical blend from a (u = 0) to b (u = 1) along the shorter arc. Inputs need not be unit
     * length (a zero one counts as the identity); the result is. At u = 1 the result may be -b,
     * the same rotation.
     */
    public static double[] slerp(final double[] a, final double[] b, final double u) {
        final double[] p = unit(a);
        double[] q = unit(b);
        double d = dot(p, q);
        if (d < 0) {
            q = scale(q, -1);
            d = -d;
        }
        // Nearly the same rotation: the arc is too short for sin() to divide by safely.
        if (d > 0.9995) return normalize(lerp(p, q, u));
        final double th = Math.acos(d), sin = Math.sin(th);
        final double wa = Math.sin((1 - u) * th) / sin, wb = Math.sin(u * th) / sin;
        final double[] o = new double[4];
        for (int i = 0; i < 4; i++) o[i] = p[i] * wa + q[i] * wb;
        return o;
    }

    /** Unit quaternion; a zero (or NaN) one becomes the identity. */
    private static double[] unit(final double[] q) {
        final double len = Math.sqrt(dot(q, q));
        return len > 0 && Double.isFinite(len) ? scale(q, 1 / len) : new double[] { 0, 0, 0, 1 };
    }
}
