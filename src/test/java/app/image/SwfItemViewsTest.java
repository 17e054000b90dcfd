/*
 * Drives the running program through Emu to open a generated SWF and view single items in each
 * category of its list screen. movie builds the file with DeflateOutput over SwfWriter.
 * openTheFile saves it and goes to the list screen once for the whole class, so each test starts
 * there and back returns it there. open, loaded and saved wait by polling, bounded by Emu.timeout
 * and followed by a short settle sleep: loaded polls a view's Boolean flag until it clears, and
 * saved polls a file until it has bytes. pixel reads the view's rendered image so the tests can
 * check colours.
 */
package app.image;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Viewing one item of an opened SWF file from the program's start: a sound on the player screen, a bitmap, a shape
 * drawn by the renderer, moving with 6 and saving as BMP / SWF. The file is written with the program's own writer.
 */
public class SwfItemViewsTest {

    /**
     * Draws a closed w x h rectangle from the current point using relative edges that sum to zero,
     * then ends the shape.
     */
    static void rect(Handle h, int w, int hh) throws Exception {
        h.lineTo(w, 0);
        h.lineTo(0, hh);
        h.lineTo(-w, 0);
        h.lineTo(0, -hh);
        h.done();
    }

    static byte[] movie() throws Exception {
        BufferedImage img = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        DeflateOutput s = new DeflateOutput(new SwfWriter(b));
        // Version 6, a 200 x 100 pixel stage given in twips at 20 per pixel, and frame rate 12.
        s.writeHeader(6, -1, 200 * 20, 100 * 20, 12, -1);
        s.setBackgroundColor(new Item2(255, 255, 255));
        s.defineSound(1, 3, 1, false, false, 500, new byte[500]);
        s.defineSound(2, 3, 1, false, false, 300, new byte[300]);
        s.defineBitsJpeg2(3, jpeg.toByteArray());
        // Four ARGB pixels, read row by row into the 2 x 2 bitmap: red and green on the top row,
        // blue and white below, so (0,0) is red and (0,1) is blue.
        byte[] argb = {-1, -1, 0, 0, -1, 0, -1, 0, -1, 0, 0, -1, -1, -1, -1, -1};
        s.defineBitsLossless(4, 5, 2, 2, 0, SwfJobTest.zlib(argb));
        Handle h = s.defineShape2(5, new FrameSizeReader(0, 0, 2000, 1000));
        h.selectFillStyle1(h.defineFillStyle(new Item2(255, 0, 0)));
        rect(h, 2000, 1000);
        h = s.defineShape2(6, new FrameSizeReader(0, 0, 2000, 1000));
        // The SWF gradient square spans 32768 twips; scaling it by 2000/32768 and centring it at
        // (1000, 500) stretches red to blue across the 2000-twip shape width.
        double k = 2000 / 32768.0;
        h.selectFillStyle1(h.defineGradient(new Style(k, k, 0, 0, 1000, 500), new int[] {0, 255},
                new Item2[] {new Item2(255, 0, 0), new Item2(0, 0, 255)}, false));
        rect(h, 2000, 1000);
        h = s.defineShape2(7, new FrameSizeReader(0, 0, 1000, 1000));
        // Scale 500 makes each bitmap pixel 500 twips, or 25 screen pixels, so the 2 x 2 bitmap
        // covers the 50 x 50 square: (10,10) is red, (40,10) green and (40,40) white.
        h.selectFillStyle1(h.defineBitmapFill(4, new Style(500, 500, 0, 0, 0, 0), false));
        rect(h, 1000, 1000);
        s.showFrame();
        s.finish();
        return b.toByteArray();
    }

    @BeforeClass
    public static void openTheFile() throws Exception {
        FilesJobTest.write("items.swf", movie());
        Emu.start();
        Emu.waitFor("MainMenu2");
        // Takes the main menu's first entry, opens the c/ folder list that holds items.swf, and
        // opens the file through the first SWF menu entry.
        Emu.select(0);
        FilesJobTest.list(null);
        FilesJobTest.open("c/");
        SwfJobTest.swf("items.swf", 0);
        Emu.waitFor("ExportListScreen");
    }

    /** Opens entry item of category cat of the list screen and waits for the view to load it. */
    static Displayable open(int cat, int item, String view, String flag) throws Exception {
        // Entry 0 of the list screen is the information form, so categories 1, 2 and 3 pick
        // sounds, bitmaps and shapes.
        Emu.waitFor("ExportListScreen");
        Emu.select(cat);
        Emu.waitFor("List");
        Emu.select(item);
        return loaded(Emu.waitFor(view), flag);
    }

