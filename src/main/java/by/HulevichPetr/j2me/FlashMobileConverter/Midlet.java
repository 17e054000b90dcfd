package by.HulevichPetr.j2me.FlashMobileConverter;

import javax.microedition.midlet.MIDlet;

import app.image.AppMain;

/**
 * The MIDlet: the program starts once, on the first startApp.
 */
public class Midlet extends MIDlet {
	private AppMain app;

	protected void startApp() {
		// startApp runs again after a pause, and this check keeps a single AppMain.
		if (app == null) {
			app = new AppMain(this);
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Tells the platform the MIDlet has ended.
		notifyDestroyed();
	}
}
