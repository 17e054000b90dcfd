/*
 * STAND-IN FOR A SOUND DEVICE. Not part of the program; it only lets the program's player code run on a
 * machine without a sound card. Java Sound finds it through META-INF/services when this folder (or its jar)
 * is on the class path. It offers one mixer whose Clip takes any PCM data, plays nothing, keeps time by the
 * clock (frame rate) and sends a STOP event when the end of the data is reached. stop() only pauses
 * (no event). There are no controls (no volume). The same line is also a SourceDataLine that takes what is
 * written at the pace of its frame rate (the MIDI synthesizer writes into one). See README for how it is built.
 */
package soundstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StubMixerProvider extends MixerProvider {

	static final Mixer.Info INFO = new Mixer.Info("Stub sound device", "stubs", "stand-in, plays nothing", "1.0") {};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != null && info != INFO) {
			throw new IllegalArgumentException();
		}
		return new StubMixer();
	}

	/** Line members shared by the mixer and the clip: always open, no controls. */
	static abstract class StubLine implements Line {
		public void open() throws LineUnavailableException {}
		public void close() {}
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type type) { return false; }
		public Control getControl(Control.Type type) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}

	static class StubMixer extends StubLine implements Mixer {
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { new DataLine.Info(Clip.class, null), new DataLine.Info(SourceDataLine.class, null) }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return getTargetLineInfo(); }
		public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(StubClip.class); }
		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
		public void unsynchronize(Line[] lines) { throw new IllegalArgumentException(); }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) {
				throw new LineUnavailableException();
			}
			return new StubClip();
		}
	}

	static class StubClip extends StubLine implements Clip, SourceDataLine, Runnable {
		private final Vector<LineListener> listeners = new Vector<LineListener>();
		private AudioFormat format;
		private int frames;
		private int bufferSize;
		private long position;   // frames, while stopped or at startTime
		private long startTime;  // ms, while running
		private boolean running;
		private int runs;        // start() count; a timer thread ends when another start() follows

		public Line.Info getLineInfo() { return new DataLine.Info(Clip.class, format); }
		public boolean isOpen() { return format != null; }
		public void addLineListener(LineListener listener) { listeners.addElement(listener); }
		public void removeLineListener(LineListener listener) { listeners.removeElement(listener); }

		/**
		 * Data and offset are ignored and only bufferSize counts; a real Clip loads the samples to
		 * play them.
		 */
		public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
			this.format = format;
			this.bufferSize = bufferSize;
			frames = bufferSize / Math.max(1, format.getFrameSize());
		}

		public void open(AudioFormat format, int bufferSize) {
			open(format, null, 0, bufferSize);
			frames = Integer.MAX_VALUE;
		}

		public void open(AudioFormat format) {
			open(format, format.getFrameSize() * (int) format.getFrameRate() / 10);
		}

		// SourceDataLine: takes the bytes as if they were played.
		public int write(byte[] data, int offset, int length) {
			try {
				Thread.sleep((long) (length / format.getFrameSize() * 1000 / format.getFrameRate()));
			} catch (InterruptedException e) {
			}
			return length;
		}

		public void open(AudioInputStream stream) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			open(stream.getFormat(), out.toByteArray(), 0, out.size());
		}

		public synchronized void start() {
			if (!running) {
				running = true;
				startTime = System.currentTimeMillis();
				Thread timer = new Thread(this);
				timer.setDaemon(true);
				timer.start();
			}
		}

		public synchronized void stop() {
			position = getLongFramePosition();
			running = false;
		}

		/**
		 * Unlike a real Clip, close only stops: isOpen() stays true and no CLOSE event is sent.
		 */
		public void close() {
			stop();
		}

		public void run() {
			int run;
			synchronized (this) {
				run = ++runs;
			}
			while (true) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				synchronized (this) {
					if (!running || run != runs) {
						return;
					}
					if (getLongFramePosition() >= frames) {
						running = false;
						position = frames;
						break;
					}
				}
			}
			LineEvent event = new LineEvent(this, LineEvent.Type.STOP, frames);
			for (int i = 0; i < listeners.size(); i++) {
				listeners.elementAt(i).update(event);
			}
		}

		public synchronized long getLongFramePosition() {
			if (!running) {
				return position;
			}
			return Math.min(frames, position + (long) ((System.currentTimeMillis() - startTime) * format.getFrameRate() / 1000));
		}

		public synchronized void setFramePosition(int frame) {
			position = Math.max(0, Math.min(frames, frame));
			startTime = System.currentTimeMillis();
		}

		public void setMicrosecondPosition(long microseconds) { setFramePosition((int) (microseconds * format.getFrameRate() / 1000000)); }
		public int getFramePosition() { return (int) getLongFramePosition(); }
		public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1000000 / format.getFrameRate()); }
		public int getFrameLength() { return frames; }
		public long getMicrosecondLength() { return (long) (frames * 1000000L / format.getFrameRate()); }
		/**
		 * Loop points and loop(count) do nothing here; a real Clip's loop starts playback and
		 * repeats.
		 */
		public void setLoopPoints(int start, int end) {}
		public void loop(int count) {}
		/**
		 * Returns at once here; a real line's drain blocks until the queued data has played.
		 */
		public void drain() {}
		public void flush() {}
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return bufferSize; }
		public int available() { return bufferSize; }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
	}
}
