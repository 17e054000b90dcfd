/*
 * Checks the app's image encoders, decoders, quantizers and tiling on small synthetic images made
 * with Image.createRGBImage. Results are read back either by hand (an inflated SWF lossless body)
 * or with javax.imageio, or by comparing two decoders with each other. trickle wraps input so the
 * JPEG and BMP decoders must cope with short reads and skips.
 */
package app.image;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Encoder and decoder rules of the image jobs: palette vs 32-bit, JPEG quality, BMP 8/24, PNG. */
public class ImageEncoderTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emu.start(); // Image needs the emulator's device
    }

    /** w x h opaque pixels of the given number of colours (0: all different). */
    static int[] pixels(int w, int h, int colors) {
        int[] p = new int[w * h];
        for (int i = 0; i < p.length; i++) {
            // With a colour count, pixel i gets grey level i % colors times 0x010101: 256 colours
            // give the greys 0 to 255, and 257 adds index 256, which is masked to 0x010100.
            p[i] = 0xFF000000 | (colors == 0 ? i * 40503 : (i % colors) * 65793) & 0xFFFFFF;
        }
        return p;
    }

    static Image image(int[] p, int w, int h) {
        return Image.createRGBImage(p, w, h, false);
    }

    static byte[] inflate(byte[] zlib) throws Exception {
        Inflater inf = new Inflater();
        inf.setInput(zlib);
        // One inflate call into a 1 MiB buffer; finished() asserts that the whole stream fitted.
        byte[] out = new byte[1 << 20];
        int n = inf.inflate(out);
        assertTrue(inf.finished());
        byte[] b = new byte[n];
        System.arraycopy(out, 0, b, 0, n);
        return b;
    }

    static int rgb(BufferedImage b, int x, int y) {
        return b.getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void losslessTakesAPaletteUpTo256ColoursElse32Bits() throws Exception {
        int w = 21, h = 13;
        int[] few = pixels(w, h, 256);
        PaintSource.LosslessImage a = ImageEncoder.toLossless(image(few, w, h), true);
        // Format 3 is the 8-bit colour-mapped body and 5 the 32-bit one; the table size is stored
        // minus one, so 255 means 256 colours.
        assertEquals(3, a.getFormat());
        assertEquals(255, a.getColorTableSize());
        byte[] d = inflate(a.getImageData());
        // Rows are padded to 4 bytes: w = 21 gives 24, so 768 + 24 * 13 = 1080 bytes.
        int rowSize = (w + 3) & ~3;
        assertEquals(256 * 3 + rowSize * h, d.length);
        for (int i = 0; i < few.length; i++) {
            // Index byte at row i / w, column i % w, times 3 into the RGB table.
            int p = 3 * (d[256 * 3 + i / w * rowSize + i % w] & 255);
            int c = (d[p] & 255) << 16 | (d[p + 1] & 255) << 8 | d[p + 2] & 255;
            assertEquals(few[i] & 0xFFFFFF, c);
        }
        int[] many = pixels(w, h, 257);
        PaintSource.LosslessImage b = ImageEncoder.toLossless(image(many, w, h), true);
        assertEquals(5, b.getFormat());
        d = inflate(b.getImageData());
        assertEquals(w * h * 4, d.length);
        for (int i = 0; i < many.length; i++) {
            // Each 32-bit pixel is A, R, G, B, and the alpha byte is skipped.
            int c = (d[i * 4 + 1] & 255) << 16 | (d[i * 4 + 2] & 255) << 8 | d[i * 4 + 3] & 255;
            assertEquals(many[i] & 0xFFFFFF, c);
        }
    }

    @Test
    public void quantizersKeepTransparencyAndTheRequestedDepth() throws Exception {
        int[] p = {0x00000000, 0x00FFFFFF, 0x00FFFFFF, 0xFFFF0000}; // two transparent colours
        byte[] index = new byte[4];
        // The three alpha-zero pixels, including those with different RGB values, must all get the
        // index found in res[1].
        int[] res = ColorQuantizer.indexColors(p, index, new int[256]);
        for (int i = 0; i < 3; i++) {
            assertEquals(res[1], index[i]);
        }
        // The first value of the result must be the 8 passed in.
        assertEquals(8, ColorQuantizer.medianCutQuantize(pixels(40, 40, 0), 8, new byte[1600], new int[256])[0]);
    }

    @Test
    public void paletteMapsToTheNearestColour() throws Exception {
        PaletteMatcher m = new PaletteMatcher(8); // one cell per colour; light blue is nearer white than black
        m.buildFromPalette(2, new int[] {0x000000, 0xFFFFFF});
        // Squared distance to white is 191² + 48² + 3² = 38794, against 64² + 207² + 252² = 110449
        // to black, so index 1.
        assertEquals(1, m.lookup(64, 207, 252));
        // The same two colours given as separate channels; -1 is byte 0xFF.
        m.buildFromChannels(2, new byte[] {0, -1}, new byte[] {0, -1}, new byte[] {0, -1});
        assertEquals(1, m.lookup(64, 207, 252));
    }

    /** A stream that reads and skips at most 5 bytes a call, as streams may. */
    static InputStream trickle(byte[] b) {
        return new ByteArrayInputStream(b) {
            public int read(byte[] d, int off, int len) {
                return super.read(d, off, Math.min(len, 5));
            }

            public long skip(long n) {
                return super.skip(Math.min(n, 5));
            }
        };
    }

    static int[] jpeg(InputStream in) {
        // A one-slot array lets the anonymous sink hand the pixel array back.
        final int[][] rgb = new int[1][];
        new JpegDecoder(in, new JpegDecoder.PixelSink() {
            int w;

            public void setSize(int width, int height) {
                rgb[0] = new int[(w = width) * height];
            }

            public void putPixel(int x, int y, int c) {
                rgb[0][y * w + x] = c;
            }
        }).decode();
        return rgb[0];
    }

    @Test
    public void jpegDecoderReadsAStreamThatTrickles() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(ImageJobsTest.picture(40, 30, 0), "jpg", out);
        // The decode of the whole array is the reference for the trickled decode.
        int[] full = jpeg(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(40 * 30, full.length);
        assertArrayEquals(full, jpeg(trickle(out.toByteArray())));
    }

    @Test
    public void jpegQualityTradesSizeForError() throws Exception {
        int w = 45, h = 37;
        int[] p = new int[w * h];
        for (int i = 0; i < p.length; i++) {
            // Red and green ramp over columns and rows, and blue jumps from 220 to 40 at column
            // 20.
            p[i] = 0xFF000000 | (i % w * 5) << 16 | (i / w * 6) << 8 | (i % w < 20 ? 220 : 40);
        }
        long[] error = new long[2];
        int[] size = new int[2];
        int[] quality = {40, 80};
        for (int q = 0; q < 2; q++) {
            byte[] jpeg = ImageEncoder.toJpeg(image(p, w, h), quality[q]);
            size[q] = jpeg.length;
            BufferedImage b = ImageIO.read(new ByteArrayInputStream(jpeg));
            assertEquals(w, b.getWidth());
            assertEquals(h, b.getHeight());
            for (int i = 0; i < p.length; i++) {
                int c = rgb(b, i % w, i / w);
                for (int s = 0; s < 24; s += 8) {
                    // Sums absolute error over the blue, green and red bytes.
                    error[q] += Math.abs((c >> s & 255) - (p[i] >> s & 255));
                }
            }
        }
        assertTrue(size[1] > size[0]);
        assertTrue(error[1] < error[0]);
        // Mean error per channel at quality 80 must be under 4 levels (integer division).
        assertTrue(error[1] / (w * h * 3) < 4);
    }

    @Test
    public void bmpIs24BitsExactOr8BitsWithAPalette() throws Exception {
        int w = 7, h = 5;
        int[] p = pixels(w, h, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ImageEncoder(24).write(image(p, w, h), out);
        byte[] bmp = out.toByteArray();
        // A 54-byte header plus rows of 7 * 3 = 21 bytes padded to 24, over 5 rows, gives 174;
        // byte 28 is the bits per pixel.
        assertEquals(54 + 24 * h, bmp.length);
        assertEquals(24, bmp[28]);
        BufferedImage b = ImageIO.read(new ByteArrayInputStream(bmp));
        BmpDecoder dec = new BmpDecoder();
        dec.read(trickle(bmp));
        for (int i = 0; i < p.length; i++) {
            assertEquals(p[i] & 0xFFFFFF, rgb(b, i % w, i / w));
            assertEquals(p[i] & 0xFFFFFF, dec.getPixels()[i] & 0xFFFFFF);
        }
        out.reset();
        new ImageEncoder(8).write(image(pixels(w, h, 2), w, h), out);
        bmp = out.toByteArray();
        // 256 palette entries of 4 bytes, and rows of 7 padded to 8; bytes 2 and 3 hold the low 16
        // bits of the file size.
        assertEquals(54 + 1024 + 8 * h, bmp.length);
        assertEquals(bmp.length, bmp[2] & 255 | (bmp[3] & 255) << 8);
        assertEquals(8, bmp[28]);
        b = ImageIO.read(new ByteArrayInputStream(bmp));
        dec.read(trickle(bmp));
        for (int i = 0; i < w * h; i++) {
            // The 8-bit file is checked by comparing the two decoders with each other, not with p.
            assertEquals(rgb(b, i % w, i / w), dec.getPixels()[i] & 0xFFFFFF);
        }
    }

    @Test
    public void pngEncoderWritesAReadablePng() throws Exception {
        int w = 9, h = 6;
        int[] p = pixels(w, h, 0);
        BufferedImage b = ImageIO.read(new ByteArrayInputStream(new PngEncoder(image(p, w, h)).toByteArray()));
        for (int i = 0; i < p.length; i++) {
            assertEquals(p[i] & 0xFFFFFF, rgb(b, i % w, i / w));
        }
        // each filter (NONE, SUB, UP, AVERAGE) on rows in chunks of 3, alpha as encode asks
        p = pixels(w = 2000, h, 0);
        for (int f = 0; f <= 3; f++) {
            byte[] png = new PngEncoder(image(p, w, h), false, f).encode(true);
            // Byte 25 is the colour type in IHDR, after the 8-byte signature, the chunk length and
            // type, width, height and bit depth.
            assertEquals(6, png[25]); // colour type RGBA
            b = ImageIO.read(new ByteArrayInputStream(png));
            for (int i = 0; i < p.length; i++) {
                // Compares full ARGB, so alpha must come back as 0xFF.
                assertEquals(p[i], b.getRGB(i % w, i / w));
            }
        }
    }

    @Test
    public void pixelGridSplitsIntoEdgeTrimmedTiles() throws Exception {
        int[] p = pixels(5, 3, 0);
        TileImage[] tiles = new PixelGrid(image(p, 5, 3)).splitIntoTiles(2, 2);
        // A 5x3 image in 2x2 tiles gives 3 columns * 2 rows = 6 tiles; the first is full, and the
        // last is 1x1.
        assertEquals(6, tiles.length);
        assertEquals(4, tiles[0].getPixels().length);
        assertEquals(1, tiles[5].getPixels().length);
        assertEquals(p[4] & 0xFFFFFF, tiles[5].getPixels()[0]); // rows bottom-up: the last tile holds the top right pixel
        // The sub-grid at y 1, 5 wide and 2 high, must give p[10], the first pixel of source row
        // 2, at (0, 0).
        assertEquals(p[10] & 0xFFFFFF, new PixelGrid(image(p, 5, 3), 0, 1, 5, 2).getPixel(0, 0));
    }
}
