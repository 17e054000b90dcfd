/*
 * Fetches a text on a background thread from an address built from two AppMain constants, a fixed
 * path piece, the language code and the text extension. It hands the text to a new Loader with
 * texts[36]. On failure it closes what was opened and shows an error screen that returns to
 * previous.
 */
package app.image;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Displayable;

class Worker extends Thread {
	private Displayable previous;

	protected Worker(Displayable previous) {
		this.previous = previous;
	}

	public void run() {

		AppMain.runGc(5);
		StreamConnection sc = null;
		InputStream is = null;
		try {

			sc = (StreamConnection) Connector
					.open(new String(AppMain.NEWS_URL_PREFIX)
							+ new String(AppMain.NEWS_HOST)
							+ new String(
									new byte[] { 102, 105, 108, 101, 115, 47,
											102, 108, 97, 115, 104, 109, 111,
											98, 105, 108, 101, 99, 111, 110,
											118, 101, 114, 116, 101, 114, 95,
											110, 101, 119, 115, 95 })
							+ AppMain.state.getLanguageCode()
							+ new String(FileBrowser.TXT_EXT));

			is = sc.openInputStream();

			String content = AppMain.readText(is);

			is.close();
			sc.close();
			
			new Loader(AppMain.state.texts[36],
					content, previous);

		} catch (Exception e) {

			// is or sc may still be null here, and the exception that raises is swallowed by the
			// inner catch.
			try {
				is.close();
			} catch (Exception e2) {}
			try {
				sc.close();
			} catch (Exception e2) {}
			AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[6],
					AppMain.state.texts[15],
					previous, 2));
		}
	}
}
