/*
 * Builds the application's four-entry main menu and dispatches the chosen entry: the first opens a
 * file browser, the second a settings form, the third another menu, and the fourth or the exit
 * command exits. The selection is kept in a static field, so a menu built later reopens on the
 * same entry.
 */
package app.image;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Main menu list of the application.
 **/

class MainMenu2 extends List implements CommandListener {

	protected static Image iconFirst;
	protected static Image iconSecond;
	protected static Image iconThird;
	protected static Image iconFourth;
	/**
	 * Shared by all instances; written on each command and read by the constructor, so it must
	 * stay within 0 to 3.
	 */
	protected static int index;
	private Command exitCommand;

	protected MainMenu2() {

		super(new String(AppMain.titleBytes), 3);
		append(AppMain.state.texts[0], iconFirst);
		append(AppMain.state.texts[1], iconSecond);
		append(AppMain.state.texts[2], iconThird);
		append(AppMain.state.texts[3], iconFourth);
		setSelectedIndex(index, true);
		// Type 2 is Command.BACK; the label reuses the fourth entry's text.
		exitCommand = new Command(AppMain.state.texts[3], 2, 1);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	/**
	 * Opens the screen for the selected entry; the exit command or the fourth entry exits the application.
	 */
	public void commandAction(Command c, Displayable d) {

		// Stored before branching, so the exit path also records the current selection.
		index = this.getSelectedIndex();
		if (c != exitCommand && index != 3) {
			switch (index) {
				case 0: {
					new FileBrowser();
					break;
				}
				case 1: {
					AppMain.display.setCurrent(new SettingsForm());
					break;
				}
				case 2: {
					AppMain.display.setCurrent(new MainMenu());
					break;
				}
			}
		} else {
			AppMain.exit();
		}
	}
}
