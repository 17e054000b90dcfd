/*
 * Abstract full-screen viewer for one of size images, chosen by index. The constructor starts a
 * worker thread that runs run() until stopped is set. When loading is set, the thread clears the
 * old image, calls the subclass's loadImage, lays the result out and shows or hides commands.
 * Otherwise it scrolls the zoomed image for the held key and repaints every sleepMillis. The key
 * handler and the worker share loading, index, key, zoomed and overflow: keyPressed only changes
 * these flags, and run() acts on them.
 */
package app.image;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class ImageCanvas extends Canvas implements Runnable {

  protected static Image navImage;
  protected static Image zoomImage;
  protected static Image loadingImage;

  /**
   * Displayable this canvas was opened from.
   */
  protected Displayable parent;
  protected int size;
  protected int index;
  protected int id;
  protected Item2 backgroundColor;
  protected Image image;
  protected String title;
  /**
   * loading is set by the key handler or the constructor and cleared by run() after each load
   * attempt; stopped ends the worker loop.
   */
  protected boolean stopped, loading;
  /**
   * An image smaller than either minimum does not get the swf command.
   */
  protected int minWidth, minHeight;
  protected boolean bmpCommandHidden;

  protected Command swfCommand, bmpCommand;
  /**
   * Track whether each command is currently added, so layoutImage adds or removes it only on a
   * change.
   */
  private boolean swfShown, bmpShown;
  protected Command menuCommand;
  protected int sleepMillis;

  /**
   * Last pressed key code, or 0 once released; scrollImage reads it on each worker pass.
   */
  private int key;
  /**
   * Top-left drawing position of the image; step is the scroll distance in pixels per pass.
   */
  private int offsetX, offsetY, step;
  /**
   * True when the centred image does not fit the screen; only then can the fire key toggle zoom.
   */
  private boolean overflow;
  private boolean zoomed;

  protected ImageCanvas(String title, Displayable parent, int size, int index,
        Item2 backgroundColor, int minWidth, int minHeight) {

    this.title = title;
    this.setTitle(title);
    this.parent = parent;
    this.size = size;
    this.index = index;
    this.backgroundColor = backgroundColor;
    this.minWidth = minWidth;
    this.minHeight = minHeight;

    this.offsetX = this.offsetY = 0;
    this.step = 16;
    this.key = 0;

    sleepMillis = 16;

    this.menuCommand =
        new Command(AppMain.state.texts[38],
            Command.BACK, 1);

    this.addCommand(menuCommand);

    (new Thread(this)).start();
    loading = true;
  }

  public void paint(Graphics g) {
    g.setColor(backgroundColor.getRed(), backgroundColor.getGreen(),
        backgroundColor.getBlue());
    // Clears the whole screen with the background colour before drawing anything.
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    if (image != null) {
      g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
      if (swfShown) {
        // A component sum above 384 (average above 128) counts as a light background and gets
        // black text. For example, 200,200,200 sums to 600, so the text is black.
        if (backgroundColor.getRed() + backgroundColor.getGreen()
          + backgroundColor.getBlue() > 384) {
          g.setColor(0x000000);
        } else {
          g.setColor(0x00FFFFFF);
        }
      } else {
        // Red dimension text marks an image that has no swf command, for example because it is
        // below the minimum size or failed to load.
        g.setColor(0x00FF0000);
      }
      // Draws the image width and height in the top-left corner.
      g.drawString(image.getWidth() + new String(new byte[] { 0x78 })
            + image.getHeight(), 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    // The navigation hint is drawn bottom-centred only when there is more than one image and the
    // view is not zoomed; while zoomed, the zoom hint takes its place.
    if (size > 1 && !zoomed && navImage != null) {
      g.drawImage(navImage, (getWidth() - navImage.getWidth()) / 2,
            getHeight() - navImage.getHeight() - 1,
            Graphics.TOP | Graphics.LEFT);
    } else if (zoomed && zoomImage != null) {
      g.drawImage(zoomImage, (getWidth() - zoomImage.getWidth()) / 2,
        getHeight() - zoomImage.getHeight() - 1,
        Graphics.TOP | Graphics.LEFT);
    }
    // The loading indicator is drawn centred over everything else until run() clears loading.
    if (loading && loadingImage != null) {
      g.drawImage(loadingImage,
            (getWidth() - loadingImage.getWidth()) / 2,
            (getHeight() - loadingImage.getHeight()) / 2,
            Graphics.TOP | Graphics.LEFT);
    }
  }

  public void keyPressed(int keyCode) {
    // Keys are ignored during a load, so index cannot change under loadImage.
    if(loading) return;
    this.key = keyCode;
    // -5 is the fire key, 53 the '5' key
    if (overflow && (keyCode == -5 || keyCode == 53)) {
      if (!zoomed) zoomed = true;
      else zoomed = false;
    }
    else if (size > 1 && !zoomed) {
      // Next image, wrapping around. With size 3, index 2 becomes 0. Setting loading makes run()
      // load the new index.
      if (keyCode == -4 || keyCode == 54) {
        index++;
        if (index > size - 1) index = 0;
        loading = true;
      }
      // Previous image, wrapping around. With size 3, index 0 becomes 2.
      if (keyCode == -3 || keyCode == 52) {
        index--;
        if (index < 0) index = size - 1;
        loading = true;
      }
    }
  }

  public void keyReleased(int keyCode) {
      // Clearing the key stops scrollImage from moving the image on later passes.
      this.key = 0;
  }

  public void run() {
    // Any exception escaping a pass is swallowed, so the loop keeps running until stopped is set.
    while (!stopped) try {
      if (loading) {
        // Repaints first, so the loading indicator shows while the load runs.
        show();
        try {
          // The old image is dropped and collected before loading, so both images need not be in
          // memory at once.
          image = null;
          AppMain.runGc(5);
          loadImage();
          layoutImage();
        } catch (Exception e) {
          // On a failed load, both commands are removed and paint draws only the background and
          // hints.
          image = null;
          removeSwfCommand();
          removeBmpCommand();
        }
        setTitle(title);
        // Cleared only after layout, so keys stay blocked until offsets and commands match the new
        // image.
        loading = false;
      } else {
        // Scrolls only while zoomed; the offsets otherwise stay centred as layoutImage set them.
        if (zoomed) scrollImage();
        show();
      }
    } catch (Exception e) {
          }
  }
  /**
   * Subclasses must set the image field here; an exception is caught by run().
   */
  protected abstract void loadImage() throws Exception;
  protected void layoutImage() {
    // Does nothing when loadImage left image null, so commands and offsets keep their earlier
    // state.
    if (image != null) {
      overflow = false;
      if (image.getWidth() >= minWidth
            && image.getHeight() >= minHeight) {
        if (!swfShown) addSwfCommand();
      } else {
        if (swfShown) removeSwfCommand();
      }

      if (!bmpCommandHidden) {
        if (!bmpShown) addBmpCommand();
      } else {
        if (bmpShown) removeBmpCommand();
      }

      // Centres the image. A negative offset means the image is larger than the screen: a
      // 400-pixel-wide image on a 240-pixel screen gets offsetX -80, which sets overflow.
      offsetX = (getWidth() - image.getWidth()) / 2;
      offsetY = (getHeight() - image.getHeight()) / 2;
      if (offsetX < 0 || offsetY < 0) overflow = true;
    }
  }

  private void addSwfCommand() {
    // The shown flag is set even when the command is null, so layoutImage will not try again.
    if (swfCommand != null) addCommand(swfCommand);
    swfShown = true;
  }

  private void removeSwfCommand() {
    if (swfCommand != null) removeCommand(swfCommand);
    swfShown = false;
  }

  private void addBmpCommand() {
    if (bmpCommand != null) addCommand(bmpCommand);
    bmpShown = true;
  }

  private void removeBmpCommand() {
    if (bmpCommand != null) removeCommand(bmpCommand);
    bmpShown = false;
  }

  // Moves the image by one step for the held key, keeping it inside the screen
  private void scrollImage() {
    // Up moves the image up by step until its bottom edge meets the screen bottom. For example,
    // with image height 400, screen 300 and offsetY -96, 304 is still above 300, so offsetY
    // becomes -112. Since 288 is then below 300, it is clamped to -100.
    if (key == -1 || key == 50) {
        if (offsetY + image.getHeight() > this.getHeight()) {
          offsetY -= step;
          if (offsetY + image.getHeight() < this.getHeight())
            offsetY = 0 - (image.getHeight() - getHeight());
        }
    } else if (key == -2 || key == 56) {
        // Down moves the image back toward offset 0 and clamps at 0, so the top edge never leaves
        // the screen top.
        if (offsetY < 0) {
          offsetY += step;
          if (offsetY > 0) offsetY = 0;
        }
    } else if (key == -3 || key == 52) {
        // Left and right follow the same rules on the x axis using the image and screen widths.
        if (offsetX + image.getWidth() > this.getWidth()) {
          offsetX -= step;
          if (offsetX + image.getWidth() < this.getWidth())
            offsetX = 0 - (image.getWidth() - getWidth());
        }
    } else if (key == -4 || key == 54) {
        if (offsetX < 0) {
          offsetX += step;
          if (offsetX > 0) offsetX = 0;
        }
    }
  }

  private void show() {
    // The sleep after repaint sets the worker loop's frame rate and scroll speed: step pixels
    // every sleepMillis.
    repaint();
    sleep(sleepMillis);
  }

  protected void sleep(int ms) {
    try {
      // An interrupted sleep is ignored, and the loop just continues early.
      Thread.sleep(ms);
    } catch (Exception e) {
    }
  }

}
