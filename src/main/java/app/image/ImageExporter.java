package app.image;

import java.io.OutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

class ImageExporter extends FileWriteThread{

    private Image image;
    private int quality;

    protected ImageExporter(String[] state,  String dir, Image i, int q, Displayable parent){
        super(state, dir, new String(FileBrowser.BMP_EXT), parent);
        image = i;
        quality = q;
    }

    protected void write(OutputStream os) throws Throwable{
        new ImageEncoder(quality).write(image, os);	
    }
}
