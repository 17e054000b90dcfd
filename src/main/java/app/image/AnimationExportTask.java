/*
 * Each image i becomes two characters: character 2i+1, a lossless or JPEG bitmap chosen by
 * imageFormat, and character 2i+2, a full-frame shape filled with that bitmap. The shape is placed
 * at depth 1 and then a frame is shown. Because of this numbering, ids never clash and the frame
 * count equals the list size.
 */
package app.image;

import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Writes the images as the frames of one SWF movie: a bitmap and a shape filled with it for each
 * frame, placed in turn at depth 1; the frame size is that of the first image.
 */
class AnimationExportTask extends FileWriteThread {

  private int frameRate;
  private Item2 fillColor;
  private Vector images;
  private int imageFormat;

  protected AnimationExportTask(String path, int frameRate, int[] fillColorValues,
      Vector images, int imageFormat) {
    super(null, path, new String(FileBrowser.SWF_EXT), null);
    this.frameRate = frameRate;
    this.fillColor = new Item2(fillColorValues[0], fillColorValues[1], fillColorValues[2]);
    this.images = images;
    this.imageFormat = imageFormat;
  }

  protected void write(OutputStream stream) throws Throwable {
    // An empty list fails here with ArrayIndexOutOfBoundsException before the header is written.
    Image first = (Image) images.elementAt(0);
    // Converts pixels to twips, so a 320-pixel-wide image gives 6400; the shapes of later images
    // get these same bounds.
    int w = first.getWidth() * 20;
    int h = first.getHeight() * 20;
    SwfWriter swfWriter = new SwfWriter(stream);
    RemoteSession out = new DeflateOutput(swfWriter);
    swfWriter.setCompressed(AppMain.compress);
    // CWS needs version 6 or more
    out.writeHeader(AppMain.compress ? 6 : 4, -1L, w, h, frameRate, -1);
    out.setBackgroundColor(fillColor);
    for (int i = 0; i < images.size(); i++) {
      Image image = (Image) images.elementAt(i);
      PaintSource bitmap;
      // A format of 0 selects lossless, and any other value selects JPEG at the app's quality
      // setting.
      if (imageFormat == 0) {
        PaintSource.LosslessImage lossless = ImageEncoder.toLossless(image, true);
        out.defineBitsLossless(i * 2 + 1, lossless.getFormat(), image.getWidth(), image.getHeight(),
            lossless.getColorTableSize(), lossless.getImageData());
        bitmap = lossless;
      } else {
        byte[] jpeg = ImageEncoder.toJpeg(image, AppMain.jpegQuality);
        out.defineBitsJpeg2(i * 2 + 1, jpeg);
        bitmap = new PaintSource.JpegImage(jpeg);
      }
      SingleImageExportTask.drawImage(out.defineShape2(i * 2 + 2, new FrameSizeReader(0, 0, w, h)),
          new Shape.ImageFill(bitmap, new Style(20d, 20d, 0d, 0d, 0d, 0d), true), w, h, i * 2 + 1);
      // From the second frame on, the placement is flagged as a move at depth 1, so each new shape
      // takes the place of the previous one.
      out.placeObject(i > 0, -1, 1, i * 2 + 2, new Matrix(0d, 0d), null, -1, null, 0);
      out.showFrame();
    }
    out.finish();
  }
}
