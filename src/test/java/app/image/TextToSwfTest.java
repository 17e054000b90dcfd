/*
 * Tests that turn text into an SWF movie with PageRenderer, read it back through SwfReader and
 * check its tags, and also check how TextWrapper breaks lines and pages. read() fills the shared
 * fields header and tags, and count() and body() then query them, so each test must call read
 * before using either. One test drives the emulated app through its file browser and settings form
 * to produce the movie; the others call the renderer or wrapper directly, with every character 10
 * pixels wide.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Text to SWF (PageRenderer with the font resources), read back with SwfReader; wrapping and paging rules. */
public class TextToSwfTest {
    /**
     * Filled by writeHeader in the order version, file length, width, height, frame rate, frame
     * count; width and height are in twips, 20 per pixel.
     */
    int[] header = new int[6];
    Vector tags = new Vector();

    PageRenderer renderer(String text) {
        return new PageRenderer(new int[]{176, 208}, "0.swf", 12, new int[]{1, 2, 3}, "Name",
                new int[]{0, 0, 0}, new int[]{9, 9, 9}, new int[]{0, 0, 128}, new int[]{240, 240, 240}, text);
    }

    /**
     * Matches on the boxed tag type with equals, so it compares values, and it returns 0 when no
     * tag of that type exists.
     */
    int count(int type) {
        int n = 0;
        for (int i = 0; i < tags.size(); i++) {
            n += ((Object[]) tags.elementAt(i))[0].equals(new Integer(type)) ? 1 : 0;
        }
        return n;
    }

    /**
     * Returns the body of the first tag of that type, or null when there is none, so a missing tag
     * makes the caller fail with a NullPointerException.
     */
    byte[] body(int type) {
        for (int i = 0; i < tags.size(); i++) {
            if (((Object[]) tags.elementAt(i))[0].equals(new Integer(type))) {
                return (byte[]) ((Object[]) tags.elementAt(i))[1];
            }
        }
        return null;
    }

    void read(InputStream in, int width, int height) throws Throwable {
        // Cleared first so tags from an earlier read in the same test are not counted again.
        tags.removeAllElements();
        new SwfReader(new DataSink() {
            public void writeHeader(int version, long length, int w, int h, int rate, int frames) {
                header = new int[]{version, (int) length, w, h, rate, frames};
            }

            public void write(int type, boolean longTag, byte[] b) {
                tags.addElement(new Object[]{new Integer(type), b});
            }
        }, in).parse();
        assertEquals(width * 20, header[2]);
        assertEquals(height * 20, header[3]);
        // SWF tag 9 sets the background colour; its first and third bytes must match the colour
        // 1,2,3 that both tests pass in.
        assertEquals(1, body(9)[0]);
        assertEquals(3, body(9)[2]);
        // Tag 13 is the font info, and its name must name the DejaVu Sans font.
        assertTrue(new String(body(13), "UTF-8").contains("DejaVu Sans"));
    }

    @Test
    public void shortTextBecomesOneFrameWithoutPageActions() throws Throwable {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        renderer("Short text, \u043a\u043e\u0440\u043e\u0442\u043a\u0438\u0439 \u0442\u0435\u043a\u0441\u0442.").write(out);
        read(new ByteArrayInputStream(out.toByteArray()), 176, 208);
        // The length field in the header must equal the number of bytes actually written.
        assertEquals(out.size(), header[1]);
        // name and one page: two text records, one frame, no page actions
        assertEquals(2, count(11));
        assertEquals(1, header[5]);
        assertEquals(0, count(12) + count(34));
        // glyphs: the distinct characters of name, text and the counter set "_/0123456789"
        int glyphs = (body(10)[2] & 0xff | body(10)[3] << 8) / 2;
        assertTrue(glyphs > 25 && glyphs < 40);
    }

