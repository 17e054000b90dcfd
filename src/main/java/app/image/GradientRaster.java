package app.image;

/**
 * A gradient painted into a raster of SIZE columns (one row for a linear gradient, SIZE rows for a
 * radial one). The raster spans twice the gradient square (-32768..32768 gradient units), so the
 * end colours also cover the area just outside the square. Like ScaledImageSource, its width and
 * height count 20 units per pixel.
 */
class GradientRaster extends Raster {

    /**
     * Each pixel is 4/SIZE half squares wide, so the square itself (-1..1) covers columns 32 to
     * 95.
     */
    static final int SIZE = 128;

    private int colorCount;

    GradientRaster(PaintSource.GradientSource source) {
        int rows = source.radial ? SIZE : 1;
        colorCount = source.colors.length;
        width = SIZE * 20;
        height = rows * 20;
        pixels = new int[SIZE * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < SIZE; x++) {
                // position in half squares (16384 units) from the centre of the square
                double gx = (x + 0.5) * 4 / SIZE - 2, gy = (y + 0.5) * 4 / SIZE - 2;
                // Radial t is the distance from the centre in half squares; linear t maps -1..1 to
                // 0..1. Either way t = 1 gives ratio 255.
                double t = source.radial ? Math.sqrt(gx * gx + gy * gy) : (gx + 1) / 2;
                // Ratios below 0 or above 255, outside the square, pick the first or last colour
                // in colorAt.
                pixels[y * SIZE + x] = colorAt(source, (int) (t * 255));
            }
        }
    }

    /**
     * The colour at ratio r: the first or last colour outside the ratios, else the blend of the
     * two colours around r, channel by channel.
     */
    private static int colorAt(PaintSource.GradientSource source, int r) {
        int[] ratios = source.ratios;
        int i = 0;
        // Stops at the first i whose next ratio is at least r.
        while (i < ratios.length - 1 && ratios[i + 1] < r) {
            i++;
        }
        int a = ColorUtil.toArgb(source.colors[i], null);
        if (r <= ratios[i] || i == ratios.length - 1) {
            return a;
        }
        int b = ColorUtil.toArgb(source.colors[i + 1], null);
        // Here ratios[i] < r <= ratios[i + 1], so d is at least 1.
        int d = ratios[i + 1] - ratios[i], k = r - ratios[i], c = 0;
        // All four bytes, alpha included, are blended. Each result stays within 0..255, so
        // channels never overlap.
        for (int s = 0; s < 32; s += 8) {
            int ca = a >>> s & 255, cb = b >>> s & 255;
            c |= (ca + (cb - ca) * k / d) << s;
        }
        return c;
    }

    int getColorCount() {
        return colorCount;
    }
}
