/*
 * Builds a test SWF from raw tags through SwfWriter, holding sounds, JPEG and lossless bitmaps
 * (one with broken data) and shapes. It saves that file, a truncated copy and a non-SWF file, then
 * drives the running program through Emu to open them. start prepares the shared JPEG, JPEG-table,
 * MP3 and PCM bytes before movie uses them, and opens the c/ folder list once for the class. Each
 * test starts and ends on that list and opens a file through swf with a menu entry: 0 for the list
 * screen, 1 for writing a copy. types and read check the results: the tag types parsed from a
 * file, and a file's bytes under Emu.root.
 */
package app.image;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Opening an SWF file from the program's start: its list and information, the exports, re-writing, broken files. */
public class SwfJobTest {

    /**
     * Filled once by start and used both to build the file and to compare the exported files.
     */
    static byte[] jpeg, tables, jpegData, mp3, pcm;

    /**
     * Compresses into a zlib stream in a buffer 64 bytes larger than the input, then trims it to
     * the length that deflate returns.
     */
    static byte[] zlib(byte[] b) {
        Deflater d = new Deflater();
        d.setInput(b);
        d.finish();
        byte[] out = new byte[b.length + 64];
        return java.util.Arrays.copyOf(out, d.deflate(out));
    }

    static byte[] cat(byte[]... parts) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            b.write(parts[i]);
        }
        return b.toByteArray();
    }

    /**
     * Gives the low n bytes of v, least significant first; le(1152, 4) is 0x80, 0x04, 0, 0.
     */
    static byte[] le(int v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (v >> 8 * i);
        }
        return b;
    }

    /** A DefineShape body: a w x h twips rectangle filled with one solid colour (RGBA for DefineShape3). */
    static byte[] shape(int type, int id, int w, int h) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutput o = new DataOutput(b);
        o.writeUI16(id);
        new FrameSizeReader(0, 0, w, h).writeTo(o);
        // One fill style (count 1) of solid type 0 with colour 200,10,20; DefineShape3 adds an
        // alpha byte after the colour.
        o.write(new byte[] {1, 0, (byte) 200, 10, 20});
        if (type == 32) {
            o.write(255);
        }
        // No line styles, then one fill-index bit and no line-index bits for the shape records.
        o.write(new byte[] {0, 0x10});
        o.writeUBits(6, 0x05); // style change: fill style 1, move to
        // A move-to (0, 0) with 15-bit coordinates, then fill style 1 selected by its single bit.
        o.writeUBits(5, 15);
        o.writeSBits(15, 0);
        o.writeSBits(15, 0);
        o.writeUBits(1, 1);
        int[][] edges = {{w, 0}, {0, h}, {-w, 0}, {0, -h}};
        for (int i = 0; i < 4; i++) {
            // Each edge writes the edge and straight flags, 14 + 2 = 16 coordinate bits, the
            // general-line flag, then dx and dy; the four edges return to the start.
            o.writeUBits(2, 3);
            o.writeUBits(4, 14);
            o.writeUBits(1, 1);
            o.writeSBits(16, edges[i][0]);
            o.writeSBits(16, edges[i][1]);
        }
        // Six zero bits end the shape records, and flushBits pads out the last byte.
        o.writeUBits(6, 0);
        o.flushBits();
        return b.toByteArray();
    }

    static byte[] movie() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        SwfWriter w = new SwfWriter(b);
        // Version 6, a 400 x 300 pixel stage in twips and frame rate 12, which the information
        // form shows.
        w.writeHeader(6, -1, 400 * 20, 300 * 20, 12, -1);
        // Background colour 10,20,30, also shown in the information form.
        w.write(9, false, new byte[] {10, 20, 30});
        // Sound 1 has sample count 1152; mp3 begins with its own two-byte seek count, which export
        // drops.
        w.write(14, false, cat(le(1, 2), new byte[] {0x2a}, le(1152, 4), mp3)); // MP3 22 kHz 16-bit mono
        // pcm.length / 2 = 100 samples, since each 16-bit mono sample takes two bytes.
        w.write(14, false, cat(le(2, 2), new byte[] {0x36}, le(pcm.length / 2, 4), pcm)); // PCM 11 kHz 16-bit mono
        w.write(8, false, tables);
        // Bitmap 3 relies on the JPEGTables tag written before it, and export joins the two.
        w.write(6, false, cat(le(3, 2), jpegData));
        // Bitmap 4 starts with a stray EOI SOI pair before the full JPEG, and export removes the
        // pair.
        w.write(21, false, cat(le(4, 2), new byte[] {(byte) 0xff, (byte) 0xd9, (byte) 0xff, (byte) 0xd8}, jpeg));
        byte[] argb = {(byte) 255, 1, 2, 3, (byte) 255, 4, 5, 6, (byte) 255, 7, 8, 9, (byte) 255, 10, 11, 12};
        // Bitmap 5 is format 5, 2 x 2 ARGB, written as a long tag; its third pixel, at (0,1), is
        // 7,8,9.
        w.write(20, true, cat(le(5, 2), new byte[] {5}, le(2, 2), le(2, 2), zlib(argb)));
        // Bitmap 6 is colour-mapped format 3, 3 x 2, with table size byte 1 for two RGBA entries
        // (black and white), then rows padded to 4 bytes, so row 0 is black, white, black.
        w.write(36, false, cat(le(6, 2), new byte[] {3}, le(3, 2), le(2, 2), new byte[] {1}, zlib(cat(
                new byte[] {0, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255}, new byte[] {0, 1, 0, 0, 1, 0, 1, 0}))));
        // Bitmap 9 has zlib header bytes followed by data that cannot inflate, so its failure must
        // stay confined to that one item.
        w.write(20, false, cat(le(9, 2), new byte[] {5}, le(2, 2), le(2, 2), new byte[] {0x78, 1, 2, 3})); // broken zlib data
        w.write(2, false, shape(2, 7, 2000, 1000));
        w.write(32, false, shape(32, 8, 400, 400));
        // ShowFrame and then End, both with empty bodies.
        w.write(1, false, null);
        w.write(0, false, null);
        return b.toByteArray();
    }

    /**
     * Parses a whole SWF and keeps only each tag's type, in file order, ignoring the header.
     */
    static Vector types(byte[] swf) throws Exception {
        final Vector t = new Vector();
        new SwfReader(new DataSink() {
            public void writeHeader(int v, long l, int w, int h, int r, int c) {
            }

            public void write(int type, boolean longTag, byte[] b) {
                t.addElement(new Integer(type));
            }
        }, new ByteArrayInputStream(swf)).parse();
        return t;
    }

    static byte[] read(String name) throws Exception {
        File f = new File(Emu.root(), name);
        assertTrue(name, f.exists());
        byte[] b = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        // Reads the whole file with a single read into a buffer of the file's length.
        in.read(b);
        in.close();
        return b;
    }

    /** Opens name in the c/ list through the SWF menu entry index. */
    static void swf(String name, int entry) throws Exception {
        // Picks name in the current list by its index.
        Emu.select(FilesJobTest.indexOf((List) Emu.current(), name));
        Emu.waitFor("SwfPlayer");
        Emu.select(entry);
    }

    @BeforeClass
    public static void start() throws Exception {
        // An 8 x 8 JPEG with one red pixel, split below into the two halves that a DefineBits tag
        // with JPEGTables needs.
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        img.setRGB(2, 2, 0xff0000);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        jpeg = b.toByteArray();
        // JPEGTables = SOI + the quantization and Huffman tables + EOI; DefineBits = SOI + the rest
        ByteArrayOutputStream t = new ByteArrayOutputStream(), d = new ByteArrayOutputStream();
        t.write(jpeg, 0, 2);
        d.write(jpeg, 0, 2);
        // Walks the marker segments after SOI. Each segment has a marker FF xx and a big-endian
        // length that counts its own two bytes, so n adds 2 for the marker. Quantization (DB) and
        // Huffman (C4) segments go to the tables, and every other segment goes to d, until
        // start-of-scan (DA).
        int p = 2;
        while ((jpeg[p + 1] & 255) != 0xda) {
            int n = 2 + ((jpeg[p + 2] & 255) << 8 | jpeg[p + 3] & 255);
            ((jpeg[p + 1] & 255) == 0xdb || (jpeg[p + 1] & 255) == 0xc4 ? t : d).write(jpeg, p, n);
            p += n;
        }
        t.write(new byte[] {(byte) 0xff, (byte) 0xd9});
        // Start-of-scan, the image data and EOI all go to the data half.
        d.write(jpeg, p, jpeg.length - p);
        tables = t.toByteArray();
        jpegData = d.toByteArray();
        // A two-byte seek count of 0, four header bytes and 413 zero bytes.
        mp3 = cat(le(0, 2), new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64}, new byte[413]);
        pcm = new byte[200];
        for (int i = 0; i < pcm.length; i++) {
            // Varying bytes, so a shifted or reordered copy in the WAV export shows up.
            pcm[i] = (byte) (i * 7);
        }
        byte[] swf = movie();
        FilesJobTest.write("movie.swf", swf);
        // The first 60 bytes of the movie, cut in the middle of the file.
        FilesJobTest.write("cut.swf", java.util.Arrays.copyOf(swf, 60));
        FilesJobTest.write("not.swf", "hello world".getBytes());
        Emu.start();
        Emu.waitFor("MainMenu2");
        Emu.select(0);
        FilesJobTest.list(null);
        FilesJobTest.open("c/");
    }

    @Test
    public void listShowsCountsIdsAndInformation() throws Exception {
        swf("movie.swf", 0);
        List l = (List) Emu.waitFor("ExportListScreen");
        assertEquals("movie", l.getTitle());
        // The information entry plus sounds, bitmaps and shapes; the broken bitmap 9 still counts
        // among the five bitmaps.
        assertEquals(4, l.size());
        assertEquals("Sounds (2)", l.getString(1));
        assertEquals("Bitmaps (5)", l.getString(2));
        assertEquals("Shapes (2)", l.getString(3));
        Emu.select(2);
        List bitmaps = (List) Emu.waitFor("List");
        assertEquals("Bitmaps 3", bitmaps.getString(0));
        // Bitmap entries follow the file order of ids 3, 4, 5, 6 and 9, so entry 3 is id 6.
        assertEquals("Bitmaps 6", bitmaps.getString(3));
        Emu.command(FilesJobTest.t(10));
        Emu.waitFor("ExportListScreen");
        Emu.select(0);
        Form info = (Form) Emu.waitFor("Form");
        String text = ((StringItem) info.get(0)).getText();
        assertTrue(text, text.indexOf(" 6\n") > 0 && text.indexOf(" 400x300\n") > 0 && text.indexOf(" 10,20,30") > 0);
        // The information shows the file's size in bytes between spaces.
        assertTrue(text, text.indexOf(" " + read("movie.swf").length + " ") > 0);
        Emu.command(FilesJobTest.t(10));
        Emu.waitFor("ExportListScreen");
        Emu.command(FilesJobTest.t(38));
        FilesJobTest.list(null);
    }

    @Test
    public void exportAllWritesEveryItemAndCounts() throws Exception {
        swf("movie.swf", 0);
        Emu.waitFor("ExportListScreen");
        Emu.command(FilesJobTest.t(68));
        Displayable progress = Emu.waitFor("MessageCanvas");
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the progress screen's finished flag.
        while (!((Boolean) Emu.get(progress, "finished")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // nine items, eight saved: the broken bitmap shows the error, leaves no file, and the rest go on
        assertEquals(9, ((Integer) Emu.get(progress, "completed")).intValue());
        assertEquals(8, ((Integer) Emu.get(progress, "saved")).intValue());
        assertFalse(new File(Emu.root(), "movie/Bitmaps/bitmaps9.bmp").exists());
        // sounds: MP3 without its seek count; PCM in a WAV file with its header
        assertArrayEquals(java.util.Arrays.copyOfRange(mp3, 2, mp3.length), read("movie/Sounds/sounds1.mp3"));
        byte[] wav = read("movie/Sounds/sounds2.wav");
        assertEquals("RIFF", new String(wav, 0, 4));
        // The sample rate sits at byte 24 of the standard 44-byte WAV header, and the 11 kHz code
        // comes out as 11025.
        assertEquals(11025, (wav[24] & 255) | (wav[25] & 255) << 8);
        // The samples follow the 44-byte header unchanged.
        assertArrayEquals(pcm, java.util.Arrays.copyOfRange(wav, 44, wav.length));
        // bitmaps: JPEG data as a file (tables joined; stray EOI SOI dropped), lossless as BMP
        byte[] joined = cat(java.util.Arrays.copyOf(tables, tables.length - 2), java.util.Arrays.copyOfRange(jpegData, 2, jpegData.length));
        assertArrayEquals(joined, read("movie/Bitmaps/bitmaps3.jpg"));
        assertEquals(8, ImageIO.read(new File(Emu.root(), "movie/Bitmaps/bitmaps3.jpg")).getWidth());
        assertArrayEquals(jpeg, read("movie/Bitmaps/bitmaps4.jpg"));
        BufferedImage bmp = ImageIO.read(new File(Emu.root(), "movie/Bitmaps/bitmaps5.bmp"));
        assertEquals(0x070809, bmp.getRGB(0, 1) & 0xffffff);
        bmp = ImageIO.read(new File(Emu.root(), "movie/Bitmaps/bitmaps6.bmp"));
        assertEquals(3, bmp.getWidth());
        assertTrue((bmp.getRGB(1, 0) & 255) > 0xc0 && (bmp.getRGB(0, 0) & 255) < 0x40); // 8-bit BMP: white and black
        // shapes: one-frame SWF files holding the shape
        Vector t = types(read("movie/Shapes/shapes7.swf"));
        // Tag 2 is the shape, 26 its placement and 1 the frame.
        assertTrue(t.toString(), t.contains(new Integer(2)) && t.contains(new Integer(26)) && t.contains(new Integer(1)));
        assertTrue(types(read("movie/Shapes/shapes8.swf")).contains(new Integer(32)));
        Emu.command(FilesJobTest.t(4));
        Emu.waitFor("ExportListScreen");
        Emu.command(FilesJobTest.t(38));
        FilesJobTest.list(null);
    }

    @Test
    public void rewriteKeepsTheTagsCompressedAsSet() throws Exception {
        swf("movie.swf", 1);
        FilesJobTest.list(null);
        // Entry 1 writes a copy named with an underscore; its CWS signature marks a compressed
        // SWF.
        byte[] out = read("movie_.swf");
        assertEquals("CWS", new String(out, 0, 3));
        assertEquals(types(read("movie.swf")), types(out));
        // the compressed copy opens too
        swf("movie_.swf", 0);
        List l = (List) Emu.waitFor("ExportListScreen");
        assertEquals("Shapes (2)", l.getString(3));
        Emu.command(FilesJobTest.t(38));
        FilesJobTest.list(null);
        // with the compress setting off the copy is FWS
        java.lang.reflect.Field compress = Emu.cls("AppMain").getDeclaredField("compress");
        compress.setAccessible(true);
        compress.setBoolean(null, false);
        swf("movie.swf", 1);
        FilesJobTest.list(null);
        // Restored before the asserts, so a failing assert cannot leave the setting off for later
        // tests.
        compress.setBoolean(null, true);
        assertEquals("FWS", new String(read("movie_.swf"), 0, 3));
        assertEquals(types(read("movie.swf")), types(read("movie_.swf")));
    }

    @Test
    public void brokenFilesShowTheErrorAndLeaveTheBrowser() throws Exception {
        String[] names = {"cut.swf", "not.swf"};
        for (int i = 0; i < names.length; i++) {
            // Each broken file shows a message; command 0 closes it, and the c/ list must be on
            // screen again.
            swf(names[i], 0);
            Displayable error = FilesJobTest.message();
            Emu.command(0);
            assertEquals("c/", FilesJobTest.list(error).getTitle());
        }
    }
}
