/*
 * Plays media on a canvas that runs its own thread. The thread repaints every frameDelay
 * milliseconds. Whenever needsRedraw is set, it releases the current player, calls the subclass's
 * performLoad to create a new one and reads its duration. Key presses arrive on the UI thread and
 * only change shared fields (index, needsRedraw, volume and the held key code), which the loop
 * then acts on. paint reads the player state to draw a level bar, a progress line with a knob,
 * navigation and play icons, a volume overlay and a loading image. performLoad must set player,
 * since run calls getDurationMillis on it right after.
 */
package app.image;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class Layout extends Canvas implements Runnable{
	
	protected Displayable previousScreen;
	protected Command optionalCommand;
	protected Command backCommand;
	protected boolean commandWanted;

	private boolean commandAdded;
	private boolean listMode;

	protected int size;
	protected int index;
	protected int id;
	
	protected PlayerControl player;
	protected String title;

	
	/**
	 * Set to make the loop thread load the item at index again. While it is true, key presses are
	 * ignored apart from storing the key code, and paint draws the loading image.
	 */
	protected boolean needsRedraw;
	/**
	 * Once close sets this, the loop ends and releases whatever player it still holds.
	 */
	protected boolean closed;
	
	protected int frameDelay;
	
	/**
	 * Length of the loaded item in milliseconds. It stays 0 until a load succeeds, and paint uses
	 * it to place the knob.
	 */
	protected int duration;
	/**
	 * Frames left to show the volume overlay. adjustVolume sets it to 35 and each idle loop step
	 * counts down one, which is about 2.2 s at the default 64 ms delay.
	 */
	private int volumeOverlayTimer;
	private int[] volumeColors = { 0x404040, 0x606060, 0x808080, 0xa0a0a0, 0xc0c0c0, 0xe0e0e0 };
	
	/**
	 * Key currently held down. The loop reads it for continuous seeking and keyReleased clears it.
	 */
	private int keyCode; 
	
	protected static Image leftIcon;
	protected static Image rightIcon;
	protected static Image pauseIcon;
	protected static Image playIcon;
	
	protected Layout(String title, Displayable previousScreen, int size, int index, boolean listMode) {
		this.title = title;
		setTitle(title);
		this.previousScreen = previousScreen;
		this.size = size;
		this.index = index;
		this.listMode = listMode;		
		this.frameDelay = 64;
		backCommand = new Command(AppMain.state.texts[38], Command.BACK, 1);
		addCommand(backCommand);
		// The loop thread starts here and runs until close. Setting needsRedraw makes its first
		// pass load the item at index.
		new Thread(this).start();
		this.needsRedraw = true;
	}

	public void paint(Graphics g) {
	
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		int state = getPlaybackState();
		
		Image bar = buildBarImage(state == 2, getWidth()/2, getHeight()/4);
		
		g.drawImage(bar, (getWidth() - bar.getWidth())/2, (getHeight() - bar.getHeight())/2, Graphics.TOP|Graphics.LEFT);
		
		int space = 16;
		
		g.setColor(0x404040);
		int top = ((getHeight() - bar.getHeight())/2 + bar.getHeight());
		int width = getWidth() - space*2;
		int height = 2; 
		int iconHeight = 0;
		if (pauseIcon != null) {
			iconHeight = pauseIcon.getHeight();
		}
		// Centres the progress line vertically in the space between the bar and the icon row.
		int y = top + (getHeight() - top - iconHeight)/2 + height/2;
		g.fillRect(space, y, width, height);
		// Distance the knob can travel: the line width less the knob's 6-pixel diameter.
		int delta = width - height*3;
		
		int pos = getPlaybackPosition();
		
		int x = 0;
		// Until the load sets the duration, the knob stays at x = 0. When the scale
		// rounds to 0, x also stays 0, which avoids dividing by zero.
		if (duration != pos) {
			// Milliseconds per pixel. For example, a 240-pixel canvas gives a 208-pixel line and
			// delta 202; a 60600 ms duration gives 300 ms per pixel, and position 30300 puts the
			// knob at 101.
			x = duration / delta;
			if (x > 0) {
				x = pos / x;
			}
			// A position past the end puts the knob back at the start.
			if (x > delta) {
				x = 0;
			}
		}
		
		g.setColor(0x606060);
		g.fillArc(space + x, y - 3, height*3, height*3, 0, 360);

		
		int iconsWidth = 0;
		if (leftIcon != null &&  rightIcon != null && pauseIcon != null && playIcon != null) {
			
			iconsWidth = leftIcon.getWidth() + pauseIcon.getWidth() + rightIcon.getWidth();
			
			x = (getWidth() - iconsWidth)/2;
			y = getHeight() - leftIcon.getHeight() - 1;
			
			// With one item no arrows are drawn, but the play or pause icon still sits in the
			// middle slot.
			if (size > 1) {
				g.drawImage(leftIcon, x, y, Graphics.TOP | Graphics.LEFT);		
			
				x += leftIcon.getWidth() + pauseIcon.getWidth();
				y = getHeight() - rightIcon.getHeight() - 1;
				g.drawImage(rightIcon, x, y, Graphics.TOP | Graphics.LEFT);
				
				// Steps x back from the right arrow to the middle slot between the two arrows.
				x -= pauseIcon.getWidth();
			
			} else {
				
				x += leftIcon.getWidth();
			}
			
			// State 0 (no ready player) draws no centre icon. Stopped and finished states show the
			// pause icon, and playing shows the play icon.
			if (state > 0) {
				if (state == 1 || state == 3) {
					y = (getHeight() - pauseIcon.getHeight() - 1);
					g.drawImage(pauseIcon, x, y, Graphics.TOP | Graphics.LEFT);
				} else {
					
					y = (getHeight() - playIcon.getHeight() - 1);
					g.drawImage(playIcon, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		
		
		if (volumeOverlayTimer > 0) {
			// Volume 0 to 100 divided by 20 gives 0 to 5, one volumeColors entry per step.
			g.setColor(volumeColors[PlayerControl.volume/20]);
			
			String v = "" + AppMain.state.texts[82] + " " + PlayerControl.volume  + new String(new byte[] {'%'});
			g.drawString(v, (getWidth() - g.getFont().stringWidth(v))/2, (((getHeight() - bar.getHeight())/2)/2) - g.getFont().getHeight()/2, Graphics.TOP|Graphics.LEFT);
		}
		
		
		if (needsRedraw && ImageCanvas.loadingImage != null) {
			g.drawImage(ImageCanvas.loadingImage, (getWidth() - ImageCanvas.loadingImage.getWidth()) / 2, 
					(getHeight() - ImageCanvas.loadingImage.getHeight() )/ 2, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public void keyPressed(int keyCode) {
		this.keyCode = keyCode;
		// Keys are ignored while loading, but the key code is already stored, so a held seek key
		// takes effect once the load ends.
		if (this.needsRedraw) {
			return;
		}

		if (keyCode == -5 || keyCode == '5') {
		
			switch (getPlaybackState()) {
			
				case 1:
					
					player.start();
					break;
					
				case 2:
					
					player.stop();
					break;
				// A finished item is replayed by having the loop reload it.
				case 3:
					
					needsRedraw = true;
					break;
			}
	    
		} else if (size > 1) {
			
			if (keyCode == -4 || keyCode == '6') {
				
				// Right wraps from the last item to the first and left from the first to the last;
				// either one triggers a reload.
				index++;
				if (index > size - 1) {
					index = 0;
				}
				needsRedraw = true;
				
			} else if (keyCode == -3 || keyCode == '4') {
				
				index--;
				if (index < 0) {
					index = size - 1;
				}
				needsRedraw = true;
			}
			
		}
		
		// Up and down change the volume in steps of 20. adjustVolume drops values outside 0 to 100
		// but still shows the overlay.
		if (keyCode == -1 || keyCode == '2') {
			adjustVolume(PlayerControl.volume + 20);
		} else if ( keyCode == -2 || keyCode == '8') {
			adjustVolume(PlayerControl.volume - 20);
		}
		
	}

    protected void close() {
    	this.closed = true;
    	releasePlayer();
	}
    
	public void keyReleased(int keyCode) {
		this.keyCode = 0;
	}
    
	public void run() {

		while (!closed) {
		
			if (needsRedraw) {
			
				// The old player is closed before the load so that only one exists at a time.
				releasePlayer();
				duration = 0;
				
				show();
			
				try {
				
					performLoad();
					
					// performLoad must have set player. If it did not, the resulting exception
					// lands in the catch below and the item is treated as not loaded.
					duration = player.getDurationMillis();
					
					// commandAdded records whether optionalCommand is on screen, so the command is
					// only added or removed when that changes.
					if (commandAdded) {
					
						// The optional command is shown only when wanted, and in list mode only
						// when SettingsForm2.fontNames_ is not empty.
						if (!this.commandWanted || (this.listMode && SettingsForm2.fontNames_.size() == 0)) {
							this.hideCommand();
						}
						
					} else {
					
						if (this.commandWanted) {
						
							if (!this.listMode) {
								this.showCommand();
							} else if (SettingsForm2.fontNames_.size() != 0) {
								this.showCommand();
							}
						}
					}
					
				} catch (Exception e) {
					// A failed load leaves no player, a zero duration and no optional command.
					releasePlayer();
					duration = 0;
					hideCommand();
				}
				setTitle(title);
				// Cleared only after the load, so keys stay blocked and the loading image stays
				// drawn while it runs.
				needsRedraw = false;
			
			} else {
				
				show();
				
				if (volumeOverlayTimer > 0) {
					volumeOverlayTimer--;
				}
				
				// '1' and '3' held down seek about 5 s per frame. Position is multiplied by 1000
				// and shifted by 5,000,000, so seekMicros takes a value 1000 times finer than
				// getPositionMillis.
				if (getPlaybackState() != 3) {
					
					// skip five seconds back or forward
					if (keyCode == '1') {
						seek(getPlaybackPosition() * 1000L - 5000000);
					} else if (keyCode == '3'){
						seek(getPlaybackPosition() * 1000L + 5000000);
					} 
				}
			}
		}
		// close() may run while performLoad still makes a player; that one is released here.
		releasePlayer();
	}
	
	private void showCommand() {
		if (this.optionalCommand != null) {
			addCommand(this.optionalCommand);
		}
		this.commandAdded = true;
	}
	
	private void hideCommand() {
		if (this.optionalCommand != null) {
			removeCommand(this.optionalCommand);
		}
		this.commandAdded = false;
	}


	private Image buildBarImage(boolean playing, int width, int height) {

		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();

		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		
		g.setColor(0x404040);
		int n = 3;
		int k = 0;
		// The stroke style is restored after the grid so that the level columns and the border
		// draw solid.
		int strokeStyle = g.getStrokeStyle();
		
		g.setStrokeStyle(Graphics.DOTTED);
		
		// Two dotted horizontal lines split the bar into three rows. k then ends one pixel above
		// the bottom, which is the base line for the vertical grid and the level columns.
		for (int i = 1; i < n; ++i) {
		
			k += height/n;
			g.drawLine(0, k, width, k);
		}
		
		k += height/n - 1;
		
		// Vertical dotted lines every quarter of the width.
		for (int i = 0; i <= width; i += width/(n + 1)) {
			
			g.drawLine(i, k, i, k - height + 3);
		}
		
		g.setStrokeStyle(strokeStyle);
		
		if (playing) {
					
			Random r = new Random();
			
			// Columns are width/20 pixels wide with one-pixel gaps. Each column's height is
			// random, up to (height/10) times volume/20 pixels, so an 80-pixel bar at volume 60
			// gives up to 24 pixels.
			int w = width/20;
			for (int i = 1; i <= width - w/2; i += w + 1) {
					
				//gray levels
				AppMain.drawGradient(g, volumeColors[PlayerControl.volume/20], 0, i, k - r.nextInt(((height/2/5)*(PlayerControl.volume/20) + 1)),
						w - 1, k  + 1);
			}
		}
		
		
		g.setColor(0x606060);
		g.drawRect(0, 0, width - 1, height - 1);
		
		return image;
	}
	
	private void show() {
		
		repaint();	
		sleepFor(frameDelay);
	}
	
	protected void sleepFor(int ms) { 
		try {
			Thread.sleep(ms); 
		} catch (Exception e) {
			
		}
	}	
	
		
	private void adjustVolume(int v) {

		// Only values from 0 to 100 are applied. With a ready player the value goes through the
		// player; otherwise it is only stored in PlayerControl.volume.
		if ( v > -1 && v < 101) {
			
			boolean success = false; 
			
			if (player != null &&  player.isReady()) {
				player.setVolume(v);
				success = true;
			}
			if (!success) {
				PlayerControl.volume = v;
			}
		}
	
		volumeOverlayTimer = 35;
	}
	
	// 0: no player, 1: stopped, 2: playing, 3: finished
	private synchronized int getPlaybackState() {

		int type = 0;
		
		if (player != null && player.isReady()) {
			
			if (PlayerControl.ended) {
				type = 3;
			} else if (PlayerControl.playing) {
				type = 2;
			} else {
				type = 1;
			}
		
		} 
		
		return type;
	}
	
	 private int getPlaybackPosition() {

		int n = 0;
		
		// Returns 0 without a ready player, which also keeps the knob at the start.
		if (player != null &&  player.isReady()) {
			n = player.getPositionMillis();
		}
		
		return n;
	}

	
	private void seek(long offset) {

		if (player != null &&  player.isReady()) {
			player.seekMicros(offset);
		}
	}
	
	/**
	 * Runs on the loop thread and must assign player; any exception marks the item as failed.
	 */
	protected abstract void performLoad() throws Exception;
	
	/**
	 * Called from the loop, the error path and close. A second call only runs the garbage
	 * collector, since player is already null.
	 */
	private void releasePlayer() {
		
		if (player != null) {
			player.close();
			player = null;
		}
		AppMain.runGc(5);
	}
}
