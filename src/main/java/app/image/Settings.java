/*
 * Shows a form titled and filled from AppMain.state.texts, with a single Back command that returns
 * to the screen passed in.
 */
package app.image;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The about screen; Back returns to the screen it was opened from.
 */
class Settings extends Form implements CommandListener {
	private Displayable previous;

	protected Settings(Displayable previous) {
		super(AppMain.state.texts[35]);
		this.previous = previous;
		append(AppMain.state.texts[87]);
		addCommand(new Command(AppMain.state.texts[10], Command.BACK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		// Any command lands here, whatever c is, and shows the previous screen.
		AppMain.display.setCurrent(previous);
	}
}
