package app.image;

/**
 * A 2D affine transform: x' = m00 x + m01 y + m02, y' = m10 x + m11 y + m12.
 */
class AffineTransform {

    private double m00, m10, m01, m11, m02, m12;

    /**
     * Arguments are taken column by column, the same order getMatrix fills.
     */
    AffineTransform(double m00, double m10, double m01, double m11, double m02, double m12) {
        this.m00 = m00;
        this.m10 = m10;
        this.m01 = m01;
        this.m11 = m11;
        this.m02 = m02;
        this.m12 = m12;
    }

    /**
     * Throws when the transform has no inverse (determinant 0).
     */
    AffineTransform createInverse() throws Exception {
        // Determinant of the 2x2 part; only it decides whether an inverse exists.
        double det = m00 * m11 - m01 * m10;
        if (det == 0) {
            throw new Exception();
        }
        // Scale 2 with offset (4, 6) inverts to scale 0.5 with offset (-2, -3).
        return new AffineTransform(m11 / det, -m10 / det, -m01 / det, m00 / det,
                (m01 * m12 - m11 * m02) / det, (m10 * m02 - m00 * m12) / det);
    }

    /**
     * Appends t: afterwards a point goes through this transform first, then through t.
     */
    void concatenate(AffineTransform t) {
        // All six values are computed from the old ones before any is stored, since each uses
        // several of them.
        double a = t.m00 * m00 + t.m01 * m10, b = t.m10 * m00 + t.m11 * m10;
        double c = t.m00 * m01 + t.m01 * m11, d = t.m10 * m01 + t.m11 * m11;
        double e = t.m00 * m02 + t.m01 * m12 + t.m02, f = t.m10 * m02 + t.m11 * m12 + t.m12;
        m00 = a;
        m10 = b;
        m01 = c;
        m11 = d;
        m02 = e;
        m12 = f;
    }

    /**
     * Fills m with m00, m10, m01, m11, m02, m12.
     */
    void getMatrix(double[] m) {
        m[0] = m00;
        m[1] = m10;
        m[2] = m01;
        m[3] = m11;
        m[4] = m02;
        m[5] = m12;
    }

    /**
     * Points are x,y pairs and count is the number of points. Each point is read before it is
     * written, so src and dst may overlap at the same offset.
     */
    void transform(float[] src, int srcOff, float[] dst, int dstOff, int count) {
        for (; count > 0; count--, srcOff += 2, dstOff += 2) {
            double x = src[srcOff], y = src[srcOff + 1];
            dst[dstOff] = (float) (m00 * x + m01 * y + m02);
            dst[dstOff + 1] = (float) (m10 * x + m11 * y + m12);
        }
    }

    void transform(double[] src, int srcOff, double[] dst, int dstOff, int count) {
        for (; count > 0; count--, srcOff += 2, dstOff += 2) {
            double x = src[srcOff], y = src[srcOff + 1];
            dst[dstOff] = m00 * x + m01 * y + m02;
            dst[dstOff + 1] = m10 * x + m11 * y + m12;
        }
    }
}
