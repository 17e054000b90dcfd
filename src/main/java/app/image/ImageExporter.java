/*
 * Writes one Image as a BMP file, with FileWriteThread handling the path, extension and parent
 * screen, and ImageEncoder producing the bytes at the chosen bit depth.
 */
package app.image;

import java.io.OutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

class ImageExporter extends FileWriteThread{

    private Image image;
    private int bitsPerPixel;

    protected ImageExporter(String[] pathParts,  String name, Image image, int bitsPerPixel, Displayable parent){
        super(pathParts, name, new String(FileBrowser.BMP_EXT), parent);
        this.image = image;
        this.bitsPerPixel = bitsPerPixel;
    }

    protected void write(OutputStream os) throws Throwable{
        new ImageEncoder(bitsPerPixel).write(image, os);	
    }
}
