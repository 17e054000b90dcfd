/*
 * Builds a one-frame SWF from a sound file. The file's bytes become sound 1 (PCM from WAV chunks,
 * or MP3 frames found by scanning their headers), which starts at once over a bordered panel with
 * a bar (shape 2) and the title as text 4 in the resource font. write makes its session calls in a
 * fixed order: header, definitions, placements, showFrame, then finish. Sizes are held in twips,
 * and the rectangles get pixels, which are twips divided by 20.
 */
package app.image;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Writes a sound file of the current folder as an SWF there: the sound (PCM from WAV, MP3 as MP3) is
 * DefineSound 1 and starts in the first frame, above a panel with the title in the chosen font.
 */
class ExportTask extends FileWriteThread {

	private String source;
	private int width;
	private int height;
	private String fontPath;
	private int fontSize;
	private Item2 textColor;
	private Item2 backgroundColor;
	private Item2 panelColor;
	private Item2 borderColor;
	private Item2 barColor;

	protected ExportTask(String source, String title, int[] size, String fontPath, int fontSize, int[] textRgb,
			int[] backgroundRgb, int[] panelRgb, int[] borderRgb, int[] barRgb) {
		super(null, title, new String(FileBrowser.SWF_EXT), null);
		this.source = source;
		// twips, 20 per pixel
		width = size[0] * 20;
		height = size[1] * 20;
		this.fontPath = fontPath;
		// The font size is kept in twips as well: 12 px becomes 240, the value used in the
		// examples below.
		this.fontSize = fontSize * 20;
		// Each RGB array needs at least three entries, or the constructor throws.
		textColor = new Item2(textRgb[0], textRgb[1], textRgb[2]);
		backgroundColor = new Item2(backgroundRgb[0], backgroundRgb[1], backgroundRgb[2]);
		panelColor = new Item2(panelRgb[0], panelRgb[1], panelRgb[2]);
		borderColor = new Item2(borderRgb[0], borderRgb[1], borderRgb[2]);
		barColor = new Item2(barRgb[0], barRgb[1], barRgb[2]);
	}

	protected void write(OutputStream stream) throws Throwable {
		byte[] data = AudioPlayer.readFile(source);
		SwfWriter swf = new SwfWriter(stream);
		RemoteSession session = new DeflateOutput(swf);
		swf.setCompressed(AppMain.compress);
		session.writeHeader(6, -1L, width, height, 12, -1);
		session.setBackgroundColor(backgroundColor);

		// Anything not detected as WAV takes the MP3 path, which throws when no MP3 frame is
		// found.
		if (AppMain.detectFormat(data).equals(new String(FileBrowser.WAV_EXT))) {
			SampleSource sound = readWav(data);
			session.defineSound(1, sound.getFormat(), sound.getRateCode(), sound.is16Bit(), sound.isStereo(),
					sound.getSampleCount(), sound.getData());
		} else {
			writeMp3(session, data);
		}
		session.startSound(1, new SoundInfo(true, false, null, -1, -1, 0));

		// The panel is two font sizes tall in the middle of the frame, the bar a little below it.
		int top = (height - fontSize * 2) / 40;
		// top is in pixels. For a 240 px frame and a 12 px font, (4800 - 480) / 40 = 108, which
		// centres the 24 px panel.
		ShapeBuilder panel = new ShapeBuilder();
		PageRenderer.drawRect(panel, borderColor, 0, top, width / 20, fontSize / 10);
		PageRenderer.drawRect(panel, panelColor, 1, top + 1, width / 20 - 2, fontSize / 10 - 2);
		PageRenderer.drawRect(panel, barColor, 16, top + fontSize / 10 + 8, width / 20 - 32, 2);
		panel.writeTo(session.defineShape2(2, new FrameSizeReader(0, 0, width, height)));

		Hashtable chars = new Hashtable();
		PageRenderer.registerChars(chars, name);
		PageRenderer.registerChars(chars, new String(new byte[] {95}));
		int[] glyphCodes = new int[chars.size()];
		int[] glyphWidths = new int[chars.size()];
		Hashtable fontTable = PageRenderer.buildGlyphTable(FontData.loadFont(new ResourceStream(fontPath)), 3,
				fontSize, chars, glyphCodes, glyphWidths, session);
		// The baseline sits 160/1024 of an em above the box bottom: 240 - 38400 / 1024 = 203
		// twips.
		PageRenderer.GlyphRun run = new PageRenderer.GlyphRun(textColor, 0, fontSize - fontSize * 160 / 1024);
		run.addText(name, fontTable, glyphWidths);
		Cursor text = session.defineText(4, new FrameSizeReader(0, 0, run.getWidth(), fontSize), new Matrix());
		PageRenderer.writeRun(run, text, 3, fontSize);
		text.done();

		session.placeObject(false, -1, 1, 2, new Matrix(0, 0), null, -1, null, 0);
		// The text is centred across the frame and starts half a font size below the panel top, so
		// its one-font-size box sits mid-panel: 108 * 20 + 120 = 2280 twips.
		session.placeObject(false, -1, 2, 4, new Matrix((width - run.getWidth()) / 2, top * 20 + fontSize / 2), null, -1, null, 0);
		session.showFrame();
		session.finish();
	}

