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
	protected static int index;
	private Command exitCommand;

	protected MainMenu2() {

		super(new String(AppController.titleBytes), 3);
		append(AppController.state.strings[0], iconFirst);
		append(AppController.state.strings[1], iconSecond);
		append(AppController.state.strings[2], iconThird);
		append(AppController.state.strings[3], iconFourth);
		setSelectedIndex(index, true);
		exitCommand = new Command(AppController.state.strings[3], 2, 1);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	/**
	 * Opens the screen for the selected entry; the exit command or the fourth entry exits the application.
	 */
	public void commandAction(Command c, Displayable d) {

		index = this.getSelectedIndex();
		if (c != exitCommand && index != 3) {
			switch (index) {
				case 0: {
					new FileBrowser();
					break;
				}
				case 1: {
					AppController.display.setCurrent(new SettingsForm());
					break;
				}
				case 2: {
					AppController.display.setCurrent(new MainMenu());
					break;
				}
			}
		} else {
			AppController.exit();
		}
	}
}
