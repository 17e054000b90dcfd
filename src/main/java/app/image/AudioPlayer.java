package app.image;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Plays the audio files of the current folder one at a time. performLoad reads the file at index and
 * builds its PlayerControl; the optional command, shown for WAV and MP3, opens the sound-to-SWF form.
 */
class AudioPlayer extends Layout implements CommandListener {

	// Each extension is followed by the MIME type the player is created with.
	private static final byte[][] TYPES = {
		FileBrowser.MP3_EXT, {'a','u','d','i','o','/','m','p','e','g'},
		FileBrowser.AAC_EXT, {'a','u','d','i','o','/','a','a','c'},
		FileBrowser.WAV_EXT, {'a','u','d','i','o','/','x','-','w','a','v'},
		FileBrowser.AMR_EXT, {'a','u','d','i','o','/','a','m','r'},
		FileBrowser.MID_EXT, {'a','u','d','i','o','/','m','i','d','i'},
		FileBrowser.MMF_EXT, {'a','p','p','l','i','c','a','t','i','o','n','/','v','n','d','.','s','m','a','f'}};

	private Vector names;

	/**
	 * The constructor starts performLoad before names is set, and the wait loop depends on that
	 * order.
	 */
	protected AudioPlayer(Vector names, int index) {
		super((String) names.elementAt(index), null, names.size(), index, true);
		optionalCommand = new Command(AppMain.state.texts[37] + " " + AppMain.state.texts[70], Command.SCREEN, 1);
		setCommandListener(this);
		// Set last: performLoad, already running on Layout's thread, waits for it.
		this.names = names;
	}

	protected void performLoad() throws Exception {
		// Waits for the constructor to finish before the first load.
		while (names == null) {
			sleepFor(frameDelay);
		}
		title = (String) names.elementAt(index);
		byte[] data = readFile(title);
		// Only the last four characters count, so a title under four characters throws here.
		String ext = title.substring(title.length() - 4).toLowerCase();
		if (ext.equals(new String(FileBrowser.RAW_EXT))) {
			// The content decides the format of files with this extension.
			ext = AppMain.detectFormat(data);
		}
		String type = null;
		// When no entry matches, type stays null.
		for (int i = 0; i < TYPES.length; i += 2) {
			if (ext.equals(new String(TYPES[i]))) {
				type = new String(TYPES[i + 1]);
			}
		}
		// Only these two formats offer the sound-to-SWF command.
		commandWanted = ext.equals(new String(FileBrowser.WAV_EXT)) || ext.equals(new String(FileBrowser.MP3_EXT));
		player = new PlayerControl(data, type);
	}

	public void commandAction(Command c, Displayable d) {
		close();
		if (c == optionalCommand) {
			AppMain.display.setCurrent(new Profile(title));
		} else {
			new FileBrowser();
		}
	}

	// Reads a whole file of the current folder.
	protected static byte[] readFile(String name) throws IOException {
		FileInput in = new FileInput(FileBrowser.path + name);
		// The whole file is held in memory, and its size must fit in an int.
		byte[] data = new byte[(int) in.fileSize()];
		new DataInputStream(in).readFully(data);
		in.close();
		return data;
	}
}
