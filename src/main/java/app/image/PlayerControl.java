/*
 * Plays media through one shared player: player, volume and the status flags are static, so each
 * constructor first closes whatever was playing before creating its own. init realizes the player,
 * fetches a control, applies the stored volume and prefetches, and ready reports whether all of
 * that succeeded. Two constructors also register this object as listener, so end of media stops
 * playback.
 */
package app.image;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class PlayerControl implements PlayerListener {

	public static int volume;
	public static Player player;
	public static boolean playing = false;
	public static boolean ended = false;
	public static boolean ready = false;
	public static boolean paused = false;

	private VolumeControl volumeControl;

	/**
	 * Sets the loop count and registers no listener, so playerUpdate never sets ended for this
	 * player.
	 */
	protected PlayerControl(byte[] input, String mimeMediaType, int loopCount) {

		close();
		try {

			player = Manager.createPlayer(new ByteArrayInputStream(input),
					mimeMediaType);
			player.setLoopCount(loopCount);
			init(false);
			ready = true;
		} catch (Exception e) {
			ready = false;
		}
	}
	
	protected PlayerControl(byte[] input, String mimeMediaType) {

		close();
		try {

			player = Manager.createPlayer(new ByteArrayInputStream(input),
					mimeMediaType);
			init(true);
			ready = true;
		} catch (Exception e) {
			ready = false;
		}
	}

	protected PlayerControl(String locator) {

		close();
		try {

			player = Manager.createPlayer(locator);
			init(true);
			ready = true;
		} catch (Exception e) {
			ready = false;
		}
	}
	
	private void init(boolean isListener) throws Exception 
    {
		player.realize();
		volumeControl = (VolumeControl) player
				.getControl(new String(
								new byte[] { 86, 111, 108, 117, 109, 101, 67,
										111, 110, 116, 114, 111, 108 }));
		setVolume(volume);
		
		player.prefetch();
		
		if (isListener) {
			player.addPlayerListener(this);
		}
	}
	
	protected boolean isReady() {
		
		return ready;
	}

	/**
	 * Player times are in microseconds and are divided here to milliseconds; an unknown duration
	 * of -1 becomes 0.
	 */
	protected int getDurationMillis() {
		
		if (player != null) {
			
			return (int) (player.getDuration() / 1000);
		}
		
		return 0;
	}

	protected int getPositionMillis() {
		
		if (player != null) {
			
			try {
				return (int) (player.getMediaTime() / 1000);
			} catch (Exception e) {}
		}

		return 0;
	}

	protected void seekMicros(long micros) {
		
		if (player != null && !ended) {
			
			try {
				player.setMediaTime(micros);
				
			} catch (MediaException e) {}
		}
	}

	/**
	 * The level is kept in the static volume even without a control, so the next player's init
	 * applies it.
	 */
	protected void setVolume(int newVolume) {
		
		if (volumeControl != null){
			
			volumeControl.setLevel(newVolume);
		}
		
		volume = newVolume;
	}

	/**
	 * Does nothing while paused; a failed start marks the player not ready.
	 */
	protected void start() {
		
		if (!paused) {
			
			try {
				player.start();
				playing = true;
			} catch (MediaException e) {
				
				ready = false;
			}
		}
	}

	public static void stop() {
		
		try {
			
			player.stop();
			playing = false;
		} catch (MediaException e) {
			
			ready = false;
		}
	}

	/**
	 * Exceptions from stopping or closing are ignored, so the flags are always reset; paused keeps
	 * its value.
	 */
	protected void close() {
		
		try {

			if (player != null) {

				player.stop();
				player.close();

				player = null;
				volumeControl = null;
			}
		} catch (Exception e) { }

		ready = false;
		playing = false;
		ended = false;

		System.gc();
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		
		// On this event the player stops and ended is set, which blocks seekMicros until close
		// resets it.
		if (event.equals(new String(new byte[] { 101, 110, 100, 79, 102, 77,
				101, 100, 105, 97 }))) {

			ended = true;
			stop();
		}
	}
}
