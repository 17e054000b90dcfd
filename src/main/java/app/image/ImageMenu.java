package app.image;

import javax.microedition.lcdui.Image;

/**
 * Shows the shapes of an opened SWF file one at a time, drawn by the shape renderer, from the entry
 * selected in its shape list (4/6 move between them). The command saves the one shown as an SWF
 * file into <folder><swf title>/<category>/.
 */
class ImageMenu extends GroupMenu {

    protected ImageMenu(ExportListScreen owner) {
        super(owner, owner.imageList, ExportListScreen.groupLabelC, AppMain.state.texts[53]);
    }

    /**
     * Draws the shape on the movie's background colour, made smaller when it does not fit the
     * screen (1 pixel = 20 twips otherwise).
     */
    protected void loadImage() throws Exception {
        while (owner == null) {
            sleep(sleepMillis);
        }
        title = list.getString(index);
        Shape shape = (Shape) entry();
        int[] b = shape.bounds;
        // Pixels per twip, never above 1/20. Example: a 6000-twip-wide shape on a 240-pixel screen
        // gives 0.8 / 20 = 0.04. A zero-sized side makes the ratio infinite, so min picks 1.0.
        double k = Math.min(1.0, Math.min(getWidth() * 20.0 / (b[2] - b[0]), getHeight() * 20.0 / (b[3] - b[1]))) / 20;
        // A side that rounds to 0 pixels still gets 1.
        int w = Math.max(1, (int) Math.ceil((b[2] - b[0]) * k)), h = Math.max(1, (int) Math.ceil((b[3] - b[1]) * k));
        int[] rgb = new int[w * h];
        int background = ColorUtil.toArgb(owner.color, null);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = background;
        }
        // The translation moves the top-left corner of the bounds to pixel 0,0.
        shape.paint(rgb, w, h, new AffineTransform(k, 0, 0, k, -b[0] * k, -b[1] * k));
        image = Image.createRGBImage(rgb, w, h, false);
    }

    protected void save(String[] path, String name) {
        // The exported SWF keeps the opened movie's version, size, rate and background.
        new ImageExporter2(path, name, owner.version, owner.width, owner.height, owner.rate, owner.color, (Shape) entry(), this).start();
    }
}