    // Waits for a list holding the entry; returns its index
    static int indexIn(String entry) throws Exception {
        long end = System.currentTimeMillis() + Emu.timeout;
        while (true) {
            if (Emu.current() instanceof List) {
                List list = (List) Emu.current();
                for (int i = 0; i < list.size(); i++) {
                    if (list.getString(i).equals(entry)) {
                        return i;
                    }
                }
            }
            // Polls every 50 ms and fails with the entry as its message once Emu.timeout
            // milliseconds have passed.
            assertTrue(entry, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static void set(Form form, int index, String value) throws Exception {
        ((TextField) form.get(index)).setString(value);
        // Calling itemStateChanged makes the form react as if the user had edited the field.
        // setAccessible lets the reflective call succeed even when the form's class is not public.
        Method m = form.getClass().getMethod("itemStateChanged", Item.class);
        m.setAccessible(true);
        m.invoke(form, form.get(index));
    }

    @Test
    public void longTextFromTheBrowserBecomesOneFramePerPageWithPageActions() throws Throwable {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 1200; i++) {
            text.append("ill il \u00e4\u00e1 "); // narrow letters: over 255 glyphs on a line 960 pixels wide
        }
        FileOutputStream file = new FileOutputStream(new File(Emu.root(), "story.txt"));
        // 1200 repeats of a 10-character group give 12000 characters, stored in the emulator's
        // root folder so the file browser lists it.
        file.write(text.toString().getBytes("ISO-8859-1"));
        file.close();
        Emu.start();
        Emu.waitFor("MainMenu2");
        Emu.select(0);
        Emu.select(indexIn("c/"));
        Emu.select(indexIn("story.txt"));
        Emu.waitFor("Loader");
        // Commands are picked by their labels from the app's text table, read by reflection from
        // the app state.
        String[] texts = (String[]) Emu.get(Emu.get("AppMain", "state"), "texts");
        Emu.command(texts[37]);
        Form form = (Form) Emu.waitFor("SettingsForm2");
        set(form, 0, "960x200");
        set(form, 3, "8");
        set(form, 4, "1,2,3");
        set(form, 11, "255,255,255");
        Emu.command(texts[4]);
        // Returns only once a list shows story.swf, which means the file has been written.
        indexIn("story.swf");
        read(new FileInputStream(new File(Emu.root(), "story.swf")), 960, 200);
        // One DefineText holds the name and each other one holds a page. With 5 such tags, pages
        // is 4, so the test expects 5 actions, 6 frames and 3 removals.
        int pages = count(11) - 1;
        assertTrue(pages > 1);
        // the key handlers, a stop per page, a step back at the end; one frame per page plus two
        assertEquals(1, count(34));
        assertEquals(pages + 1, count(12));
        assertEquals(pages + 2, header[5]);
        assertEquals(pages - 1, count(28));
        // every page's text records parse to the tag's end; a line of over 255 glyphs (8-bit count) is split
        int longest = 0;
        for (int i = 0; i < tags.size(); i++) {
            if (((Object[]) tags.elementAt(i))[0].equals(new Integer(11))) {
                longest = Math.max(longest, longestLine((byte[]) ((Object[]) tags.elementAt(i))[1]));
            }
        }
        // Records are summed until a new y offset, so a line split into several records of at most
        // 255 glyphs still counts here as more than 255.
        assertTrue("longest line " + longest, longest > 255);
    }

    /** Reads a DefineText body record by record; returns the most glyphs on one line (records until a new y). */
    static int longestLine(byte[] body) throws Exception {
        DataInput in = new DataInput(body);
        // Skips the 2-byte character id; the rectangle and matrix readers then consume their
        // bit-packed fields.
        in.readUnsignedShort();
        new FrameSizeReader(in);
        new Matrix(in);
        int glyphBits = in.readUnsignedByte(), advanceBits = in.readUnsignedByte(), line = 0, longest = 0;
        // A flag byte of 0 ends the list of text records.
        for (int flags = in.readUnsignedByte(); flags != 0; flags = in.readUnsignedByte()) {
            // Flag 2 means the record has a y offset and so starts a new line.
            line = (flags & 2) != 0 ? 0 : line;
            // Skips the optional fields: font id and height (4 bytes), RGB colour (3), x offset
            // (2) and y offset (2).
            in.readBytes(((flags & 8) != 0 ? 4 : 0) + ((flags & 4) != 0 ? 3 : 0) + ((flags & 1) != 0 ? 2 : 0) + ((flags & 2) != 0 ? 2 : 0));
            int n = in.readUnsignedByte();
            // Glyph entries are bit-packed and rounded up to whole bytes: 10 glyphs at 6 plus 9
            // bits take 150 bits, which is 19 bytes.
            in.readBytes(((glyphBits + advanceBits) * n + 7) / 8);
            line += n;
            longest = Math.max(longest, line);
        }
        // Any bytes left over mean the records were not laid out as this reader expects.
        assertEquals(body.length, in.getBytesRead());
        return longest;
    }

    /**
     * Gives every registered character a width of 10, so widths needs at least one slot per
     * distinct character.
     */
    Hashtable chars(int[] widths, String text) throws Exception {
        Hashtable table = new Hashtable();
        PageRenderer.registerChars(table, text);
        for (int i = 0; i < table.size(); i++) {
            widths[i] = 10;
        }
        return table;
    }

    @Test
    public void linesBreakAtSpacesAndLongWordsAreCut() throws Exception {
        int[] widths = new int[20];
        String text = "aaa bbb ccc dddddddddddddddddddddddd e";
        PageRenderer.TextWrapper wrapper = renderer("").new TextWrapper(100, 1000, 10, text, chars(widths, text), widths);
        Vector lines = wrapper.visibleLines();
        // At 10 per letter, "aaa bbb" is 70 wide; adding " ccc" would reach 110, which is over
        // 100.
        assertEquals("aaa bbb", lines.elementAt(0));
        assertEquals("ccc", lines.elementAt(1));
        for (int i = 2; i < lines.size() - 1; i++) {
            assertTrue(((String) lines.elementAt(i)).trim().length() * 10 < 100);
        }
        // Apart from spaces, no character may be lost or repeated by the wrapping.
        assertEquals(text.replace(" ", ""), concat(lines).replace(" ", ""));
    }

    @Test
    public void textStartingWithAWordWiderThanALineKeepsItsFirstLetter() throws Exception {
        int[] widths = new int[20];
        String text = "abcdefghijklmnop x";
        PageRenderer.TextWrapper wrapper = renderer("").new TextWrapper(100, 1000, 10, text, chars(widths, text), widths);
        // Nine letters (90) stay under the line width of 100, and the first letter is not dropped.
        assertEquals("abcdefghi", wrapper.visibleLines().elementAt(0));
    }

    String concat(Vector lines) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            all.append(lines.elementAt(i));
        }
        return all.toString();
    }

    @Test
    public void pagesStepByThePageHeightAndTheLastEndsWithTheText() throws Exception {
        int[] widths = new int[20];
        String text = "a b c d e f g h i j";
        PageRenderer.TextWrapper wrapper = renderer("").new TextWrapper(20, 40, 10, text, chars(widths, text), widths);
        assertEquals("abcde", concat(wrapper.visibleLines()));
        wrapper.scroll();
        // The e that ended the first page starts this one, so consecutive pages overlap.
        assertEquals("efghi", concat(wrapper.visibleLines()));
        wrapper.scroll();
        // The last page is pulled back so that it ends at j, and the next scroll leaves it there.
        assertEquals("ghij", concat(wrapper.visibleLines()));
        wrapper.scroll();
        assertEquals("ghij", concat(wrapper.visibleLines()));
    }
}
