/*
 * Checks the conventions of Mat's double-array math: 4x4 matrices as 16 column-major values built
 * by trs as scale, then rotate, then translate; quaternions as x, y, z, w; and the order in which
 * mul and qmul compose. It also checks that quaternion and matrix conversions ignore scale and raw
 * lengths, and that zero-length vectors give an identity or zero result instead of NaN.
 */
package ai.resourcepack.engine3d.bake.mesh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class MatTest {

    private static final double S = Math.sqrt(0.5);
    private static final double[] ONE = { 1, 1, 1 }, NONE = { 0, 0, 0, 1 };
    /**
     * With S = sqrt(0.5) and w last, these are quarter turns about z and about x; NONE is the
     * identity quaternion.
     */
    private static final double[] Z90 = { 0, 0, S, S }, X90 = { S, 0, 0, S };

    /**
     * Zero translation and unit scale, so only the quaternion's rotation remains.
     */
    private static double[] rot(final double[] q) { return Mat.trs(new double[3], q, ONE); }

    @Test
    void matrixLayoutIsColumnMajorTrsWithTranslationAt12() {
        final double[] m = Mat.trs(new double[] { 10, 20, 30 }, Z90, new double[] { 2, 3, 4 });
        // column 0 is the x axis, turned onto +y and scaled by 2
        assertArrayEquals(new double[] { 0, 2, 0, 0 }, new double[] { m[0], m[1], m[2], m[3] }, 1e-12);
        assertArrayEquals(new double[] { 10, 20, 30, 1 }, new double[] { m[12], m[13], m[14], m[15] }, 0);
        // scale, then rotate, then translate
        assertArrayEquals(new double[] { 7, 22, 34 }, Mat.xform(m, ONE), 1e-12);
        // rotate applies scale and rotation but no translation, stopping at the (-3, 2, 4) reached
        // before the move.
        assertArrayEquals(new double[] { -3, 2, 4 }, Mat.rotate(m, ONE), 1e-12);
        assertArrayEquals(Mat.ident(), Mat.mul(m, Mat.invert(m)), 1e-12);
    }

    @Test
    void mulIsParentTimesLocal() {
        // For example, the child's (1, 0, 0) turns onto (0, 1, 0), and adding the parent's (5, 0,
        // 0) gives (5, 1, 0).
        final double[] parent = Mat.trs(new double[] { 5, 0, 0 }, Z90, ONE);
        final double[] local = Mat.trs(new double[] { 1, 0, 0 }, NONE, ONE);
        // the child's offset is turned by the parent's rotation, then moved by its translation
        assertArrayEquals(new double[] { 5, 1, 0 }, Mat.pos(Mat.mul(parent, local)), 1e-12);
    }

    @Test
    void qmulComposesAsRotationMatrices() {
        // qmul(a, b) matches the matrix product a times b, so b's rotation is applied first.
        assertArrayEquals(Mat.mul(rot(Z90), rot(X90)), rot(Mat.qmul(Z90, X90)), 1e-12);
        // x first turns y onto z, which z then leaves in place
        assertArrayEquals(new double[] { 0, 0, 1 }, Mat.rotate(rot(Mat.qmul(Z90, X90)), new double[] { 0, 1, 0 }), 1e-12);
        // Euler angles of 90 about x and 90 about z also send y onto z, matching the product above
        // for this vector.
        assertArrayEquals(new double[] { 0, 0, 1 },
            Mat.rotate(rot(Mat.euler(new double[] { 90, 0, 90 })), new double[] { 0, 1, 0 }), 1e-12);
    }

    @Test
    void rotationsSurviveScaleAndRawLengths() {
        final double[] q = Mat.normalize(new double[] { 0.3, -0.5, 0.2, 0.7 });
        // The rotation is recovered from a matrix whose scale differs on every axis.
        assertArrayEquals(q, Mat.matQuat(Mat.trs(ONE, q, new double[] { 3, 0.5, 7 })), 1e-12);
        // slerp normalizes its ends, so a stretched or shrunk quaternion at t 0 or t 1 returns the
        // unit one.
        assertArrayEquals(q, Mat.slerp(Mat.scale(q, 5), Z90, 0), 1e-12);
        assertArrayEquals(Z90, Mat.slerp(q, Mat.scale(Z90, 0.2), 1), 1e-12);
        // qinv of 3q acts as the inverse of q itself, so the product is exactly the identity.
        assertArrayEquals(NONE, Mat.qmul(Mat.qmul(q, Mat.qinv(Mat.scale(q, 3))), Mat.normalize(NONE)), 1e-12);
    }

    @Test
    void zeroLengthVectorsNeverGiveNaN() {
        // A zero vector at either end of fromTo gives the identity quaternion.
        assertArrayEquals(NONE, Mat.fromTo(new double[3], new double[] { 1, 2, 3 }), 0);
        assertArrayEquals(NONE, Mat.fromTo(new double[] { 1, 2, 3 }, new double[3]), 0);
        assertArrayEquals(new double[3], Mat.normalize(new double[3]), 0);
        final double[] a = { 2, 0.5, -1 }, b = { -0.3, 4, 1 };
        // fromTo turns a's direction onto b's; the second case covers exactly opposite directions,
        // where a must land on -a.
        assertArrayEquals(Mat.normalize(b), Mat.normalize(Mat.rotate(rot(Mat.fromTo(a, b)), a)), 1e-12);
        assertArrayEquals(Mat.normalize(Mat.scale(a, -1)),
            Mat.normalize(Mat.rotate(rot(Mat.fromTo(a, Mat.scale(a, -2))), a)), 1e-12);
    }
}
