/*
 * Starts the application on its own thread, loads settings, font names, state and icon images
 * behind a four-step loading screen, then shows the splash or main menu. Settings live in one
 * record store record whose field order is shared by loadSettings and saveState, and many other
 * screens' static fields are filled from it. The remaining static helpers are used by those
 * screens: parsing colour and size text typed into forms, reading text and resource files,
 * detecting audio formats and drawing gradients and progress bars. exit must be called to persist
 * the settings before the MIDlet is destroyed.
 */
package app.image;

import by.HulevichPetr.j2me.FlashMobileConverter.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class AppMain implements Runnable {
	/**
	 * The environment check runs first, then startup continues on a new thread so the caller
	 * returns at once.
	 */
	public AppMain(Midlet mdl) {
		midlet = mdl;
		verifyEnvironment();
		display = Display.getDisplay(midlet);
		new Thread(this).start();
	}

	/**
	 * The order matters: width and height must be known before loadSettings, because its defaults
	 * use them. loadMenuItems must follow loadSettings, because it validates the font index that
	 * was read. The four step calls match the count of 4 given to LoadingScreen.
	 */
	public void run() {
		LoadingScreen screen = new LoadingScreen(4);
		width = screen.getWidth();
		height = screen.getHeight();
		display.setCurrent(screen);
		loadSettings();
		screen.step();
		loadMenuItems();
		screen.step();
		initState();
		screen.step();
		loadResources();
		screen.step();
		if (SplashScreen.showOnStart) {
			display.setCurrent(new SplashScreen());
		} else {
			display.setCurrent(new MainMenu2());
		}
	}

	// quit unless the required class is present
	private void verifyEnvironment() {
		if (!classExists(new String(new byte[] { 106, 97, 118, 97, 120, 46, 109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 105, 111, 46, 102, 105, 108, 101, 46, 70, 105, 108, 101, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110 }))) {
			midlet.destroyApp(true);
		}
	}

	/**
	 * Every buffer is created before the read, so screens never see null buffers. If any read
	 * fails, for example when record 1 does not exist yet, the catch block replaces all values
	 * with defaults and discards partially appended text. The read order must stay identical to
	 * the write order in saveState.
	 */
	private void loadSettings() {
		sizeBuffer = new StringBuffer();
		FileBrowser.stack = new Stack();
		FileBrowser.selectedName = new String();
		backgroundColor = new StringBuffer();
		SettingsForm2.header_ = new StringBuffer();
		SettingsForm2.footer_ = new StringBuffer();
		SettingsForm2.prefix_ = new StringBuffer();
		SettingsForm2.suffix_ = new StringBuffer();
		ExportOptionsForm.maskColor = new StringBuffer();
		Profile.primaryBuffer = new StringBuffer();
		Profile.secondaryBuffer = new StringBuffer();
		Profile.tertiaryBuffer = new StringBuffer();
		Profile.quaternaryBuffer = new StringBuffer();

		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(
					new String(storeName), true);
			byte[] data = store.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			MainMenu2.index = dis.readInt();
			MainMenu.index = dis.readInt();
			SwfPlayer.index = dis.readInt();
			SplashScreen.showOnStart = dis.readBoolean();
			GameState.language = dis.readInt();
			FileBrowser.filterMedia = dis.readBoolean();
			jpegQuality = dis.readInt();
			PlayerControl.volume = dis.readInt();
			// The stack entries are stored bottom first, so pushing them in read order rebuilds
			// the original stack.
			int stackSize = dis.readInt();
			for (int i = 0; i < stackSize; i++) {
				FileBrowser.stack.push(new Integer(dis.readInt()));
			}
			FileBrowser.path = dis.readUTF();
			FileBrowser.selectedName = dis.readUTF();
			sizeBuffer.append(dis.readUTF());
			compress = dis.readBoolean();
			backgroundColor.append(dis.readUTF());
			imageFormat = dis.readInt();
			SettingsForm2.fontIndex_ = dis.readInt();
			SettingsForm2.fontSize_ = dis.readInt();
			SettingsForm2.header_.append(dis.readUTF());
			SettingsForm2.footer_.append(dis.readUTF());
			SettingsForm2.prefix_.append(dis.readUTF());
			SettingsForm2.suffix_.append(dis.readUTF());
			ExportOptionsForm.maskColor.append(dis.readUTF());
			ExportOptionsForm.useAlpha = dis.readBoolean();
			Profile.primaryBuffer.append(dis.readUTF());
			Profile.secondaryBuffer.append(dis.readUTF());
			Profile.tertiaryBuffer.append(dis.readUTF());
			Profile.quaternaryBuffer.append(dis.readUTF());
			dis.close();
			store.closeRecordStore();
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
			// settings could not be read: use defaults
			MainMenu2.index = 0;
			MainMenu.index = 0;
			SwfPlayer.index = 0;
			SplashScreen.showOnStart = true;
			GameState.language = 1;
			FileBrowser.filterMedia = true;
			FileBrowser.stack = new Stack();
			FileBrowser.path = new String();
			jpegQuality = 60;
			PlayerControl.volume = 80;
			sizeBuffer = new StringBuffer();
			sizeBuffer.append(new StringBuffer().append(width).append(
					new String(new byte[] { 120 })).append(height).toString());
			compress = true;
			backgroundColor = new StringBuffer();
			backgroundColor.append(new String(new byte[] {}));
			imageFormat = 0;
			SettingsForm2.fontIndex_ = 0;
			// The font size depends on the screen area. For example, 176x220 is exactly 38720 and
			// gets 16, while 240x320 is 76800 and gets 24.
			if (width * height > 38720) {
				SettingsForm2.fontSize_ = 24;
			} else {
				SettingsForm2.fontSize_ = 16;
			}
			SettingsForm2.header_ = new StringBuffer();
			SettingsForm2.header_.append(new String(new byte[] {}));
			SettingsForm2.footer_ = new StringBuffer();
			SettingsForm2.footer_.append(new String(new byte[] {}));
			SettingsForm2.prefix_ = new StringBuffer();
			SettingsForm2.prefix_.append(new String(new byte[] {}));
			SettingsForm2.suffix_ = new StringBuffer();
			SettingsForm2.suffix_.append(new String(new byte[] {}));
			ExportOptionsForm.maskColor = new StringBuffer();
			ExportOptionsForm.maskColor.append(new String(new byte[] {}));
			ExportOptionsForm.useAlpha = false;
			Profile.primaryBuffer = new StringBuffer();
			Profile.primaryBuffer.append(new String(new byte[] {}));
			Profile.secondaryBuffer = new StringBuffer();
			Profile.secondaryBuffer.append(new String(new byte[] {}));
			Profile.tertiaryBuffer = new StringBuffer();
			Profile.tertiaryBuffer.append(new String(new byte[] {}));
			Profile.quaternaryBuffer = new StringBuffer();
			Profile.quaternaryBuffer.append(new String(new byte[] {}));
		}
	}

	/**
	 * Tries ten resources, numbered 0 to 9. Any that fails to open or parse is skipped silently,
	 * so the name list can hold anywhere from none to ten entries.
	 */
	private void loadMenuItems() {
		SettingsForm2.fontNames_ = new Vector();
		for (int i = 0; i <= 9; i++) {
			try {
				String path = new StringBuffer().append(new String(pathPrefix))
						.append(i).append(new String(FileBrowser.SWF_EXT))
						.toString();
				ResourceStream stream = new ResourceStream(path);
				FontData loaded = FontData.loadFont(stream);
				SettingsForm2.fontNames_.addElement(loaded.getName());
			} catch (Throwable e) {
			}
		}
		// A saved index beyond the loaded list is reset to 0. When the list is empty, size minus
		// one is -1, so any index of 0 or above resets.
		if (SettingsForm2.fontIndex_ > SettingsForm2.fontNames_.size() - 1) {
			SettingsForm2.fontIndex_ = 0;
		}
	}

	protected static void initState() {
		state = new GameState();
	}

	/**
	 * The decoded archive must list its entries in this fixed order, and at least 34 of them
	 * (indices 0 to 33) are read. If decoding or extraction throws, every icon field is left
	 * unassigned.
	 */
	private void loadResources() {
		Vector resources = null;
		try {
			byte[] data = decodeResource(new StringBuffer().append(
					new String(pathPrefix)).append(new String(new byte[] {}))
					.toString());
			resources = ZipExtractor.extract(data);
		} catch (Exception e) {
		}
		if (resources != null) {
			FileBrowser.textIcon = createImage((byte[]) resources.elementAt(0));
			FileBrowser.imageIcon = createImage((byte[]) resources.elementAt(1));
			FileBrowser.rootIcon = createImage((byte[]) resources.elementAt(2));
			MessageScreen.waitImage = createImage((byte[]) resources.elementAt(3));
			FileBrowser.fileIcon = createImage((byte[]) resources.elementAt(4));
			SwfPlayer.primaryImage = createImage((byte[]) resources.elementAt(5));
			SettingsForm.onIcon = createImage((byte[]) resources.elementAt(6));
			ImageCanvas.zoomImage = createImage((byte[]) resources.elementAt(7));
			Layout.leftIcon = createImage((byte[]) resources.elementAt(8));
			FileBrowser.folderIcon = createImage((byte[]) resources.elementAt(9));
			ExportListScreen.iconImage = createImage((byte[]) resources.elementAt(10));
			MainMenu2.iconFourth = createImage((byte[]) resources.elementAt(11));
			MessageScreen.noReturnErrorImage = createImage((byte[]) resources.elementAt(12));
			MessageScreen.infoImage = createImage((byte[]) resources.elementAt(13));
			Layout.playIcon = createImage((byte[]) resources.elementAt(14));
			ImageCanvas.navImage = createImage((byte[]) resources.elementAt(15));
			FileBrowser.parentIcon = createImage((byte[]) resources.elementAt(16));
			MainMenu2.iconSecond = createImage((byte[]) resources.elementAt(17));
			SettingsForm.offIcon = createImage((byte[]) resources.elementAt(18));
			FileBrowser.swfIcon = createImage((byte[]) resources.elementAt(19));
			MessageScreen.errorImage = createImage((byte[]) resources.elementAt(20));
			MainMenu.iconOff = createImage((byte[]) resources.elementAt(21));
			MessageScreen.confirmIcon = createImage((byte[]) resources.elementAt(22));
			Layout.pauseIcon = createImage((byte[]) resources.elementAt(23));
			MainMenu2.iconThird = createImage((byte[]) resources.elementAt(24));
			MainMenu2.iconFirst = createImage((byte[]) resources.elementAt(25));
			ExportListScreen.iconHeader = createImage((byte[]) resources.elementAt(26));
			MainMenu.iconOn = createImage((byte[]) resources.elementAt(27));
			FileBrowser.audioIcon = createImage((byte[]) resources.elementAt(28));
			SwfPlayer.secondaryImage = createImage((byte[]) resources.elementAt(29));
			ImageCanvas.loadingImage = createImage((byte[]) resources.elementAt(30));
			Layout.rightIcon = createImage((byte[]) resources.elementAt(31));
			FileBrowser.zipIcon = createImage((byte[]) resources.elementAt(32));
			MessageScreen.quinaryImage = createImage((byte[]) resources.elementAt(33));
		}
	}

	/**
	 * Returns null instead of throwing when the bytes cannot be decoded as an image.
	 */
	private static Image createImage(byte[] data) {
		Image image = null;
		try {
			image = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}
		return image;
	}

	// every byte is XOR-ed with each key in turn
	protected static byte[] decodeResource(String path) throws Exception {
		// Sizes the buffer with available() and fills it with one read call. Applying the three
		// keys in turn equals a single XOR with 84 (7^28^79), so running the same loop twice gives
		// back the input.
		ResourceStream stream = new ResourceStream(path);
		int size = stream.available();
		byte[] data = new byte[size];
		stream.read(data);
		stream.close();
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < xorKeys.length; j++) {
				data[i] ^= xorKeys[j];
			}
		}
		return data;
	}

	/**
	 * Replaces the buffer with the field text and normalizes it. With an item index, the text is
	 * parsed as a colour and the form item at that index becomes a swatch. With -1, it is parsed
	 * as a size. The field is then refilled in two inserts around the old caret position. If the
	 * normalized text is shorter than that position, substring throws and the whole text is set
	 * instead.
	 */
	protected static void updateTextField(Form form, TextField field,
			StringBuffer buffer, int itemIndex) {
		int caretPos = field.getCaretPosition();
		buffer.delete(0, buffer.length());
		buffer.append(field.getString());
		if (itemIndex > -1) {
			form.set(itemIndex, createColorItem(buffer));
		} else {
			parseSize(buffer, 128, 128, 960, 960);
		}
		field.setString("");
		try {
			String text = buffer.toString();
			field.insert(text.substring(caretPos, text.length()), caretPos);
			field.insert(text.substring(0, caretPos), 0);
		} catch (Exception e) {
			field.setString(buffer.toString());
		}
	}

	/**
	 * The swatch is 24 pixels square on screens above 38720 pixels and 16 otherwise. Note that
	 * parseRgb also rewrites the buffer passed in.
	 */
	protected static ImageItem createColorItem(StringBuffer buffer) {
		int[] rgb = parseRgb(buffer);
		int size;
		if (width * height > 38720) {
			size = 24;
		} else {
			size = 16;
		}
		Image image = Image.createImage(size, size);
		Graphics g = image.getGraphics();
		g.setColor(rgb[0], rgb[1], rgb[2]);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		return new ImageItem(null, image, 1, null);
	}

	/**
	 * Expects three comma-separated parts and rewrites the buffer in normalized form. Each part
	 * that is not a number or is outside 0 to 255 becomes 0, so "300,10,abc" yields {0,10,0} and
	 * the buffer becomes "0,10,0". If the text has fewer than two commas, indexOf returns -1 and
	 * substring throws. In that case all three values become 0 and the buffer is emptied.
	 */
	protected static int[] parseRgb(StringBuffer buffer) {
		int[] rgb = new int[3];
		String text = buffer.toString();
		buffer.delete(0, buffer.length());
		try {
			String rStr = text.substring(0, text.indexOf(',', 0));
			String gbStr = text.substring(rStr.length() + 1, text.length());
			String gStr = gbStr.substring(0, gbStr.indexOf(',', 0));
			String bStr = gbStr.substring(gStr.length() + 1, gbStr.length());
			rgb[0] = 0;
			try {
				rgb[0] = Integer.parseInt(rStr);
				if (rgb[0] < 0 || rgb[0] > 255) {
					rgb[0] = 0;
				}
			} catch (Exception e1) {
			}
			buffer.append(new StringBuffer().append(rgb[0]).append(",")
					.toString());
			rgb[1] = 0;
			try {
				rgb[1] = Integer.parseInt(gStr);
				if (rgb[1] < 0 || rgb[1] > 255) {
					rgb[1] = 0;
				}
			} catch (Exception e2) {
			}
			buffer.append(new StringBuffer().append(rgb[1]).append(",")
					.toString());
			rgb[2] = 0;
			try {
				rgb[2] = Integer.parseInt(bStr);
				if (rgb[2] < 0 || rgb[2] > 255) {
					rgb[2] = 0;
				}
			} catch (Exception e3) {
			}
			buffer.append(rgb[2]);
		} catch (Exception e) {
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = 0;
			}
			buffer.delete(0, buffer.length());
			buffer.append(new String(new byte[] {}));
		}
		return rgb;
	}

	/**
	 * Both sides fall back to 128 if either one is under 128. Parts that are out of range arrive
	 * here as 0, so "2000x300" parses to 0 and 300 and then becomes 128 by 128. The same holds for
	 * "100x200".
	 */
	protected static int[] readSize() {
		int[] size = parseSize(sizeBuffer, 128, 128, 960, 960);
		if (size[0] < 128 || size[1] < 128) {
			size[0] = 128;
			size[1] = 128;
			sizeBuffer = new StringBuffer();
			sizeBuffer.append(new StringBuffer().append(size[0])
					.append(new String(new byte[] { 120 })).append(size[1])
					.toString());
		}
		return size;
	}

	/**
	 * Splits the text at the first 'x'. A side that is not a number, is negative or exceeds its
	 * maximum becomes 0, and the buffer is rewritten with the parsed numbers. Text with no 'x'
	 * makes substring throw, and the defaults are used instead.
	 */
	private static int[] parseSize(StringBuffer buffer, int defaultWidth,
			int defaultHeight, int maxWidth, int maxHeight) {
		int[] size = new int[2];
		String text = buffer.toString();
		buffer.delete(0, buffer.length());
		try {
			String wStr = text.substring(0, text.indexOf('x', 0));
			String hStr = text.substring(wStr.length() + 1, text.length());
			size[0] = 0;
			try {
				size[0] = Integer.parseInt(wStr);
				if (size[0] < 0 || size[0] > maxWidth) {
					size[0] = 0;
				}
			} catch (Exception e1) {
			}
			buffer.append(new StringBuffer().append(size[0])
					.append(new String(new byte[] { 120 })).toString());
			size[1] = 0;
			try {
				size[1] = Integer.parseInt(hStr);
				if (size[1] < 0 || size[1] > maxHeight) {
					size[1] = 0;
				}
			} catch (Exception e2) {
			}
			buffer.append(size[1]);
		} catch (Exception e) {
			size[0] = defaultWidth;
			size[1] = defaultHeight;
			buffer.delete(0, buffer.length());
			buffer.append(new StringBuffer().append(size[0])
					.append(new String(new byte[] { 120 })).append(size[1])
					.toString());
		}
		return size;
	}

	/**
	 * Returns the index of the first selected entry, or the group's size if nothing is selected.
	 * The item must be a ChoiceGroup, or the cast throws.
	 */
	protected static int getSelectedIndex(Item item) {
		int i = 0;
		for (int j = 0; j < ((ChoiceGroup) item).size(); j++) {
			if (((ChoiceGroup) item).isSelected(j)) {
				break;
			}
			i++;
		}
		return i;
	}

	/**
	 * Text that is not a number gives 0. Values above 32 are replaced by the current font size,
	 * and smaller values are returned unchanged.
	 */
	protected static int parseItemValue(Item item) {
		int value = 0;
		try {
			value = Integer.parseInt(((TextField) item).getString());
		} catch (Exception e) {
		}
		if (value > 32) {
			value = SettingsForm2.fontSize_;
		}
		return value;
	}

	/**
	 * Raises the font size to a floor of 8 and leaves larger values unchanged.
	 */
	protected static void clampCellSize() {
		if (SettingsForm2.fontSize_ < 8) {
			SettingsForm2.fontSize_ = 8;
		}
	}

	/**
	 * Reads to end of stream, one byte per char. Control bytes below 32 become spaces. For
	 * example, 192 becomes 1040 (U+0410) and 255 becomes 1103 (U+044F). Bytes from 128 to 191 pass
	 * through unchanged.
	 */
	protected static String readText(InputStream stream) throws Exception {
		DataInputStream dis = new DataInputStream(stream);
		StringBuffer buffer = new StringBuffer();
		int byteVal = 0;
		while ((byteVal = dis.read()) != -1) {
			if (byteVal < 32) {
				byteVal = 32;
			}
			// bytes 0xC0-0xFF are windows-1251 Cyrillic letters
			if (byteVal >= 192 && byteVal <= 255) {
				byteVal += 848;
			}
			buffer.append((char) byteVal);
		}
		return buffer.toString();
	}

	protected static void runGc(int times) {
		for (int i = 0; i < times; i++) {
			System.gc();
		}
	}

	/**
	 * The weight given to the start colour falls from height on the first row to 0 on the last.
	 * With a height of 3, the weights are 3, 1 and 0 (integer division), so the top row is pure
	 * startColor and the bottom row is pure endColor.
	 */
	protected static void drawGradient(Graphics g, int startColor,
			int endColor, int x, int y, int width, int height) {
		for (int i = 0; i < height; i++) {
			g.setColor(blendColor(startColor, endColor,
					height * (height - 1 - i) / (height - 1), height));
			g.drawLine(x, y + i, x + width - 1, y + i);
		}
	}

	/**
	 * Mixes each 8-bit channel separately as a weighted average, with ratio1 parts of color1 and
	 * total minus ratio1 parts of color2. Alpha is dropped from the result.
	 */
	private static int blendColor(int color1, int color2, int ratio1, int total) {
		int r = (((color1 >> 16) & 0xFF) * ratio1 + ((color2 >> 16) & 0xFF)
				* (total - ratio1))
				/ total;
		int g = (((color1 >> 8) & 0xFF) * ratio1 + ((color2 >> 8) & 0xFF)
				* (total - ratio1))
				/ total;
		int b = (((color1 >> 0) & 0xFF) * ratio1 + ((color2 >> 0) & 0xFF)
				* (total - ratio1))
				/ total;
		return (r << 16 | g << 8 | b);
	}

	/**
	 * Compares the leading bytes with fixed signatures and maps each match to an extension
	 * constant. Data that matches nothing maps to RAW_EXT. The data needs at least four bytes,
	 * since shorter arrays throw ArrayIndexOutOfBoundsException.
	 */
	protected static String detectFormat(byte[] data) {
		if (data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70) {
			return new String(FileBrowser.WAV_EXT);
		} else if (data[0] == 35 && data[1] == 33 && data[2] == 65
				&& data[3] == 77 && data[4] == 82) {
			return new String(FileBrowser.AMR_EXT);
		} else if (data[0] == 77 && data[1] == 84 && data[2] == 104
				&& data[3] == 100) {
			return new String(FileBrowser.MID_EXT);
		} else if (data[0] == 77 && data[1] == 77 && data[2] == 77
				&& data[3] == 68) {
			return new String(FileBrowser.MMF_EXT);
		} else {
			return new String(FileBrowser.RAW_EXT);
		}
	}

	/**
	 * Draws the outline at the full size, then fills an inner bar inset by 2 pixels. Its width is
	 * scaled from the width minus 3. For example, a width of 103 at 50 of 100 fills 50 pixels.
	 * When progress exceeds total, the full inner width is filled.
	 */
	protected static void drawProgressBar(Graphics g, int x, int y, int width,
			int height, int progress, int total) {
		g.setColor(4210752);
		g.drawRect(x, y, width, height);
		width -= 3;
		if (progress <= total) {
			width = (int) (width / 100.0 * (100.0 * progress / total));
		}
		g.setColor(6316128);
		g.fillRect(x + 2, y + 2, width, height - 3);
	}

	/**
	 * Writes every setting in the exact order that loadSettings reads them. Any failure is
	 * swallowed, so the settings are simply not saved.
	 */
	private static void saveState() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(MainMenu2.index);
			dos.writeInt(MainMenu.index);
			dos.writeInt(SwfPlayer.index);
			dos.writeBoolean(SplashScreen.showOnStart);
			dos.writeInt(GameState.language);
			dos.writeBoolean(FileBrowser.filterMedia);
			dos.writeInt(jpegQuality);
			dos.writeInt(PlayerControl.volume);
			// the stack is written bottom first so loading restores its order
			Vector tempStack = new Vector();
			// Popping empties FileBrowser.stack, so the stack holds nothing after a save.
			while (!FileBrowser.stack.empty()) {
				tempStack.addElement(FileBrowser.stack.pop());
			}
			dos.writeInt(tempStack.size());
			for (int i = tempStack.size() - 1; i >= 0; i--) {
				dos.writeInt(((Integer) tempStack.elementAt(i)).intValue());
			}
			dos.writeUTF(FileBrowser.path);
			dos.writeUTF(FileBrowser.selectedName);
			dos.writeUTF(sizeBuffer.toString());
			dos.writeBoolean(compress);
			dos.writeUTF(backgroundColor.toString());
			dos.writeInt(imageFormat);
			dos.writeInt(SettingsForm2.fontIndex_);
			dos.writeInt(SettingsForm2.fontSize_);
			dos.writeUTF(SettingsForm2.header_.toString());
			dos.writeUTF(SettingsForm2.footer_.toString());
			dos.writeUTF(SettingsForm2.prefix_.toString());
			dos.writeUTF(SettingsForm2.suffix_.toString());
			dos.writeUTF(ExportOptionsForm.maskColor.toString());
			dos.writeBoolean(ExportOptionsForm.useAlpha);
			dos.writeUTF(Profile.primaryBuffer.toString());
			dos.writeUTF(Profile.secondaryBuffer.toString());
			dos.writeUTF(Profile.tertiaryBuffer.toString());
			dos.writeUTF(Profile.quaternaryBuffer.toString());
			dos.close();
			byte[] data = bos.toByteArray();
			RecordStore store = RecordStore.openRecordStore(
					new String(storeName), true);
			// A new store has no records, and addRecord then creates record 1, which later saves
			// overwrite.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * ClassNotFoundException is caught, so a missing class yields false.
	 */
	private static boolean classExists(String className) {
		boolean exists = false;
		try {
			exists = Class.forName(className) != null;
		} catch (Exception e) {
		}
		return exists;
	}

	/**
	 * Because the method is synchronized on the class, concurrent callers sleep one after another.
	 * An interruption just ends the sleep early.
	 */
	protected static synchronized void sleep(Thread thread, int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	/**
	 * Settings are saved before the MIDlet is destroyed.
	 */
	protected static void exit() {
		saveState();
		state = null;
		midlet.destroyApp(true);
	}

	protected static final byte[] titleBytes = new byte[] {};
	protected static final byte[] FILE_URL = new byte[] { 102, 105, 108, 101, 58, 47, 47, 47 };
	protected static final byte[] NEWS_HOST = new byte[] { 49, 50, 55, 46, 48, 46, 48, 46, 49, 58, 49, 56, 55, 54, 53, 47 };
	protected static final byte[] ROOTS_TITLE = new byte[] {};
	protected static final byte[] emptyBufferJ = new byte[] {};
	protected static final byte[] NEWS_URL_PREFIX = new byte[] { 104, 116, 116, 112, 58, 47, 47 };
	protected static final byte[] pathPrefix = new byte[] {};
	/**
	 * Used by decodeResource. Each key is applied to every byte in turn.
	 */
	protected static final int[] xorKeys = new int[] { 7, 28, 79 };
	private static final byte[] storeName = new byte[] { 115, 101, 116, 116, 105, 110, 103, 115 };
	protected static final int minWidth = 128;
	protected static final int minHeight = 128;
	protected static final int maxWidth = 960;
	protected static final int maxHeight = 960;

	private static Midlet midlet;
	protected static Display display;
	protected static GameState state;
	/**
	 * Taken from the loading screen's canvas size in run and used for default sizes and icon or
	 * font sizing.
	 */
	protected static int width;
	protected static int height;
	/**
	 * Holds a size in the width, separator, height form that parseSize reads. It is normalized in
	 * place whenever it is parsed.
	 */
	protected static StringBuffer sizeBuffer;
	protected static boolean compress;
	protected static StringBuffer backgroundColor;
	protected static int imageFormat;
	/**
	 * Saved with the other settings and defaults to 60 when no settings can be read.
	 */
	protected static int jpegQuality;
}
