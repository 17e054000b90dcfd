package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up, settings, language and exit, each from the program's start (one JVM, one record store, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {

	/**
	 * Tests run in name order, so job2's saved settings are there for job3, and job3 restores
	 * language 1.
	 */
	@Test
	public void job1StartShowsLoadingSplashThenMainMenuWithFourEntries() throws Exception {
		Emu.start();
		List menu = (List) Emu.waitFor("MainMenu2");
		assertEquals(4, menu.size());
		assertEquals("Files", menu.getString(0));
		assertEquals("Exit", menu.getString(3));
		// Emu.seen lists the screens in the order they were shown.
		int loading = Emu.seen.indexOf("LoadingScreen");
		assertTrue(Emu.seen.toString(), loading >= 0 && loading < Emu.seen.indexOf("MainMenu2"));
		// the splash is on for a new user: the menu above came through it (with no splash resource it is up
		// for a few ms only, too short to be seen reliably)
		assertEquals(Boolean.TRUE, Emu.get("SplashScreen", "showOnStart"));
	}

	@Test
	public void job2SettingsChangedAreKeptAfterExitAndNewStart() throws Exception {
		Emu.start();
		Emu.waitFor("MainMenu2");
		Emu.select(1);
		Form form = (Form) Emu.waitFor("SettingsForm");
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, false); // splash off
		((ChoiceGroup) form.get(1)).setSelectedIndex(1, true); // language 2
		((ChoiceGroup) form.get(2)).setSelectedIndex(0, false); // all files
		((ChoiceGroup) form.get(3)).setSelectedIndex(2, true); // JPEG quality 80
		((Gauge) form.get(4)).setValue(2); // volume 40
		Emu.command("Save");
		Emu.waitFor("MainMenu2");
		// Exit ends the program after a short delay, hence the 300 ms wait.
		Emu.command(0); // Exit
		Thread.sleep(300);
		assertTrue(Emu.ended());

		Emu.start();
		Emu.waitFor("MainMenu2");
		assertFalse("splash is off", Emu.seen.contains("SplashScreen"));
		assertEquals(2, Emu.get("GameState", "language"));
		assertEquals(Boolean.FALSE, Emu.get("FileBrowser", "filterMedia"));
		// Quality index 2 is stored as 80, and gauge value 2 as volume 40.
		assertEquals(80, Emu.get("AppMain", "jpegQuality"));
		assertEquals(40, Emu.get("PlayerControl", "volume"));
		Emu.select(1);
		form = (Form) Emu.waitFor("SettingsForm");
		assertFalse(((ChoiceGroup) form.get(0)).isSelected(0));
		assertTrue(((ChoiceGroup) form.get(1)).isSelected(1));
		assertFalse(((ChoiceGroup) form.get(2)).isSelected(0));
		assertTrue(((ChoiceGroup) form.get(3)).isSelected(2));
		assertEquals(2, ((Gauge) form.get(4)).getValue());
	}

	@Test
	public void job3LanguageSwitchShowsMenusAndFormsInTheOtherLanguage() throws Exception {
		Emu.start(); // language 2, set by the settings test before this one
		List menu = (List) Emu.waitFor("MainMenu2");
		assertEquals("\u0424\u0430\u0439\u043b\u044b", menu.getString(0)); // Files in Russian
		Emu.select(2);
		assertEquals("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", Emu.waitFor("MainMenu").getTitle());
		Emu.select(1);
		assertEquals("\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435", Emu.waitFor("Settings").getTitle());
		Emu.command(0);
		Emu.waitFor("MainMenu");
		Emu.command(0);
		Emu.waitFor("MainMenu2");
		Emu.select(1);
		Form form = (Form) Emu.waitFor("SettingsForm");
		assertEquals("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", form.getTitle());
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true); // back to language 1
		// The command is found by its label in language 2.
		Emu.command("\u0421\u043e\u0445\u0440"); // Save
		menu = (List) Emu.waitFor("MainMenu2");
		assertEquals("Files", menu.getString(0));
		Emu.select(1);
		assertEquals("Settings", Emu.waitFor("SettingsForm").getTitle());
	}

	@Test
	public void job5ExitFromMainMenuSavesAndEnds() throws Exception {
		Emu.start();
		Emu.waitFor("MainMenu2");
		Emu.select(2); // info menu: the main menu's selection (2) is saved on exit
		Emu.waitFor("MainMenu");
		Emu.command(0);
		Emu.waitFor("MainMenu2");
		Emu.command(0); // Exit
		Thread.sleep(300);
		assertTrue(Emu.ended());
		Emu.start();
		List menu = (List) Emu.waitFor("MainMenu2");
		// The selection made before exit is restored on the next start.
		assertEquals(2, menu.getSelectedIndex());
	}
}
