/*
 * Each test writes one DefineShape2 body through DeflateOutput into the static field body, parses
 * it with Shape, and paints it onto a zero-filled int[] raster. The 0.05 transform turns twips
 * into pixels. The asserts then probe single pixels inside, outside and on the edges of a solid
 * square, an even-odd hole, a curve with a line, linear and radial gradients, and a bitmap fill.
 * Because body is shared, writer and done must run before paint, and each writer replaces the
 * previous body.
 */
package app.image;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Hashtable;

import org.junit.Test;

/** The shape renderer's fill rules on plain int[] rasters: shapes are written with the SWF layer's shape writer, read back by Shape. */
public class ShapeRendererTest {

    /**
     * Opaque ARGB values as the renderer writes them, with the alpha byte set.
     */
    static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00, WHITE = 0xffffffff;

    static byte[] body;

    /** A DefineShape2 writer whose tag body lands in body. */
    static Handle writer(int w, int h) throws IOException {
        DataSink sink = new DataSink() {
            public void write(int type, boolean longTag, byte[] b) {
                body = b;
            }

            public void writeHeader(int version, long length, int width, int height, int rate, int count) {
            }
        };
        // The frame bounds are w x h pixels at 20 twips each.
        return new DeflateOutput(sink).defineShape2(1, new FrameSizeReader(0, 0, w * 20, h * 20));
    }

    /** A closed path of straight edges through the points (pixels), starting at the first. */
    static void path(Handle h, int[] p) throws IOException {
        // p holds x, y pairs in pixels. moveTo is absolute, while each lineTo takes a twip delta.
        // The index wraps with %, so the last edge returns to the first point; for example, the
        // 5..15 square gives deltas (200, 0), (0, 200), (-200, 0), (0, -200).
        h.moveTo(p[0] * 20, p[1] * 20);
        for (int i = 2; i <= p.length; i += 2) {
            h.lineTo((p[i % p.length] - p[i - 2]) * 20, (p[(i + 1) % p.length] - p[i - 1]) * 20);
        }
    }

    /** Reads body as a shape and paints it at 1 pixel = 20 twips on a w x h raster of 0s. */
    static int[] paint(int w, int h, Hashtable entries) throws IOException {
        int[] raster = new int[w * h];
        // 22 is the DefineShape2 tag type, and 0.05 is 1/20, one pixel per 20 twips.
        new Shape(22, body, entries).paint(raster, w, h, new AffineTransform(0.05, 0, 0, 0.05, 0, 0));
        return raster;
    }

    @Test
    public void solidFillCoversTheSquareOnly() throws IOException {
        Handle h = writer(20, 20);
        h.selectFillStyle1(h.defineFillStyle(new Item2(255, 0, 0)));
        path(h, new int[] {5, 5, 15, 5, 15, 15, 5, 15});
        h.done();
        int[] r = paint(20, 20, new Hashtable());
        assertEquals(RED, r[5 * 20 + 5]);
        assertEquals(RED, r[14 * 20 + 14]);
        // The square covers pixels 5 through 14, so row 4 and column 15 are outside it.
        assertEquals(0, r[4 * 20 + 10]);
        assertEquals(0, r[10 * 20 + 15]);
        assertEquals(0, r[15 * 20 + 10]);
    }

    @Test
    public void evenOddLeavesTheInnerSquareEmpty() throws IOException {
        Handle h = writer(20, 20);
        h.selectFillStyle1(h.defineFillStyle(new Item2(255, 0, 0)));
        path(h, new int[] {0, 0, 20, 0, 20, 20, 0, 20});
        path(h, new int[] {5, 5, 15, 5, 15, 15, 5, 15});
        h.done();
        int[] r = paint(20, 20, new Hashtable());
        assertEquals(RED, r[2 * 20 + 2]);
        assertEquals(RED, r[10 * 20 + 17]);
        // Both squares use the same fill, so the inner one cancels the outer one under even-odd
        // and leaves a ring.
        assertEquals(0, r[10 * 20 + 10]);
    }

