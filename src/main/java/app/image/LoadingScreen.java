package app.image;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Start-up screen: a progress bar that fills one step per start-up stage.
 */
class LoadingScreen extends Canvas {
	private int steps;
	private int done;

	protected LoadingScreen(int steps) {
		this.steps = steps;
		setFullScreenMode(true);
	}

	protected void step() {
		// Not capped; calls past steps still reach drawProgressBar.
		done++;
		repaint();
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The bar spans the middle three quarters and is 8 pixels high. Example: 240 wide gives x
		// 30 and width 180.
		AppMain.drawProgressBar(g, getWidth() / 8, getHeight() / 2, getWidth() * 3 / 4, 8, done, steps);
	}
}