	// PCM from the fmt and data chunks; the rate goes in as whole kHz (44100 -> 44000) as SoundReader expects.
	protected static SampleSource readWav(byte[] data) throws Exception {
		int channels = 0;
		int rate = 0;
		int bits = 0;
		// Chunks start after the 12-byte RIFF header. Each step skips the 8-byte header, the size
		// and a pad byte when the size is odd, so a size of 17 moves 26 bytes.
		for (int pos = 12; pos + 8 <= data.length; pos += 8 + readLe(data, pos + 4, 4) + (data[pos + 4] & 1)) {
			if (data[pos] == 'f' && data[pos + 1] == 'm') {
				channels = readLe(data, pos + 10, 2);
				rate = readLe(data, pos + 12, 4);
				bits = readLe(data, pos + 22, 2);
			} else if (data[pos] == 'd' && data[pos + 1] == 'a') {
				// Block size is channels * bits / 8, which gives 4 for 16-bit stereo. A data chunk
				// met before fmt leaves all three values at 0.
				return SoundReader.readSoundData(new ByteArrayInputStream(data, pos + 8, readLe(data, pos + 4, 4)), pos + 8,
						channels * bits / 8, rate / 1000 * 1000, channels == 2, bits == 16);
			}
		}
		throw new Exception();
	}

	// MP3 frames as they are, after the two-byte seek count; rate, channels and samples from the frame headers.
	private static void writeMp3(RemoteSession session, byte[] data) throws Exception {
		int start = 0;
		if (data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			// The ID3v2 size is four 7-bit digits: 0, 0, 2, 1 gives a start of 10 + 257 = 267.
			start = 10 + (data[6] << 21 | data[7] << 14 | data[8] << 7 | data[9]);
		}
		int pos = start;
		int frames = 0;
		int version = 0;
		int rate = 0;
		int mode = 0;
		while (pos + 4 <= data.length && (data[pos] & 0xff) == 0xff && (data[pos + 1] & 0xe0) == 0xe0) {
			version = data[pos + 1] >> 3 & 3;
			// Version 3 keeps the table rate, version 2 halves it and any other version quarters
			// it, so index 0 at version 2 gives 22050.
			rate = new int[] {44100, 48000, 32000, 0}[data[pos + 2] >> 2 & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
			int kbps = (version == 3 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}
					: new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0})[data[pos + 2] >> 4 & 15];
			mode = data[pos + 3] >> 6 & 3;
			if (kbps == 0 || rate == 0) {
				break;
			}
			// Frame length includes the padding bit: 144 * 128 * 1000 / 44100 = 417 for 128 kbps
			// at 44100 Hz.
			pos += (version == 3 ? 144 : 72) * kbps * 1000 / rate + (data[pos + 2] >> 1 & 1);
			frames++;
		}
		if (frames == 0) {
			throw new Exception();
		}
		byte[] sound = new byte[Math.min(pos, data.length) - start + 2];
		System.arraycopy(data, start, sound, 2, sound.length - 2);
		// Rate, channels and sample count come from the last header scanned; mode 3 is single
		// channel.
		session.defineSound(1, 2, rate >= 44100 ? 3 : rate >= 22050 ? 2 : rate >= 11025 ? 1 : 0, true, mode != 3,
				frames * (version == 3 ? 1152 : 576), sound);
	}

	private static int readLe(byte[] data, int pos, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) {
			// The highest byte is taken first and shifted up, so the hex bytes 44 AC 00 00 give
			// 44100.
			v = v << 8 | data[pos + i] & 0xff;
		}
		return v;
	}
}
