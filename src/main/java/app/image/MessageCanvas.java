/*
 * Shows a progress screen with a bar for completed of total, a total line, a line with the prefix
 * and saved count, and the current status message. Callers report each processed item with
 * appendStatus, each saved item with countSaved and problems with error. They finish with end,
 * which either turns the screen into a result view with a close command or leaves it at once.
 */
package app.image;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Progress screen for a batch of total items. It becomes current as soon as it is built. On close
 * it returns to previous, or opens a new FileBrowser when previous is null.
 */
class MessageCanvas extends Canvas implements CommandListener {
	
	private String prefix;
	private String message;
	private int total;
	private int saved;
	private int completed;
	private boolean finished;

	private Displayable previous;
	private Command closeCommand;

	protected MessageCanvas(String title, int total, String prefix, Displayable previous) {
		
		setTitle(title);

		this.total = total;
		this.prefix = prefix;
		this.previous = previous;
		
		message = AppMain.state.texts[78];

		AppMain.display.setCurrent(this);
	}
	
	public void paint(Graphics g) {
		
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		int f = g.getFont().getHeight();
		int line = f / 2;
		int y = f;
		
		// Once finished, the bar and status message are left out and only the two count lines
		// remain.
		if (!finished) {
			
			AppMain.drawProgressBar(g, line, y, getWidth() - f, f / 2, completed, total);
			y += f;
		}
		
		g.setColor(0x808080);
		y = drawWrapped(g, AppMain.state.texts[79] + " " + total, line, y, getWidth() - line,f);
		y += f + f / 2;
		
		y = drawWrapped(g, prefix + " " + saved, line, y, getWidth() - line, f);
		y += f + f / 2;
		
		if (!finished) {
			drawWrapped(g, message, line, y, getWidth() - line, f);
		}
	}
	
	protected void appendStatus(String message) {
		
		completed++;
		this.message = AppMain.state.texts[78] + " " + message;
		
		repaint();
	}
	
	protected void countSaved() {
		
		saved++;
		
		repaint();
	}
	
	/**
	 * Replaces the status text without counting an item, so the bar does not advance.
	 */
	protected void error(String message) {
		
		this.message = AppMain.state.texts[6] + new String(new byte[]{ 58 }) + " " + message;
		
		repaint();
	}
	
	protected void end(boolean isOK) {
		
		if (isOK) {
			finished = true;
			
			repaint();
			
			closeCommand = new Command(AppMain.state.texts[4],
										Command.BACK, 1);
			addCommand(closeCommand);
			setCommandListener(this);
		} else {
			close();
		}
	}
	
	/**
	 * Wraps per character, dropping one line height f whenever the next glyph would pass maxX. It
	 * returns the y of the last line drawn so callers can place the next block.
	 */
	private int drawWrapped(Graphics g, String s, int x, int y, int maxX, int f) {
		
		int wrappedX = x;
		
		for (int i = 0; i < s.length(); i++) {
			
			char c = s.charAt(i);
			int w = g.getFont().charWidth(c);
			
			if (wrappedX + w > maxX) {
				y += f;
				wrappedX = x;
			}
			
			g.drawChar(c, wrappedX, y, Graphics.LEFT | Graphics.TOP);
			wrappedX += w;
		}
		
		return y;
	}
	
	private void close() {
		
		if (previous != null) {
			AppMain.display.setCurrent(previous);
		}
		else {
			new FileBrowser();
		}
	}
	
	public void commandAction(Command c, Displayable d) {
		
		if (c == closeCommand) {
			close();
		}
	}
}
