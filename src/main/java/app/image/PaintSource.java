package app.image;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A bitmap character: JPEG data (DefineBits/DefineBitsJPEG2/3) or lossless data
 * (DefineBitsLossless/2), or a gradient the shape renderer paints from.
 */
public abstract class PaintSource extends Resource {

    /**
     * A bitmap the renderer and the BMP export read as an Image.
     */
    public static abstract class Bitmap extends PaintSource {

        protected Image image;

        public abstract Image getImage();

        public abstract int getBitDepth();

        public int getWidth() {
            return getImage().getWidth();
        }

        public int getHeight() {
            return getImage().getHeight();
        }
    }

    /**
     * JPEG data as a file holds it (tables included); alpha is the zlib alpha of DefineBitsJPEG3 or null.
     */
    public static class JpegImage extends Bitmap {

        protected byte[] data;
        protected byte[] alpha;

        public JpegImage(byte[] data) {
            // DefineBitsJPEG2 data may begin with an extra EOI SOI pair, which no JPEG file has
            if (data.length > 4 && (data[1] & 255) == 0xd9 && (data[3] & 255) == 0xd8) {
                byte[] b = new byte[data.length - 4];
                System.arraycopy(data, 4, b, 0, b.length);
                data = b;
            }
            this.data = data;
        }

        public byte[] getImageData() {
            return data;
        }

        public Image getImage() {
            if (image == null) {
                // Decoded once; later calls return the same cached Image.
                image = Image.createImage(data, 0, data.length);
            }
            return image;
        }

        public int getBitDepth() {
            return 24;
        }

        protected int write(Context ctx, RemoteSession s1, RemoteSession s2) throws IOException {
            int id = assignId(ctx);
            if (alpha == null) {
                s2.defineBitsJpeg2(id, data);
            } else {
                s2.defineBitsJpeg3(id, data, alpha);
            }
            return id;
        }
    }

    /**
     * DefineBitsLossless data: format 3 (colour table), 4 (15 bits) or 5 (32 bits); data is zlib
     * data as in the tag; hasAlpha for DefineBitsLossless2.
     */
    public static class LosslessImage extends Bitmap {

        protected int format;
        protected int width;
        protected int height;
        protected int colorTableSize;
        protected byte[] data;
        protected boolean alpha;

        public LosslessImage(int format, int width, int height, int colorTableSize, boolean alpha, byte[] data) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.colorTableSize = colorTableSize;
            this.data = data;
            this.alpha = alpha;
        }

        public int getFormat() {
            return format;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getColorTableSize() {
            return colorTableSize;
        }

        public byte[] getImageData() {
            return data;
        }

        public boolean hasAlpha() {
            return alpha;
        }

        public int getBitDepth() {
            // colorTableSize is one less than the number of colours (see getImage), so under 16
            // means at most 16 colours, which fit in 4 bits.
            return format == 3 ? (colorTableSize < 16 ? 4 : 8) : format == 4 ? 16 : 24;
        }

        public Image getImage() {
            if (image == null) {
                final byte[] b;
                try {
                    // A stream that does not inflate surfaces as IllegalArgumentException, because
                    // getImage declares no IOException.
                    b = Inflater.inflate(data);
                } catch (IOException e) {
                    throw new IllegalArgumentException(e.toString());
                }
                final int[] rgb = new int[width * height];
                final int n = alpha ? 4 : 3;
                // The colour table has colorTableSize + 1 entries of n bytes (RGB, or RGBA with
                // alpha), and it comes before the pixel rows.
                final int colors = format == 3 ? colorTableSize + 1 : 0;
                // Format 3 and 4 rows are padded to 4 bytes; for example, width 5 gives 8-byte
                // rows in format 3 and 12-byte rows in format 4.
                final int rowSize = format == 3 ? width + 3 & ~3 : format == 4 ? width * 2 + 3 & ~3 : width * 4;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int p = colors * n + y * rowSize;
                        if (format == 3) {
                            // The pixel byte is an index into the colour table, turned into that
                            // entry's offset.
                            p = (b[p + x] & 255) * n;
                            rgb[y * width + x] = (alpha ? (b[p + 3] & 255) << 24 : 0xff000000) | (b[p] & 255) << 16 | (b[p + 1] & 255) << 8 | b[p + 2] & 255;
                        } else if (format == 4) {
                            p = (b[p + x * 2] & 255) << 8 | b[p + x * 2 + 1] & 255;
                            // Big-endian 15-bit pixel with 5 bits each of red, green and blue,
                            // shifted to the top of 8 bits; for example, 0x7fff gives 0xfff8f8f8.
                            rgb[y * width + x] = 0xff000000 | (p >> 10 & 31) << 19 | (p >> 5 & 31) << 11 | (p & 31) << 3;
                        } else {
                            p += x * 4;
                            // A 32-bit pixel is stored as alpha (or an unused byte), red, green,
                            // blue.
                            rgb[y * width + x] = (alpha ? (b[p] & 255) << 24 : 0xff000000) | (b[p + 1] & 255) << 16 | (b[p + 2] & 255) << 8 | b[p + 3] & 255;
                        }
                    }
                }
                // createRGBImage keeps the alpha byte only when alpha is true.
                image = Image.createRGBImage(rgb, width, height, alpha);
            }
            return image;
        }

        protected int write(Context ctx, RemoteSession s1, RemoteSession s2) throws IOException {
            int id = assignId(ctx);
            if (alpha) {
                s2.defineBitsLossless2(id, format, width, height, colorTableSize, data);
            } else {
                s2.defineBitsLossless(id, format, width, height, colorTableSize, data);
            }
            return id;
        }
    }

    /**
     * The colours of a gradient fill (ratios 0..255 along it), linear or radial. The shape renderer
     * paints it through a GradientRaster; it is written as part of its shape, never on its own.
     */
    public static class GradientSource extends PaintSource {

        protected Item2[] colors;
        protected int[] ratios;
        protected boolean radial;

        public GradientSource(Item2[] colors, int[] ratios, boolean radial) {
            this.colors = colors;
            this.ratios = ratios;
            this.radial = radial;
        }

        /**
         * A gradient has no tag of its own, so no id is taken and 0 is returned.
         */
        protected int write(Context ctx, RemoteSession s1, RemoteSession s2) {
            return 0;
        }
    }
}
