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
	protected static Image icon;
	protected static String iconText;
	protected static Image primaryImage;
	protected static Image secondaryImage;
	protected static Image tertiaryImage;
	protected static Image quaternaryImage;
	protected static Image quinaryImage;
	private Displayable next;
	private int type;

	protected MessageScreen(String title, String text, Displayable next, int type) {
		super(title);
		this.next = next;
		this.type = type;
		Image image = type == 0 ? primaryImage : type == -1 ? secondaryImage
				: type == 2 ? tertiaryImage : quaternaryImage;
		if (image != null) {
			append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER, iconText));
		}
		append(text);
		if (type == 2 || type == 5 || (type == -1 && next != null)) {
			addCommand(new Command(AppMain.state.texts[4], Command.OK, 1));
			setCommandListener(this);
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (type == 5) {
			new FileBrowser();
		} else {
			AppMain.display.setCurrent(next);
		}
	}
}
