/*
 * Checks that the browser's folder and selection survive an Exit and a new start. It writes two
 * files into docs/, opens c/docs/ through the FilesJobTest helpers, views notes.txt and goes back,
 * leaves the browser and exits from the main menu. It then starts the app again and expects the
 * browser to open in c/docs/ with notes.txt selected, and going up to select docs/.
 */
package app.image;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The browser's folder, folder history and selection come back after Exit and a new start. */
public class FilesRestoreTest {

    @Test
    public void folderAndSelectionComeBackAfterRestart() throws Exception {
        FilesJobTest.write("docs/a.txt", new byte[] {65});
        FilesJobTest.write("docs/notes.txt", new byte[] {65});
        Emu.start();
        Emu.waitFor("MainMenu2");
        Emu.select(0);
        FilesJobTest.list(null);
        FilesJobTest.open("c/");
        List docs = FilesJobTest.open("docs/");
        Emu.select(FilesJobTest.indexOf(docs, "notes.txt"));
        Displayable v = Emu.waitFor("Loader");
        Emu.command(FilesJobTest.t(38));
        FilesJobTest.list(v);
        Emu.command(FilesJobTest.t(5));
        Emu.waitFor("MainMenu2");
        // t(3) in MainMenu2 ends the app, after which Emu.start() can run it again.
        Emu.command(FilesJobTest.t(3));

        Emu.start();
        Emu.waitFor("MainMenu2");
        Emu.select(0);
        // After the restart list(null) lands straight in docs/, without opening the roots or c/.
        docs = FilesJobTest.list(null);
        assertEquals("c/docs/", docs.getTitle());
        assertEquals("notes.txt", docs.getString(docs.getSelectedIndex()));
        List c = FilesJobTest.open("...");
        assertEquals("docs/", c.getString(c.getSelectedIndex()));
    }
}
