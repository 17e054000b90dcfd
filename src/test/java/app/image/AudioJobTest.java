/*
 * Drives the running program through Emu to test the audio player and the WAV-to-SWF export on
 * files written into c/snd/. Setup makes two zero-filled WAV files, a one-note MIDI file and a
 * long WAV in a subfolder. It then opens c/snd/ from the main menu, so each test begins on that
 * list. Player state is read by reflection on PlayerControl fields and checked by polling, because
 * keys are handled asynchronously.
 */
package app.image;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The audio jobs from the program's start on files in c/snd/: the player and sound to SWF. Needs the sound-device
 * stand-in (stubs/sound) on the class path.
 */
public class AudioJobTest {

	static void wav(String name, float rate, int bits, int channels, int frames) throws Exception {
		// Signed only for 16 bit, since 8-bit WAV samples are unsigned; the last argument makes it
		// little-endian.
		AudioFormat f = new AudioFormat(rate, bits, channels, bits == 16, false);
		// Frame size is bytes per sample times channels, so 3307 frames of 8-bit mono take 3307
		// bytes and 4410 frames of 16-bit stereo take 17640.
		byte[] pcm = new byte[frames * f.getFrameSize()];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, frames), AudioFileFormat.Type.WAVE,
				new File(Emu.root(), "snd/" + name));
	}

	static Object control(String field) throws Exception {
		return Emu.get("PlayerControl", field);
	}

	/** Waits until the player has loaded its item (Layout ignores keys while loading). */
	static Displayable loaded(String title) throws Exception {
		long end = System.currentTimeMillis() + Emu.timeout;
		while (System.currentTimeMillis() < end) {
			Displayable d = Emu.current();
			// Matching the title as well keeps the screen of the previous item from passing.
			if (d.getClass().getSimpleName().equals("AudioPlayer") && title.equals(d.getTitle())
					&& !((Boolean) Emu.get(d, "needsRedraw")).booleanValue()) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not loaded: " + title + ", current: " + Emu.current());
	}

	/** Keys go through the emulator's event queue: waits until the PlayerControl field has the value. */
	static void expect(String field, Object value) throws Exception {
		long end = System.currentTimeMillis() + Emu.timeout;
		// Compared with equals, so the expected value must be boxed as the same type as the field.
		while (!control(field).equals(value) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Asserts once more so that a timeout fails showing the field name and both values.
		assertEquals(field, value, control(field));
	}

	@BeforeClass
	public static void startInSnd() throws Exception {
		new File(Emu.root(), "snd").mkdirs();
		wav("a.wav", 11025, 8, 1, 3307);
		wav("b.wav", 22050, 16, 2, 4410);
		Sequence s = new Sequence(Sequence.PPQ, 480);
		s.createTrack().add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 240));
		MidiSystem.write(s, 0, new File(Emu.root(), "snd/c.mid"));
		new File(Emu.root(), "snd/long").mkdirs();
		// 2,300,000 frames at 1000 Hz play for 2300 s, beyond the 2200 s the seek test starts
		// from.
		wav("long/d.wav", 1000, 8, 1, 2300000);
		Emu.start();
		Emu.waitFor("MainMenu2");
		Emu.select(0);
		FilesJobTest.list(null);
		FilesJobTest.open("c/");
		FilesJobTest.open("snd/");
	}

	@Test
	public void playerPlaysStopsChangesVolumeEndsAndMoves() throws Exception {
		List snd = (List) Emu.current();
		Emu.select(FilesJobTest.indexOf(snd, "a.wav"));
		loaded("a.wav");
		expect("ready", Boolean.TRUE);
		Emu.key('5');
		expect("playing", Boolean.TRUE);
		// While playing, the position must advance in 100 ms; once paused, it must not move.
		Thread.sleep(100);
		Player p = (Player) control("player");
		assertTrue(p.getMediaTime() > 0);
		Emu.key('5');
		expect("playing", Boolean.FALSE);
		long at = p.getMediaTime();
		Thread.sleep(100);
		assertEquals(at, p.getMediaTime());

		Integer volume = (Integer) control("volume");
		Emu.key('8');
		// Key 8 lowers the volume by 20, and key 2 raises it by the same step back to the start
		// value.
		expect("volume", new Integer(volume.intValue() - 20));
		Emu.key('2');
		expect("volume", volume);

		Emu.key('5');
		// 3307 frames at 11025 Hz last 0.3 s, so resuming plays out to the end.
		expect("ended", Boolean.TRUE);

		// Key 6 moves to the next sound and 4 to the previous; after c.mid the next one is a.wav
		// again.
		Emu.key('6');
		loaded("b.wav");
		expect("ready", Boolean.TRUE);
		Emu.key('6');
		Displayable midi = loaded("c.mid");
		expect("ready", Boolean.TRUE);
		Emu.key('5');
		expect("ended", Boolean.TRUE);
		Emu.key('6');
		loaded("a.wav");
		Emu.key('4');
		// assertSame shows that going back returns the same c.mid screen object, not a new one.
		assertSame(midi, loaded("c.mid"));
		Emu.command(FilesJobTest.t(38));
		// The command labelled with text 38 leaves the player for the file list titled c/snd/.
		assertEquals("c/snd/", FilesJobTest.list(midi).getTitle());
	}

	/** Past 35.8 minutes the position in ms and the seek in microseconds no longer fit an int. */
	@Test
	public void seekBackWorksPastThirtyFiveMinutes() throws Exception {
		Emu.select(FilesJobTest.indexOf(FilesJobTest.open("long/"), "d.wav"));
		Displayable d = loaded("d.wav");
		expect("ready", Boolean.TRUE);
		Player p = (Player) control("player");
		// 2,200,000,000 µs is 2200 s, past Integer.MAX_VALUE, which is 2,147,483,647.
		p.setMediaTime(2200000000L);
		Emu.hold('1', 150);
		long at = p.getMediaTime();
		// Holding 1 for 150 ms must seek back to a position below 2200 s but within 50 s of it.
		assertTrue("back from 2200 s: " + at, at > 2150000000L && at < 2200000000L);
		Emu.command(FilesJobTest.t(38));
		FilesJobTest.list(d);
		// Opening "..", the parent entry of long/, leads back to c/snd/.
		assertEquals("c/snd/", FilesJobTest.open("...").getTitle());
	}

	@Test
	public void wavToSwfHasTheSoundReadBackWithSwfReader() throws Exception {
		List snd = (List) Emu.current();
		Emu.select(FilesJobTest.indexOf(snd, "b.wav"));
		loaded("b.wav");
		// Command text 37 starts the SWF export, whose Profile screen is confirmed with command
		// text 4.
		Emu.command(FilesJobTest.t(37));
		Emu.waitFor("Profile");
		Emu.command(FilesJobTest.t(4));
		assertTrue(FilesJobTest.indexOf(FilesJobTest.list(snd), "b.swf") > 0);

		final Hashtable tags = new Hashtable();
		// Reads the written file with the program's own SwfReader, keeping the body of the last
		// tag of each type.
		new SwfReader(new DataSink() {
			public void writeHeader(int version, long length, int w, int h, int rate, int frames) {
			}

			public void write(int type, boolean longTag, byte[] body) {
				tags.put(new Integer(type), body);
			}
		}, new FileInputStream(new File(Emu.root(), "snd/b.swf"))).parse();
		byte[] sound = (byte[]) tags.get(new Integer(14));
		// Tag 14 is DefineSound; its first two bytes, low byte first, are the sound id 1.
		assertEquals(1, sound[0] + (sound[1] << 8));
		// (3 << 4) | (2 << 2) | 2 | 1 = 59: format in the top four bits, rate code 2, then the
		// 16-bit and stereo bits.
		assertEquals("format 3, 22 kHz, 16 bit, stereo", (3 << 4) | (2 << 2) | 2 | 1, sound[2] & 0xff);
		// The sample count fills bytes 3 to 6, and three of them are checked. After these 7 header
		// bytes come 4410 × 4 = 17640 sample bytes, 2 bytes for each of 2 channels.
		assertEquals(4410, (sound[3] & 0xff) | (sound[4] & 0xff) << 8 | (sound[5] & 0xff) << 16);
		assertEquals(4410 * 4, sound.length - 7);
		// Tag 15 is StartSound.
		assertNotNull("StartSound", tags.get(new Integer(15)));
	}
}
