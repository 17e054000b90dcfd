/*
 * Drives the running program through the emulator to test viewing and converting images. A
 * one-time setup writes generated PNG, BMP and JPEG files plus one unreadable file into pics/, and
 * three same-size single-colour PNGs into anim/. It then starts the program and browses into
 * c/pics/. Each test opens a file from the current list, runs a command and checks either the
 * viewer's fields or the written file. SWF output is parsed back into a Vector whose first element
 * is the header, and small helpers pull tag bodies, little-endian words and inflated bitmap bytes
 * out of it.
 */
package app.image;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The image jobs from the program's start on images in c/pics/ and c/anim/: view, to SWF (lossless, JPEG), animation, BMP. */
public class ImageJobsTest {

    /**
     * When color is 0 this builds a gradient instead of a flat fill: red rises with x, green with
     * y, and blue is (x + y) mod 256. For example, at x 150 of width 300, red is 150 * 255 / 300 =
     * 127. Shifts bind looser than arithmetic, so each channel is computed before it is shifted
     * into place. Tests rebuild the same image to compare pixels at known positions.
     */
    static BufferedImage picture(int w, int h, int color) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                b.setRGB(x, y, color != 0 ? color : x * 255 / w << 16 | y * 255 / h << 8 | (x + y) % 256);
            }
        }
        return b;
    }

    /**
     * Encodes through ImageIO into memory, then hands the bytes to FilesJobTest.write under name.
     */
    static void save(BufferedImage b, String format, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(b, format, out);
        FilesJobTest.write(name, out.toByteArray());
    }

    @BeforeClass
    public static void startInPics() throws Exception {
        save(picture(300, 260, 0), "png", "pics/a.png");
        save(picture(140, 128, 0), "bmp", "pics/b.bmp");
        // Three bytes that no image decoder accepts, so the viewer must show no image for this
        // entry.
        FilesJobTest.write("pics/bad.png", new byte[] {1, 2, 3});
        save(picture(150, 130, 0), "jpg", "pics/c.jpg");
        // Pure red, green and blue frames, whose sum 0xFFFFFF is what the animation test checks.
        int[] colors = {0xFF0000, 0x00FF00, 0x0000FF};
        for (int i = 0; i < 3; i++) {
            save(picture(128, 128, colors[i]), "png", "anim/f" + i + ".png");
        }
        Emu.start();
        Emu.waitFor("MainMenu2");
        Emu.select(0);
        FilesJobTest.list(null);
        FilesJobTest.open("c/");
        FilesJobTest.open("pics/");
    }

    /** Opens name from the current list and waits until the viewer has loaded it. */
    static Displayable view(String name) throws Exception {
        // Looks the name up in the list shown now, so the caller must already be in the right
        // folder.
        List l = (List) Emu.current();
        Emu.select(FilesJobTest.indexOf(l, name));
        return loaded(Emu.waitFor("ImageViewer"), name);
    }

    /**
     * Polls every 50 ms for up to Emu.timeout while the viewer is still loading or its title is
     * not yet name. An empty name skips the title check, so only the loading flag counts; this is
     * used after paging to a file whose name is not known. On timeout it still returns v, and the
     * caller's asserts then fail.
     */
    static Displayable loaded(Displayable v, String name) throws Exception {
        long end = System.currentTimeMillis() + Emu.timeout;
        while (System.currentTimeMillis() < end
                && (((Boolean) Emu.get(v, "loading")).booleanValue() || !name.equals(Emu.get(v, "title")) && name.length() > 0)) {
            Thread.sleep(50);
        }
        return v;
    }

    static boolean hasCommand(String label) throws Exception {
        // Compares labels exactly, so a label in the other language is not found.
        Vector v = Emu.commands();
        for (int i = 0; i < v.size(); i++) {
            if (((javax.microedition.lcdui.Command) v.elementAt(i)).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** Picks the image format (0 lossless, 1 JPEG) and transparency in the form, presses OK and waits for the list. */
    static void export(int format, boolean compress, boolean transparency) throws Exception {
        // Walks every item of the options form and sets only those whose labels match the
        // program's texts 59, 56 and 44.
        Form f = (Form) Emu.waitFor("ExportOptionsForm");
        for (int i = 0; i < f.size(); i++) {
            // Touches the first entry only when its state differs from transparency, then reports
            // the change to the form's listener as a user edit would.
            if (FilesJobTest.t(59).equals(f.get(i).getLabel()) && ((ChoiceGroup) f.get(i)).isSelected(0) != transparency) {
                ((ChoiceGroup) f.get(i)).setSelectedIndex(0, transparency);
                ((ItemStateListener) f).itemStateChanged(f.get(i));
            }
            // An item labelled with text 56 gets entry format selected; an item labelled with text
            // 44 gets its first entry set to compress. Each change is reported to the listener.
            if (FilesJobTest.t(56).equals(f.get(i).getLabel()) || FilesJobTest.t(44).equals(f.get(i).getLabel())) {
                ((ChoiceGroup) f.get(i)).setSelectedIndex(f.get(i).getLabel().equals(FilesJobTest.t(44)) ? 0 : format,
                        f.get(i).getLabel().equals(FilesJobTest.t(56)) || compress);
                ((ItemStateListener) f).itemStateChanged(f.get(i));
            }
        }
        // Presses the command with text 4 and then waits for the file list to return.
        Emu.command(FilesJobTest.t(4));
        FilesJobTest.list(null);
    }

    /** Tags of a SWF file read back by SwfReader: Object[] {type, body}; [0] holds the header. */
    static Vector tags(String name) throws Exception {
        final Vector tags = new Vector();
        new SwfReader(new DataSink() {
            public void writeHeader(int version, long length, int w, int h, int rate, int frames) {
                // Inserting at 0 keeps the header first, so body() and callers can index tags from
                // 1.
                tags.insertElementAt(new int[] {version, w, h, rate, frames}, 0);
            }

            public void write(int type, boolean longTag, byte[] body) {
                tags.addElement(new Object[] {new Integer(type), body});
            }
        }, new FileInputStream(new File(Emu.root(), name))).parse();
        return tags;
    }

    /**
     * Counts matches of type from 0 and returns the n-th body, or null when fewer exist. Because
     * of the &&, n is decremented only when the type matches; for example, n 2 returns the third
     * tag of that type.
     */
    static byte[] body(Vector tags, int type, int n) {
        for (int i = 1; i < tags.size(); i++) {
            Object[] t = (Object[]) tags.elementAt(i);
            if (((Integer) t[0]).intValue() == type && n-- == 0) {
                return (byte[]) t[1];
            }
        }
        return null;
    }

    static int u16(byte[] b, int at) {
        // Little-endian unsigned 16-bit value; for example, bytes 0x2C, 0x01 give 300.
        return b[at] & 255 | (b[at + 1] & 255) << 8;
    }

    /**
     * Zlib-inflates b from offset from into a 1 MiB buffer and returns only the bytes produced;
     * output beyond 1 MiB is not returned.
     */
    static byte[] inflate(byte[] b, int from) throws Exception {
        Inflater inf = new Inflater();
        inf.setInput(b, from, b.length - from);
        byte[] out = new byte[1 << 20];
        return java.util.Arrays.copyOf(out, inf.inflate(out));
    }

    static void key(int code) throws Exception {
        // The 100 ms pause gives the screen time to react before the next read.
        Emu.key(code);
        Thread.sleep(100);
    }

    @Test
    public void viewGoesThroughTheFolderAndZoomsOnlyLargeImages() throws Exception {
        // The first press of 5 must zoom a.png and the second must unzoom it, before the walk
        // through the folder starts.
        Displayable v = view("a.png");
        key('5');
        assertTrue(((Boolean) Emu.get(v, "zoomed")).booleanValue());
        key('5');
        java.util.Hashtable shown = new java.util.Hashtable();
        // Pages with 6 through the four files in pics/, recording each file's size and whether the
        // commands with texts 53 and 54 are offered.
        for (int i = 0; i < 4; i++) {
            String name = (String) Emu.get(v, "title");
            Image image = (Image) Emu.get(v, "image");
            shown.put(name, image == null ? "-" : image.getWidth() + "x" + image.getHeight()
                    + (hasCommand(FilesJobTest.t(53)) ? " swf" : "") + (hasCommand(FilesJobTest.t(54)) ? " bmp" : ""));
            key('5'); // zooms only an image larger than the screen
            assertEquals(name.equals("a.png"), ((Boolean) Emu.get(v, "zoomed")).booleanValue());
            key('5');
            // Paging uses Emu.key and an empty name, because the next file's name is not known
            // here.
            Emu.key('6');
            Thread.sleep(100);
            loaded(v, "");
        }
        // Each entry reads "width x height", followed by " swf" if text 53's command was offered
        // and " bmp" if text 54's was.
        assertEquals("300x260 swf bmp", shown.get("a.png"));
        assertEquals("140x128 swf", shown.get("b.bmp")); // a BMP is not saved as BMP again
        assertEquals("-", shown.get("bad.png"));
        assertEquals("150x130 swf bmp", shown.get("c.jpg"));
        // Four steps of 6 over four files wrap back to the first.
        assertEquals("a.png", Emu.get(v, "title"));
        Emu.key('4');
        Thread.sleep(100);
        loaded(v, "");
        assertFalse("a.png".equals(Emu.get(v, "title")));
        Emu.command(FilesJobTest.t(38));
        FilesJobTest.list(v);
    }

    @Test
    public void convertLosslessWithTransparency() throws Exception {
        view("a.png");
        Emu.command(FilesJobTest.t(53));
        export(0, true, true);
        Vector tags = tags("pics/a.swf");
        int[] header = (int[]) tags.elementAt(0);
        // Width and height are in twips, 20 per pixel, so 300 px becomes 6000.
        assertEquals(6, header[0]); // CWS needs version 6
        assertEquals(300 * 20, header[1]);
        assertEquals(260 * 20, header[2]);
        // In tag type 20 (DefineBitsLossless), byte 2 is the bitmap format, where 5 means 32 bits
        // per pixel. Width and height follow at offsets 3 and 5, and the zlib data starts at 7.
        byte[] bits = body(tags, 20, 0);
        assertEquals(5, bits[2]);
        assertEquals(300, u16(bits, 3));
        assertEquals(260, u16(bits, 5));
        byte[] d = inflate(bits, 7);
        BufferedImage src = picture(300, 260, 0);
        // Checks every 97th pixel. Pixel i sits at (i % 300, i / 300) and takes 4 bytes; the first
        // byte is skipped and the next three are RGB. For example, i 97 is x 97, y 0, read from
        // bytes 389 to 391.
        for (int i = 0; i < 300 * 260; i += 97) {
            int c = (d[i * 4 + 1] & 255) << 16 | (d[i * 4 + 2] & 255) << 8 | d[i * 4 + 3] & 255;
            assertEquals(src.getRGB(i % 300, i / 300) & 0xFFFFFF, c);
        }
        // Tags 22 and 26 are DefineShape2 and PlaceObject2, which show the bitmap on the stage.
        assertNotNull(body(tags, 22, 0));
        assertNotNull(body(tags, 26, 0));
        // transparency: the text field's first flag byte (after id and RECT) has HasTextColor and HasFont, then font 3
        byte[] field = body(tags, 37, 0);
        // After the 2-byte id comes the RECT: a 5-bit size n, four n-bit fields, then padding to a
        // whole byte. That is (5 + 4n + 7) / 8 bytes; for example, n 15 gives 65 bits, so 9 bytes,
        // and at is 11.
        int at = 2 + (5 + 4 * ((field[2] & 255) >> 3) + 7) / 8;
        assertEquals(0x05, field[at] & 0x05);
        assertEquals(3, u16(field, at + 2));
    }

    @Test
    public void viewShowsAJpegPastALongCommentInItsColours() throws Exception {
        // a comment segment that ends past the decoder's 51200-byte buffer, then a red picture
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture(64, 48, 0xE01010), "jpg", out);
        // The file gets 51203 extra bytes: 4 for the COM marker and its length, plus 51199 bytes
        // of zero payload, since the length 51201 counts its own two bytes.
        byte[] j = out.toByteArray(), f = new byte[j.length + 51203];
        System.arraycopy(j, 0, f, 0, 2);
        System.arraycopy(new byte[] {-1, -2, (byte) 0xC8, 1}, 0, f, 2, 4); // COM, length 51201
        // The rest of the JPEG after its SOI lands at 2 + 2 + 51201 = 51205, right after the
        // comment segment ends.
        System.arraycopy(j, 2, f, 51205, j.length - 2);
        FilesJobTest.write("long/d.jpg", f);
        // Leaves pics/ through the "..." entry to reach long/.
        FilesJobTest.open("...");
        FilesJobTest.open("long/");
        Displayable v = view("d.jpg");
        int[] p = new int[1];
        ((Image) Emu.get(v, "image")).getRGB(p, 0, 1, 30, 20, 1, 1);
        // Compares the blue, green and red channels in turn, each within 6 of the written colour
        // to allow for JPEG loss.
        for (int s = 0; s < 24; s += 8) {
            assertEquals(0xE01010 >> s & 255, p[0] >> s & 255, 6);
        }
        Emu.command(FilesJobTest.t(38));
        FilesJobTest.list(v);
        // Returns to pics/ so the other tests find their files in the current list.
        FilesJobTest.open("...");
        FilesJobTest.open("pics/");
    }

    @Test
    public void convertJpeg() throws Exception {
        view("c.jpg");
        Emu.command(FilesJobTest.t(53));
        // Chooses JPEG with no compression and no transparency.
        export(1, false, false);
        Vector tags = tags("pics/c.swf");
        assertEquals(4, ((int[]) tags.elementAt(0))[0]); // uncompressed: FWS, version 4
        // An uncompressed SWF starts with 'F' (FWS), whereas a compressed one starts with 'C'.
        assertEquals('F', new FileInputStream(new File(Emu.root(), "pics/c.swf")).read());
        // In tag 21 (DefineBitsJPEG2), the 2-byte character id is skipped and the rest must decode
        // as the 150 x 130 JPEG.
        byte[] jpeg = body(tags, 21, 0);
        BufferedImage b = ImageIO.read(new ByteArrayInputStream(jpeg, 2, jpeg.length - 2));
        assertEquals(150, b.getWidth());
        assertEquals(130, b.getHeight());
        // Header entry 4 is the frame count: one still image means one frame.
        assertEquals(1, ((int[]) tags.elementAt(0))[4]);
    }

    @Test
    public void folderOfSameSizeImagesConvertsToAnAnimation() throws Exception {
        FilesJobTest.open("...");
        // Opening any one frame in anim/ makes the export cover all the same-size images in that
        // folder.
        FilesJobTest.open("anim/");
        view("f0.png");
        Emu.command(FilesJobTest.t(53));
        export(0, true, false);
        Vector tags = tags("anim/f0.swf");
        assertEquals(3, ((int[]) tags.elementAt(0))[4]);
        // A fourth ShowFrame must not exist.
        assertNull(body(tags, 1, 3));
        int colors = 0;
        for (int i = 0; i < 3; i++) {
            byte[] bits = body(tags, 20, i);
            // Format 3 is 8-bit colour-mapped. Byte 7 holds the colour table size, and the zlib
            // data starts at 8; its first three bytes are the first palette entry's RGB, which is
            // the colour of a single-colour frame.
            assertEquals(3, bits[2]);
            byte[] d = inflate(bits, 8);
            colors += (d[0] & 255) << 16 | (d[1] & 255) << 8 | d[2] & 255; // the frames' colours, in the list's order
            assertNotNull(body(tags, 1, i));
        }
        // Only one red, one green and one blue frame can add up to 0xFFFFFF. Two reds and a green,
        // for example, give 0x1FEFF00.
        assertEquals(0xFFFFFF, colors);
        FilesJobTest.open("...");
        FilesJobTest.open("pics/");
    }

    @Test
    public void saveAsBmp() throws Exception {
        Displayable v = view("c.jpg");
        Emu.command(FilesJobTest.t(54));
        // After saving, the viewer screen comes back.
        Thread.sleep(200);
        Emu.waitFor("ImageViewer");
        BufferedImage b = ImageIO.read(new File(Emu.root(), "pics/c.bmp"));
        Image shown = (Image) Emu.get(v, "image");
        int[] p = new int[150 * 130];
        // Reads the whole displayed image and compares the RGB of every 31st pixel with the
        // written BMP.
        shown.getRGB(p, 0, 150, 0, 0, 150, 130);
        for (int i = 0; i < p.length; i += 31) {
            assertEquals(p[i] & 0xFFFFFF, b.getRGB(i % 150, i / 150) & 0xFFFFFF);
        }
        // Deletes the BMP so pics/ holds only the images the setup wrote.
        new File(Emu.root(), "pics/c.bmp").delete();
        Emu.command(FilesJobTest.t(38));
        FilesJobTest.list(v);
    }
}
