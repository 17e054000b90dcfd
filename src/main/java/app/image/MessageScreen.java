package app.image;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * The message screen. Types: 0 wait (no command); -1 information (OK returns to next, no command
 * when next is null); 2 error (OK returns to next); 5 error with nowhere to go back (OK opens a new
 * FileBrowser).
 */
class MessageScreen extends Form implements CommandListener {
	protected static Image confirmIcon;
	protected static String iconText;
	protected static Image waitImage;
	protected static Image infoImage;
	protected static Image errorImage;
	protected static Image noReturnErrorImage;
	protected static Image quinaryImage;
	private Displayable next;
	private int type;

	protected MessageScreen(String title, String text, Displayable next, int type) {
		super(title);
		this.next = next;
		this.type = type;
		// Every type other than 0, -1 and 2, type 5 included, uses noReturnErrorImage.
		Image image = type == 0 ? waitImage : type == -1 ? infoImage
				: type == 2 ? errorImage : noReturnErrorImage;
		// Icons that were never loaded are left out, showing the text alone.
		if (image != null) {
			append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER, iconText));
		}
		append(text);
		// Type 0, and type -1 without next, get no command; only other code can replace those
		// screens.
		if (type == 2 || type == 5 || (type == -1 && next != null)) {
			addCommand(new Command(AppMain.state.texts[4], Command.OK, 1));
			setCommandListener(this);
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Type 5 ignores next.
		if (type == 5) {
			new FileBrowser();
		} else {
			AppMain.display.setCurrent(next);
		}
	}
}
