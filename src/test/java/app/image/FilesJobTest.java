/*
 * Drives the emulated app's file browser through the Emu helpers: the files are written under
 * Emu.root() before the app starts, and startInRootC opens the list of roots and then c/. JUnit
 * runs the tests in name order, and each test takes its list from Emu.current(), so a test that
 * leaves another screen breaks the ones after it. The helpers poll the current Displayable every
 * 50 ms until Emu.timeout. open selects an entry and waits for a different List, focus only moves
 * the selection, and message waits for a MessageScreen that carries a command.
 */
package app.image;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The file browser's jobs from the program's start, on files in root c/. Each test ends in the c/ list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesJobTest {

    /**
     * Creates the parent folders first so that nested names such as docs/notes.txt work; an
     * existing file is overwritten.
     */
    static void write(String name, byte[] data) throws Exception {
        File f = new File(Emu.root(), name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    /**
     * Reads the texts array of AppMain's state object by reflection, so tests can pick commands by
     * the app's own labels; i must be a valid index into that array.
     */
    static String t(int i) throws Exception {
        return ((String[]) Emu.get(Emu.get("AppMain", "state"), "texts"))[i];
    }

    /** Waits for a plain List (the browser's) other than old. */
    static List list(Displayable old) throws Exception {
        long end = System.currentTimeMillis() + Emu.timeout;
        while (System.currentTimeMillis() < end) {
            Displayable d = Emu.current();
            // Comparing getClass() with List.class accepts only a plain List and no subclass of
            // it; d != old makes the helper wait for a change of screen, and passing null accepts
            // whatever list is current.
            if (d != old && d != null && d.getClass() == List.class) {
                return (List) d;
            }
            Thread.sleep(50);
        }
        // When a Form is shown instead of a list, its StringItem text is added so that an error
        // screen's message ends up in the failure.
        throw new AssertionError("no new file list, current: " + Emu.current()
                + (Emu.current() instanceof Form ? text(Emu.current()) : ""));
    }

    /**
     * Builds "title: entry entry ..." for assertion messages.
     */
    static String names(List l) {
        StringBuffer b = new StringBuffer(l.getTitle() + ":");
        for (int i = 0; i < l.size(); i++) {
            b.append(" " + l.getString(i));
        }
        return b.toString();
    }

    /**
     * Matches whole entry strings exactly, so a folder must be given with its trailing slash, e.g.
     * "docs/"; returns -1 when the entry is absent.
     */
    static int indexOf(List l, String s) {
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).equals(s)) {
                return i;
            }
        }
        return -1;
    }

    /** Selects entry s of the current list and waits for the next list. */
    static List open(String s) throws Exception {
        List l = (List) Emu.current();
        assertTrue(s + " not in " + names(l), indexOf(l, s) >= 0);
        // The call returns only once a List other than l is current, so s must lead to a list, as
        // a folder, "..." or an archive that unpacks does.
        Emu.select(indexOf(l, s));
        return list(l);
    }

    /** Waits for a message screen that has a command (not the wait screen). */
    static Displayable message() throws Exception {
        long end = System.currentTimeMillis() + Emu.timeout;
        while (System.currentTimeMillis() < end) {
            Displayable d = Emu.current();
            // The class is matched by its simple name; requiring commands skips the wait screen,
            // and reading Emu.current() again ensures those commands belong to d and not to a
            // screen that replaced it.
            if (d != null && d.getClass().getSimpleName().equals("MessageScreen") && Emu.commands().size() > 0
                    && Emu.current() == d) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message, current: " + Emu.current());
    }

    /**
     * Joins only the StringItem texts; d must be a Form or the cast throws.
     */
    static String text(Displayable d) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < ((Form) d).size(); i++) {
            if (((Form) d).get(i) instanceof StringItem) {
                b.append(((StringItem) ((Form) d).get(i)).getText());
            }
        }
        return b.toString();
    }

    static List focus(String s) throws Exception {
        List l = (List) Emu.current();
        // Moves the highlight without selecting, so the next command acts on s while the screen
        // stays the same.
        l.setSelectedIndex(indexOf(l, s), true);
        return l;
    }

    /**
     * Builds an archive with a deflated a.txt of 26 bytes ("deflated" three times with two spaces)
     * and a STORED sub/b.bin of 3 bytes; a STORED entry needs its size and CRC-32 set before
     * putNextEntry.
     */
    static byte[] zip(boolean corrupt) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(b);
        z.putNextEntry(new ZipEntry("a.txt"));
        z.write("deflated deflated deflated".getBytes());
        ZipEntry stored = new ZipEntry("sub/b.bin");
        stored.setMethod(ZipEntry.STORED);
        stored.setSize(3);
        CRC32 crc = new CRC32();
        crc.update(new byte[] {1, 2, 3});
        stored.setCrc(crc.getValue());
        z.putNextEntry(stored);
        z.write(new byte[] {1, 2, 3});
        z.close();
        byte[] data = b.toByteArray();
        // Stored bytes appear in the stream uncompressed, so scanning for the run 1, 2, 3 finds
        // b.bin's data and changes its middle byte.
        for (int i = 0; corrupt && i < data.length - 2; i++) {
            if (data[i] == 1 && data[i + 1] == 2 && data[i + 2] == 3) {
                data[i + 1] = 9; // the stored entry no longer matches its CRC-32
            }
        }
        return data;
    }

    @BeforeClass
    public static void startInRootC() throws Exception {
        // The two high bytes are expected to appear as U+0410 and U+0431, and the newline as a
        // space, in textViewMapsCp1251AndGoesBack.
        write("docs/notes.txt", new byte[] {72, 105, 32, (byte) 0xC0, (byte) 0xE1, 10, 33});
        // 40000 zero bytes, large enough that the viewer offers its form instead of only showing
        // the text.
        write("docs/big.txt", new byte[40000]);
        // An extension that the known-types filter hides from the list.
        write("skip.dat", new byte[] {1});
        write("gone.txt", new byte[] {1});
        write("old.txt", new byte[] {1});
        // The upper-case name is used to check that unpacking creates a folder named ARC/.
        write("ARC.ZIP", zip(false));
        write("bad.zip", zip(true));
        // Item 0 of MainMenu2 opens the browser, and list(null) takes the first list shown, the
        // roots.
        Emu.start();
        Emu.waitFor("MainMenu2");
        Emu.select(0);
        List roots = list(null);
        assertTrue(indexOf(roots, "c/") >= 0);
        assertEquals("c/", open("c/").getTitle());
    }

    @Test
    public void browseFoldersUpFilterAndMenu() throws Exception {
        List c = (List) Emu.current();
        // Entry 0 is the "..." entry, which is why real entries are checked with indexOf > 0.
        assertEquals("...", c.getString(0));
        assertTrue(names(c), indexOf(c, "docs/") > 0 && indexOf(c, "ARC.ZIP") > 0);
        assertEquals("known-types filter is on for a new user", -1, indexOf(c, "skip.dat"));
        List docs = open("docs/");
        assertEquals("c/docs/", docs.getTitle());
        assertTrue(indexOf(docs, "notes.txt") > 0);
        // Going up must select the folder just left, docs/.
        c = open("...");
        assertEquals("c/", c.getTitle());
        assertEquals("docs/", c.getString(c.getSelectedIndex()));
        // t(10) leaves c/ for the list of roots; after t(5) returns to MainMenu2, item 0 must
        // bring the browser back in c/ and not in the roots.
        Emu.command(t(10));
        List roots = list(c);
        assertTrue(indexOf(roots, "c/") >= 0);
        open("c/");
        Emu.command(t(5));
        Emu.waitFor("MainMenu2");
        Emu.select(0);
        assertEquals("c/", list(null).getTitle());
    }

    @Test
    public void listingAFolderLeavesNoFileConnectionOpen() throws Exception {
        // Reads the open-connection list of the emulator's file implementation by reflection;
        // opening docs/ and going back up must leave its size unchanged.
        Object files = org.microemu.microedition.ImplFactory.getCGFImplementation("file:///c/");
        java.lang.reflect.Field f = files.getClass().getDeclaredField("openConnection");
        f.setAccessible(true);
        int before = ((java.util.List) f.get(files)).size();
        open("docs/");
        open("...");
        assertEquals(before, ((java.util.List) f.get(files)).size());
    }

    @Test
    public void infoOnAFileShowsItsSize() throws Exception {
        List c = focus("ARC.ZIP");
        Emu.command(t(11));
        Displayable info = message();
        // Only the size is compared, and it is searched for between spaces; zip(false) is built
        // again just to get the length.
        assertTrue(text(info), text(info).indexOf(" " + zip(false).length + " ") >= 0);
        Emu.command(0);
        // Closing the message must bring back the very same list object, with no reload.
        assertSame(c, list(info));
        // On "..." the info shows the current folder's path.
        focus("...");
        Emu.command(t(11));
        info = message();
        assertTrue(text(info), text(info).indexOf("c/") >= 0);
        Emu.command(0);
        list(info);
    }

    @Test
    public void deleteAfterConfirmation() throws Exception {
        List c = focus("gone.txt");
        // t(12) asks for confirmation on a Form, and t(24) confirms; the list that follows must no
        // longer hold the file, and neither must the disk.
        Emu.command(t(12));
        Emu.waitFor("Form");
        Emu.command(t(24));
        c = list(c);
        assertEquals(-1, indexOf(c, "gone.txt"));
        assertFalse(new File(Emu.root(), "gone.txt").exists());
    }

    @Test
    public void renameThroughTheForm() throws Exception {
        List c = focus("old.txt");
        // t(13) opens a Form whose first item is the name field; t(4) applies the new name.
        Emu.command(t(13));
        Form f = (Form) Emu.waitFor("Form");
        ((TextField) f.get(0)).setString("new.txt");
        Emu.command(t(4));
        c = list(c);
        assertEquals(-1, indexOf(c, "old.txt"));
        assertTrue(indexOf(c, "new.txt") > 0);
        assertTrue(new File(Emu.root(), "new.txt").exists());
    }

    @Test
    public void textViewMapsCp1251AndGoesBack() throws Exception {
        open("docs/");
        Emu.select(indexOf((List) Emu.current(), "notes.txt"));
        Displayable v = Emu.waitFor("Loader");
        // The viewer's text field holds the decoded text of notes.txt.
        assertEquals("Hi \u0410\u0431 !", Emu.get(v, "text"));
        Emu.key(-2);
        // t(38) leaves the viewer and goes back to the docs/ list.
        Emu.command(t(38));
        List docs = list(v);
        // a large file offers the form before its text goes to the text-to-SWF form
        Emu.select(indexOf(docs, "big.txt"));
        v = Emu.waitFor("Loader");
        assertNotNull(Emu.get(v, "form"));
        // t(37) leads from the large file's form to another Form, and t(5) leaves that form for
        // the list.
        Emu.command(t(37));
        Displayable form = Emu.waitFor("Form");
        Emu.command(t(5));
        list(form);
        // Goes up so that the test ends in c/.
        assertEquals("c/", open("...").getTitle());
    }

    @Test
    public void unzipIntoAFolderNamedAfterTheArchive() throws Exception {
        // Opening the archive unpacks it and shows c/ again, now with ARC/; the two files keep the
        // 26 and 3 byte lengths written by zip, and sub/ is created as well.
        List c = open("ARC.ZIP");
        assertTrue(indexOf(c, "ARC/") > 0);
        assertEquals(26, new File(Emu.root(), "ARC/a.txt").length());
        assertEquals(3, new File(Emu.root(), "ARC/sub/b.bin").length());
    }

    @Test
    public void corruptZipShowsTheErrorAndTheBrowserStaysUsable() throws Exception {
        List c = focus("bad.zip");
        // Selects without list(), because a corrupt archive leads to a message instead of a new
        // list.
        Emu.select(c.getSelectedIndex());
        Displayable error = message();
        Emu.command(0);
        c = list(error);
        // After the error the browser must still be in c/ and must still open folders.
        assertEquals("c/", c.getTitle());
        assertEquals("c/docs/", open("docs/").getTitle());
        open("...");
    }
}