    static Displayable loaded(Displayable d, String flag) throws Exception {
        long end = System.currentTimeMillis() + Emu.timeout;
        // Polls while the flag stays true, up to Emu.timeout; the loop ends either way, so a view
        // that never loads fails on the caller's asserts.
        while (((Boolean) Emu.get(d, flag)).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        return d;
    }

    static void back() throws Exception {
        // Leaves the view for the category list and then goes on to the list screen, which the
        // next open waits for.
        Emu.command(FilesJobTest.t(38));
        Emu.waitFor("List");
        Emu.command(FilesJobTest.t(10));
    }

    static File saved(String name) throws Exception {
        File f = new File(Emu.root(), "items/" + name);
        long end = System.currentTimeMillis() + Emu.timeout;
        // A zero length also covers a file not yet created; the later sleep gives the writer time
        // to finish after the first bytes appear.
        while (f.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        return f;
    }

    static int pixel(Displayable d, int x, int y) throws Exception {
        int[] p = new int[1];
        ((Image) Emu.get(d, "image")).getRGB(p, 0, 1, x, y, 1, 1);
        // Masks off alpha so results compare with plain 0xRRGGBB values.
        return p[0] & 0xffffff;
    }

    @Test
    public void soundPlaysAndSixMovesToTheNext() throws Exception {
        Displayable d = open(1, 0, "PageMenu", "needsRedraw");
        assertEquals("Sounds 1", d.getTitle());
        assertNotNull(Emu.get(d, "player"));
        // Key 6 moves to the next item; the sleep gives the key time to reach the view before
        // loaded polls the flag.
        Emu.key('6');
        Thread.sleep(200);
        loaded(d, "needsRedraw");
        assertEquals("Sounds 2", d.getTitle());
        assertNotNull(Emu.get(d, "player"));
        back();
    }

    @Test
    public void bitmapShowsAndSavesAsBmp() throws Exception {
        Displayable d = open(2, 0, "GroupMenu", "loading");
        // Item 0 of the bitmaps is the 8 x 4 JPEG with id 3.
        assertEquals(8, ((Image) Emu.get(d, "image")).getWidth());
        Emu.key('6');
        Thread.sleep(200);
        loaded(d, "loading");
        assertEquals("Bitmaps 4", d.getTitle());
        assertEquals(0xff0000, pixel(d, 0, 0));
        assertEquals(0x0000ff, pixel(d, 0, 1));
        Emu.paint();
        // Saving the lossless bitmap writes items/Bitmaps/bitmaps4.bmp under Emu.root.
        Emu.command(FilesJobTest.t(54));
        File f = saved("Bitmaps/bitmaps4.bmp");
        // The file holds more than a BMP's 54 header bytes, and its signature starts with 'B'.
        assertTrue(f.length() > 54);
        assertEquals('B', SwfJobTest.read("items/Bitmaps/bitmaps4.bmp")[0]);
        Emu.waitFor("GroupMenu");
        back();
    }

    @Test
    public void shapesAreDrawnAndSavedAsSwf() throws Exception {
        Displayable d = open(3, 0, "ImageMenu", "loading");
        assertEquals("Shapes 5", d.getTitle());
        // 2000 twips at 20 per pixel give an image 100 pixels wide.
        assertEquals(100, ((Image) Emu.get(d, "image")).getWidth());
        assertEquals(0xff0000, pixel(d, 50, 25));
        Emu.key('6');
        Thread.sleep(200);
        loaded(d, "loading");
        // The left edge is nearly pure red and the right edge nearly pure blue, so the gradient
        // runs across the width.
        assertTrue(pixel(d, 1, 25) >> 16 > 240 && (pixel(d, 98, 25) & 255) > 240);
        Emu.key('6');
        Thread.sleep(200);
        loaded(d, "loading");
        assertEquals("Shapes 7", d.getTitle());
        assertEquals(0xff0000, pixel(d, 10, 10));
        assertEquals(0x00ff00, pixel(d, 40, 10));
        assertEquals(0xffffff, pixel(d, 40, 40));
        Emu.paint();
        Emu.command(FilesJobTest.t(53));
        File f = saved("Shapes/shapes7.swf");
        final Vector types = SwfJobTest.types(SwfJobTest.read("items/Shapes/shapes7.swf"));
        // Tag 20 (DefineBitsLossless) must come before tag 22 (DefineShape2), so the bitmap the
        // shape fills from is defined first.
        assertTrue(types.toString(), types.indexOf(new Integer(20)) >= 0 && types.indexOf(new Integer(20)) < types.indexOf(new Integer(22)));
        Emu.waitFor("ImageMenu");
        back();
    }
}
