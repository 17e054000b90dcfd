/*
 * Starts the program and enters the info menu through entry 2 of MainMenu2. One test scrolls the
 * help text in a Loader screen by holding keys, opens entry 1 and goes back. The other first
 * checks that news ends on an Error message when nothing answers. It then launches
 * stubs/news/NewsServer.java as a separate JVM process and checks the news text, once in each
 * language. The server process is destroyed in finally, even if an assertion fails.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The info menu: help in the scrolling text view, about, back; news from the stand-in server, and its error. */
public class InfoMenuTest {

	static Displayable infoMenu() throws Exception {
		// Every test starts the program afresh.
		Emu.start();
		Emu.waitFor("MainMenu2");
		Emu.select(2);
		// The returned screen is later compared by identity to prove that going back reuses the
		// same menu object.
		return Emu.waitFor("MainMenu");
	}

	static int top(Displayable loader) throws Exception {
		// "top" is the first text line shown, so 0 means the view is at the start.
		return ((Integer) Emu.get(Emu.get(loader, "layout"), "top")).intValue();
	}

	@Test
	public void job4HelpScrollsAboutReturnsBackGoesToMainMenu() throws Exception {
		Displayable info = infoMenu();
		Emu.select(0);
		Displayable help = Emu.waitFor("Loader");
		assertEquals("Help", help.getTitle());
		int page = ((Integer) Emu.get(Emu.get(help, "layout"), "page")).intValue();
		Emu.hold('8', 60);
		assertTrue(top(help) > 0);
		Emu.hold('2', 300);
		assertEquals(0, top(help));
		Emu.hold('6', 60);
		// Key 6 moves one page down but no further than the last full page: top becomes min(page,
		// lines - page). For example, page 10 with 14 lines gives 4.
		assertEquals(Math.min(page, ((java.util.Vector) Emu.get(Emu.get(help, "layout"), "lines")).size() - page), top(help));
		Emu.hold('4', 60);
		assertEquals(0, top(help));
		Emu.command(0);
		assertEquals(info, Emu.waitFor("MainMenu"));
		Emu.select(1);
		Emu.waitFor("Settings");
		Emu.command("Back");
		Emu.waitFor("MainMenu");
		Emu.command("Back");
		Emu.waitFor("MainMenu2");
	}

	@Test
	public void newsShowsWithStandInUpAndErrorWithItDown() throws Exception {
		Displayable info = infoMenu();
		Emu.select(2);
		Form error = (Form) Emu.waitFor("MessageScreen");
		long end = System.currentTimeMillis() + 10000;
		// A message titled "Information" may show first; waitChange is used for up to 10 s until
		// it is replaced.
		while (error.getTitle().equals("Information") && System.currentTimeMillis() < end) {
			error = (Form) Emu.waitChange(error);
		}
		assertEquals("Error", error.getTitle());
		Emu.command("OK");
		assertEquals(info, Emu.waitFor("MainMenu"));

		// Runs the server source file with the same JDK's java launcher. Stderr is merged so its
		// start-up line can be read from stdout.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/news/NewsServer.java").redirectErrorStream(true).start();
		try {
			// Blocks until the server writes its first byte, so the news request is sent only
			// after it has started.
			server.getInputStream().read(); // first byte of its start-up line
			Emu.select(2);
			Displayable news = Emu.waitFor("Loader");
			assertEquals("News", news.getTitle());
			assertTrue(((String) Emu.get(news, "text")).startsWith("News. "));
			Emu.hold('6', 60);
			assertTrue(top(news) > 0);
			Emu.command(0);
			Emu.waitFor("MainMenu");
			Emu.command(0);
			Emu.waitFor("MainMenu2");
			Emu.select(1);
			Form settings = (Form) Emu.waitFor("SettingsForm");
			((javax.microedition.lcdui.ChoiceGroup) settings.get(1)).setSelectedIndex(1, true); // language 2
			Emu.command("Save");
			Emu.waitFor("MainMenu2");
			Emu.select(2);
			Emu.waitFor("MainMenu");
			Emu.select(2);
			news = Emu.waitFor("Loader");
			// After saving language 2, the news title and text must come in that language.
			assertEquals("\u041d\u043e\u0432\u043e\u0441\u0442\u0438", news.getTitle());
			assertTrue(((String) Emu.get(news, "text")).startsWith("\u041d\u043e\u0432\u043e\u0441\u0442\u0438. "));
		} finally {
			server.destroy();
		}
	}
}
