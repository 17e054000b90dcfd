package app.image;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Shows the images of a folder (PNG, BMP, JPEG); 4/6 go through them. Its optional commands
 * convert the image to SWF (the images of the folder of the same size make an animation) and
 * save it as a 24-bit BMP.
 */
class ImageViewer extends ImageCanvas implements CommandListener, JpegDecoder.PixelSink {

  private Vector names;
  private int[] rgb;
  private int rgbWidth, rgbHeight;

  protected ImageViewer(Vector names, int index) {
    // The canvas's minimum size is the app's minWidth and minHeight.
    super((String) names.elementAt(index), null, names.size(), index, background(), AppMain.minWidth, AppMain.minHeight);
    swfCommand = new Command(AppMain.state.texts[53], Command.SCREEN, 1);
    bmpCommand = new Command(AppMain.state.texts[54], Command.SCREEN, 2);
    setCommandListener(this);
    this.names = names;
  }

  // The SWF background colour of the settings
  private static Item2 background() {
    int[] c = AppMain.parseRgb(AppMain.backgroundColor);
    return new Item2(c[0], c[1], c[2]);
  }

  protected void loadImage() throws Exception {
    while (names == null) sleep(10);
    title = (String) names.elementAt(index);
    // A BMP is not offered to be saved as BMP again
    bmpCommandHidden = title.toLowerCase().endsWith(new String(FileBrowser.BMP_EXT));
    image = decode(title);
  }

  private Image decode(String name) throws Exception {
    InputStream in = new FileInput(FileBrowser.path + name);
    Image decoded;
    try {
      String s = name.toLowerCase();
      if (s.endsWith(new String(FileBrowser.BMP_EXT))) {
        BmpDecoder bmp = new BmpDecoder();
        bmp.read(in);
        decoded = bmp.getImage();
      } else if (s.endsWith(new String(FileBrowser.JPG_EXT))) {
        // Cleared so that a JPEG that never calls setSize yields a null image and throws below.
        rgb = null;
        new JpegDecoder(in, this).decode();
        decoded = rgb == null ? null : Image.createRGBImage(rgb, rgbWidth, rgbHeight, false);
        // Releases the pixel array once the Image holds the pixels.
        rgb = null;
      } else {
        decoded = Image.createImage(in);
      }
    } finally {
      in.close();
    }
    // Any format that decodes to null ends in an exception, just like a read error.
    if (decoded == null) throw new Exception();
    return decoded;
  }

  public void setSize(int width, int height) {
    rgbWidth = width;
    rgbHeight = height;
    // Called by the JPEG decoder before any putPixel. The array is row-major.
    rgb = new int[width * height];
  }

  public void putPixel(int x, int y, int color) {
    // Nothing here checks the bounds; coordinates must lie within setSize's width and height.
    rgb[y * rgbWidth + x] = color;
  }

  public void commandAction(Command c, Displayable d) {
    // Commands are ignored until the current image has loaded.
    if (loading) return;
    // Titles carry an extension; the text before the last dot names the exported file.
    String name = title.substring(0, title.lastIndexOf('.'));
    if (c == menuCommand) {
      stopped = true;
      new FileBrowser();
    } else if (c == bmpCommand) {
      AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[9], AppMain.state.texts[14], null, 0));
      // A null path makes the exporter write the BMP without a subfolder.
      new ImageExporter(null, name, image, 24, this).start();
    } else if (c == swfCommand) {
      // Stops the canvas before the images are read and the options form is shown.
      stopped = true;
      AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[9], AppMain.state.texts[14], null, 0));
      Vector images = new Vector();
      for (int i = 0; i < size; i++) {
        try {
          // The image on screen is reused instead of being decoded again.
          Image frame = i == index ? image : decode((String) names.elementAt(i));
          // Only frames the size of the shown image go into the animation. Files that fail to
          // decode are skipped.
          if (frame.getWidth() == image.getWidth() && frame.getHeight() == image.getHeight())
            images.addElement(frame);
        } catch (Exception e) {
        }
      }
      // 12 frames a second, as a single image is written
      AppMain.display.setCurrent(new ExportOptionsForm(name, images, 1000 / 12));
    }
  }
}