    @Test
    public void curvedEdgeBoundsTheFillAndCarriesItsLine() throws IOException {
        // from (0,0) to (20,0), back along a curve through (10,10) with its control point at (10,20), outlined blue
        Handle h = writer(20, 20);
        h.selectFillStyle1(h.defineFillStyle(new Item2(255, 0, 0)));
        h.selectLineStyle(h.defineLineStyle(20, new Item2(0, 0, 255)));
        // With no moveTo the path starts at the origin.
        h.lineTo(400, 0);
        h.curveTo(-200, 400, -200, -400);
        h.done();
        int[] r = paint(20, 20, new Hashtable());
        assertEquals(RED, r[8 * 20 + 10]);
        assertEquals(0, r[12 * 20 + 10]);
        // At t = 0.9 the curve passes x = 2 at y = 3.6, so pixel (2, 8) lies below it and is empty
        // while (2, 1) is filled.
        assertEquals(0, r[8 * 20 + 2]);
        assertEquals(RED, r[1 * 20 + 2]);
        // The 20-twip line is one pixel wide and runs through the curve's lowest point at (10,
        // 10).
        assertEquals(BLUE, r[10 * 20 + 10]);
    }

    @Test
    public void linearGradientEndsTakeTheEndColours() throws IOException {
        // the gradient square (-16384..16384) mapped onto 0..160 pixels, red to blue
        Handle h = writer(160, 4);
        double s = 3200 / 32768.0;
        h.selectFillStyle1(h.defineGradient(new Style(s, s, 0, 0, 1600, 40), new int[] {0, 255},
                new Item2[] {new Item2(255, 0, 0), new Item2(0, 0, 255)}, false));
        path(h, new int[] {0, 0, 160, 0, 160, 4, 0, 4});
        h.done();
        int[] r = paint(160, 4, new Hashtable());
        assertEquals(255, r[160 + 0] >> 16 & 255, 4);
        assertEquals(0, r[160 + 0] & 255, 4);
        assertEquals(255, r[160 + 159] & 255, 4);
        assertEquals(0, r[160 + 159] >> 16 & 255, 4);
        // The middle pixel 80 is halfway along, so its blue is near 128.
        assertEquals(128, r[160 + 80] & 255, 6);
    }

    @Test
    public void radialGradientCentreAndCorners() throws IOException {
        Handle h = writer(40, 40);
        // s scales the gradient's 16384 radius to 400 twips, which is 20 pixels. The 400, 400
        // offset puts the centre at pixel (20, 20), where the colour is white.
        double s = 800 / 32768.0;
        h.selectFillStyle1(h.defineGradient(new Style(s, s, 0, 0, 400, 400), new int[] {0, 255},
                new Item2[] {new Item2(255, 255, 255), new Item2(0, 255, 0)}, true));
        path(h, new int[] {0, 0, 40, 0, 40, 40, 0, 40});
        h.done();
        int[] r = paint(40, 40, new Hashtable());
        assertEquals(255, r[20 * 40 + 20] >> 16 & 255, 8);
        // The corners are about 28 pixels from the centre, beyond the 20-pixel radius, so they
        // take the last colour, green.
        assertEquals(GREEN, r[0]);
        assertEquals(GREEN, r[39 * 40 + 39]);
    }

    @Test
    public void bitmapFillFollowsItsMatrix() throws IOException {
        // a 2x2 bitmap, 5 pixels per bitmap pixel, moved 10 pixels right
        PaintSource.LosslessImage bitmap = new PaintSource.LosslessImage(5, 2, 2, 0, false, null);
        ScaledImageSource raster = new ScaledImageSource(bitmap);
        raster.pixels = new int[] {RED, GREEN, BLUE, WHITE};
        // Filling the static cache with these pixels lets paint use them without decoding. The
        // entry stays in the cache after the test.
        GradientFill.cache.put(bitmap, raster);
        Hashtable entries = new Hashtable();
        // Character id 7 links the bitmap to the fill defined below.
        entries.put(new Integer(7), bitmap);
        Handle h = writer(20, 10);
        // Scale 100 makes each bitmap pixel 100 twips, or 5 pixels, and the 200-twip offset shifts
        // the bitmap 10 pixels right.
        h.selectFillStyle1(h.defineBitmapFill(7, new Style(100, 100, 0, 0, 200, 0), false));
        path(h, new int[] {10, 0, 20, 0, 20, 10, 10, 10});
        h.done();
        int[] r = paint(20, 10, entries);
        // Pixel (12, 2) maps to bitmap pixel (0, 0), which is red. Pixel (17, 7) maps to (1, 1),
        // which is white.
        assertEquals(RED, r[2 * 20 + 12]);
        assertEquals(GREEN, r[2 * 20 + 17]);
        assertEquals(BLUE, r[7 * 20 + 12]);
        assertEquals(WHITE, r[7 * 20 + 17]);
        assertEquals(0, r[5 * 20 + 5]);
    }
}
