package app.image;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: MicroEmulator booted in-process, headless (see ../shared/HOST.md "Tests"). start() runs the
 * MIDlet the emulator's way (its own class loader: read program classes by reflection, screens by simple name);
 * a second start() is a restart with fresh statics. Record stores are files under user.home (target/home),
 * emptied at the first boot of each test JVM, so each test class begins as a new user.
 */
public class Emu {
	/** The MIDlet class: the one AppMain's constructor takes. */
	public static final String MIDLET = AppMain.class.getDeclaredConstructors()[0].getParameterTypes()[0].getName();
	/**
	 * Milliseconds allowed for every poll loop.
	 */
	public static long timeout = 10000;
	static Common common;
	static MIDlet midlet;
	static Thread recorder;
	/** Simple class names of the screens seen since the last start(), in order (polled every 2 ms). */
	public static final Vector seen = new Vector();

	public static MIDlet start() throws Exception {
		// A MIDlet that is still running is destroyed first, so the restart begins with fresh
		// statics.
		if (midlet != null && !ended()) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
		if (common == null) {
			// Only at the first boot of this JVM: the suite- folders are deleted so old record
			// stores are gone.
			File home = new File(System.getProperty("user.home"), ".microemulator");
			File[] old = home.listFiles();
			for (int i = 0; old != null && i < old.length; i++) {
				if (old[i].getName().startsWith("suite-")) {
					delete(old[i]);
				}
			}
			// Headless builds its emulator in its constructor; the field is read to drive it
			// directly.
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			common = (Common) f.get(new Headless());
			// Record stores are kept as files, and the file system connection comes from the named
			// implementation.
			List args = new ArrayList();
			args.add("--rms");
			args.add("file");
			args.add("--impl");
			args.add("org.microemu.cldc.file.FileSystem");
			args.add(MIDLET);
			common.initParams(args, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
		seen.removeAllElements();
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		// One recorder for the whole JVM, a daemon so it does not keep the JVM alive.
		if (recorder == null) {
			recorder = new Thread() {
				public void run() {
					while (true) {
						try {
							Displayable d = current();
							String name = d == null ? null : d.getClass().getSimpleName();
							// Only changes are recorded; a screen shown for less than the 2 ms
							// poll can be missed.
							if (name != null && (seen.isEmpty() || !name.equals(seen.lastElement()))) {
								seen.addElement(name);
							}
							Thread.sleep(2);
						} catch (Throwable e) {
						}
					}
				}
			};
			recorder.setDaemon(true);
			recorder.start();
		}
		return midlet;
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** The MIDlet called notifyDestroyed(). */
	public static boolean ended() {
		// The context is null once the MIDlet has been destroyed.
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	public static Displayable current() {
		return access().getCurrent();
	}

	/** Polls until the current screen's class has this simple name (or ends with "$" + it); fails on timeout. */
	public static Displayable waitFor(String simpleName) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (d != null && (d.getClass().getName().equals("app.image." + simpleName)
					|| d.getClass().getSimpleName().equals(simpleName))) {
				return d;
			}
			Thread.sleep(50);
		}
		Displayable d = current();
		throw new AssertionError("timeout waiting for " + simpleName + ", current: "
				+ (d == null ? null : d.getClass().getName()));
	}

	public static Displayable waitFor(Class c) throws Exception {
		return waitFor(c.getSimpleName());
	}

	/** Polls until the current screen differs from this one. */
	public static Displayable waitChange(Displayable from) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end) {
			if (current() != from) {
				return current();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("screen did not change from " + from);
	}

	public static Vector commands() throws Exception {
		// getCommands is not public, so it is called through reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(current());
	}

	/** Fires the current screen's command whose label (or long label) equals or starts with label. */
	public static void command(String label) throws Exception {
		Vector v = commands();
		for (int i = 0; i < v.size(); i++) {
			Command c = (Command) v.elementAt(i);
			// Prefix match in addCommand order: the first command that matches wins.
			if (c.getLabel().startsWith(label)
					|| (c.getLongLabel() != null && c.getLongLabel().startsWith(label))) {
				access().commandAction(c, current());
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current());
	}

	/** Fires the current screen's command number index (order of addCommand). */
	public static void command(int index) throws Exception {
		access().commandAction((Command) commands().elementAt(index), current());
	}

	/** Selects list entry index of the current List and fires List.SELECT_COMMAND (implicit list selection). */
	public static void select(int index) throws Exception {
		javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current();
		l.setSelectedIndex(index, true);
		access().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, l);
	}

	/** Key press and release (Canvas key codes: '0'..'9', -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft). */
	public static void key(int code) {
		access().keyPressed(code);
		access().keyReleased(code);
	}

	/** Holds a key down for ms milliseconds (for screens that poll the held key, e.g. the text view). */
	public static void hold(int code, long ms) throws Exception {
		access().keyPressed(code);
		Thread.sleep(ms);
		access().keyReleased(code);
		// Gives the screen time to react to the release.
		Thread.sleep(100);
	}

	/** Paints the current screen into an offscreen image (runs a Canvas's paint code). */
	public static void paint() {
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(
				current().getWidth(), current().getHeight());
		access().paint(img.getGraphics());
	}

	/** The file root "c/" on disk (file:///c/ in the program); created when missing. */
	public static File root() {
		// This is where the file system connection keeps c/ on disk.
		File f = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
		f.mkdirs();
		return f;
	}

	/** A class of the program as loaded by the emulator (app.image.Name). */
	public static Class cls(String simpleName) throws Exception {
		return midlet.getClass().getClassLoader().loadClass("app.image." + simpleName);
	}

	/** Reads a field (static when target is a class name String, else of the object), any access. */
	public static Object get(Object target, String field) throws Exception {
		Class c = target instanceof String ? cls((String) target) : target.getClass();
		// Searches the superclasses for inherited fields and throws NoSuchFieldException once
		// Object's superclass is reached.
		while (true) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(target instanceof String ? null : target);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) {
					throw e;
				}
			}
		}
	}

	static void delete(File f) {
		// listFiles returns null for a plain file, which ends the recursion.
		File[] l = f.listFiles();
		for (int i = 0; l != null && i < l.length; i++) {
			delete(l[i]);
		}
		f.delete();
	}
}
