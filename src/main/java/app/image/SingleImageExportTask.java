/*
 * Exports one image as a single SWF movie through the FileWriteThread write hook. write sets up
 * the header and background, defines the image as bitmap 1 (lossless or JPEG), draws a frame-sized
 * rectangle filled with it as shape 2, and places that shape. With useAlpha, it also adds a font,
 * a text field in the mask colour and a frame action block before the last frame. The character
 * ids 1 to 4 are fixed and referenced across these calls, so they must stay consistent.
 */
package app.image;

import java.io.OutputStream;

import javax.microedition.lcdui.Image;

class SingleImageExportTask extends FileWriteThread {

  private Image image;
  private int imageFormat;
  private boolean useAlpha;
  private AlphaColor maskColor;
  private Item2 fillColor;

  protected SingleImageExportTask(
      String path,
      int[] fillColorValues,
      Image image,
      int imageFormat,
      boolean useAlpha,
      int[] maskColorValues) {

    super(null, path, new String(FileBrowser.SWF_EXT), null);
    // fillColorValues needs at least three entries, for red, green and blue.
    this.fillColor =
        new Item2(
            fillColorValues[0],
            fillColorValues[1],
            fillColorValues[2]);

    this.image = image;
    this.imageFormat = imageFormat;
    this.useAlpha = useAlpha;
    // maskColorValues is only read when useAlpha is true; the mask is always fully opaque.
    if (useAlpha) {
      this.maskColor =
        new AlphaColor(maskColorValues[0], maskColorValues[1],
        maskColorValues[2], 255);
    }
  }

  protected void write(OutputStream stream) throws Throwable {
    // Version 4 by default and 5 when the alpha overlay is added. Compression forces 6, overriding
    // both.
    int swfVersion = 4;
    if (useAlpha) swfVersion = 5;
    // CWS needs version 6 or more
    if (AppMain.compress) swfVersion = 6;
    int width = image.getWidth();
    int height = image.getHeight();
    SwfWriter swfWriter = new SwfWriter(stream);
    Layer chunkWriter;

    RemoteSession deflateOutput = new DeflateOutput(swfWriter);
      // The compression flag must be set before the header is written.
      swfWriter.setCompressed(AppMain.compress);
      // Sizes are in twips, 20 per pixel, so a 100 by 50 image gives a 2000 by 1000 frame.
      deflateOutput.writeHeader(
          swfVersion, -1L, width * 20, height * 20, 12, -1);
    deflateOutput.setBackgroundColor(fillColor);

    Shape.ImageFill imageFill;
    // imageFormat 0 selects lossless encoding; any other value uses JPEG at the app-wide quality.
    if (imageFormat == 0) {
      PaintSource.LosslessImage displayImage = ImageEncoder.toLossless(image, true);
      deflateOutput.defineBitsLossless(1,
          displayImage.getFormat(),
          width,
          height,
          displayImage.getColorTableSize(),
          displayImage.getImageData()
          );
      imageFill = new Shape.ImageFill(
          displayImage, new Style(20d, 20d, 0d, 0d, 0d, 0d), true);
    } else {
      byte[] imageData = ImageEncoder.toJpeg(image, AppMain.jpegQuality);
      // A failed JPEG encoding aborts the whole write.
      if (imageData == null) throw new Throwable();
      PaintSource.JpegImage jpegImage = new PaintSource.JpegImage(imageData);
      deflateOutput.defineBitsJpeg2(
          1, imageData);
      imageFill = new Shape.ImageFill(
          jpegImage, new Style(20d, 20d, 0d, 0d, 0d, 0d), true);
    }

    // Shape 2 has the same bounds as the frame, so the bitmap fill covers the whole stage.
    Handle graphicsPath = deflateOutput.defineShape2(2, new FrameSizeReader(
      0, 0, width * 20, height * 20));
  int w = width * 20;
  int h = height * 20;
    drawImage(graphicsPath, imageFill, w, h, 1);
    // Places shape 2, defined just above.
    deflateOutput.placeObject(false, -1,
        1, 2, new Matrix(0d, 0d), null, -1, null, 0);
    if (useAlpha) {

    // Defines font 3, which is used by text field 4 below.
    deflateOutput.defineFont2(3, 16, new String(new byte[] {}),
        0, 0, 0, 0, null, null, null, null, null, null);

   // The text field covers the whole frame and is drawn in the mask colour.
   deflateOutput.defineTextField(4, new String(new byte[] {}),
        null, new FrameSizeReader(0, 0, w, h), 0, maskColor, 2,
    3,

                              w / 16,
                              0, 0, 0, 0, 0);

    deflateOutput.placeObject(
        false, -1, 2, 4, new Matrix(0d,0d), null, -1, null, 0);

    deflateOutput.showFrame();

    // The frame action block is written only in the alpha variant.
    chunkWriter = deflateOutput.doAction();

       ActionHandler actions;

       // The block ends with gotoFrame(1) and play, after which end and done close it.
       actions = chunkWriter.newBlock(0);
       actions.constantPool(new String[0]);
       actions.pushConstant(0);
       actions.push(0);
       actions.pushConstant(1);
       actions.newObject();
       actions.setVariable();
       actions.pushConstant(2);
       actions.push(0);
       actions.pushConstant(0);
       actions.getVariable();
       actions.pushConstant(3);
       actions.callMethod();
       actions.setVariable();
       actions.gotoFrame(1);
       actions.play();
      actions.end();

       chunkWriter.done();
    }

    // Closes the last frame, so the movie has two frames with alpha and one without, then finishes
    // the output.
    deflateOutput.showFrame();
    deflateOutput.finish();
  }


  // Fills a width x height rectangle with the image fill
  protected static void drawImage(
        Handle graphicsPath, Shape.ImageFill imageFill,
        int width, int height, int bitmapId)
        throws Exception {
      // Fill style 1 is the bitmap fill defined first; line style 1 is selected for the outline.
      graphicsPath.defineBitmapFill(bitmapId,
        imageFill.getMatrix(), imageFill.isClipped());
      graphicsPath.selectFillStyle1(1);
      graphicsPath.selectLineStyle(1);

      // The moves are relative: right, down, left and up by the full size, closing back at the
      // origin. For example, with w 2000 and h 1000, the path runs to (2000,0), (2000,1000),
      // (0,1000) and back to (0,0).
      graphicsPath.lineTo(width, 0);
      graphicsPath.lineTo(0, height);
      graphicsPath.lineTo(-width, 0);
      graphicsPath.lineTo(0, -height);
      graphicsPath.done();

  }
}
