/*
 * Splits the text into lines once, in the constructor, measuring with the Graphics font. After
 * that only top, the first visible line, changes as the view scrolls. page is how many lines fit
 * the box height, at least 1, and the down moves clamp top to the range 0 to lines minus page.
 */
package app.image;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped text in the box (x, y)-(right, bottom), drawn from the first visible line; scrolls by
 * a line or by a page.
 */
class TextLayout {
	private int x;
	private int y;
	private int lineHeight;
	private int page;
	private int top;
	private Vector lines = new Vector();

	protected TextLayout(int x, int y, int right, int bottom, Graphics g, String text, int lineHeight) {
		this.x = x;
		this.y = y;
		this.lineHeight = lineHeight;
		// Example: a 100-pixel-high box with 14-pixel lines shows 100 / 14 = 7 lines.
		page = Math.max(1, (bottom - y) / lineHeight);
		Font font = g.getFont();
		int width = right - x;
		StringBuffer line = new StringBuffer();
		TokenEnumerator words = new TokenEnumerator(text, " ", true);
		while (words.hasMoreTokens()) {
			String word = words.nextToken();
			// a word wider than the box is cut where it no longer fits
			while (line.length() + word.length() > 1 && font.stringWidth(line.toString() + word) > width) {
				if (line.length() == 0) {
					int n = word.length() - 1;
					// Finds the longest prefix that fits, kept at one character or more so each
					// pass moves on.
					while (n > 1 && font.stringWidth(word.substring(0, n)) > width) {
						n--;
					}
					line.append(word.substring(0, n));
					word = word.substring(n);
				}
				lines.addElement(line.toString());
				line.setLength(0);
			}
			// A space is dropped at the start of a line.
			if (line.length() > 0 || !word.equals(" ")) {
				line.append(word);
			}
		}
		lines.addElement(line.toString());
	}

	protected void scrollUp() {
		top = Math.max(0, top - 1);
	}

	protected void scrollDown() {
		// lines.size() - page is negative for text shorter than a page, and the outer max keeps
		// top at 0.
		top = Math.max(0, Math.min(top + 1, lines.size() - page));
	}

	protected void pageUp() {
		top = Math.max(0, top - page);
	}

	protected void pageDown() {
		top = Math.max(0, Math.min(top + page, lines.size() - page));
	}

	protected void draw(Graphics g) {
		for (int i = top; i < lines.size() && i < top + page; i++) {
			g.drawString((String) lines.elementAt(i), x, y + (i - top) * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
}
