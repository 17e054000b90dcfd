package app.image;

import javax.microedition.lcdui.Image;

/**
 * Wraps a bitmap as a raster. Width and height are the bitmap's scaled by 20;
 * pixels are loaded from the bitmap's image on first use.
 */
public class ScaledImageSource extends Raster {

    PaintSource.Bitmap source;

    public ScaledImageSource(final PaintSource.Bitmap source) {
        this.source = source;
    }

    private int roundUpTo32(int x) {
        return ((x - 1) >> 5) + 1 << 5;
    }

    public int getColorCount() {
        if (width == 0) {
            getWidth();
        }
        return roundUpTo32(width);
    }

    public int getWidth() {
        if (width == 0) {
            width = source.getWidth() * 20;
        }
        return width;
    }

    public int getHeight() {
        if (height == 0) {
            height = source.getHeight() * 20;
        }
        return height;
    }

    public int[] getPixels() {
        if (pixels == null) {
            loadPixels();
        }
        return pixels;
    }

    private void loadPixels() {
        try {
            Image image = source.getImage();
            int width = image.getWidth();
            int height = image.getHeight();
            int size = width * height;
            pixels = new int[size];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
        } catch (Throwable e) {
            /* Ignore errors. */
        }
    }
}
