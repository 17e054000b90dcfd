/*
 * Builds the export settings form for one image or an animation and turns the choices into an
 * export task. The constructor appends items in a fixed order. itemStateChanged tells items apart
 * by label prefix and writes their values into this form's fields, into AppMain's shared settings,
 * or into the static useAlpha and maskColor, which carry over to later forms. The export command
 * shows a message screen and starts either an AnimationExportTask or a SingleImageExportTask with
 * the current values.
 */
package app.image;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

class ExportOptionsForm extends Form implements CommandListener, ItemStateListener {

    private String name;
    private int frameRate;
    private boolean animated;
    private Vector images;
    private Command exportCommand;

    protected static boolean useAlpha;
    /**
     * maskColor must be non-null before a single-image form exports, because commandAction parses
     * it whether or not alpha is on.
     */
    protected static StringBuffer maskColor;

    protected ExportOptionsForm(String title, Vector images, int frameDelay) {
        super(AppMain.state.texts[41]);
        name = title;
        // Names longer than 32 characters are cut to 31, so they fit the 32-character field below.
        if (name.length() > 32) {
            name = name.substring(0, 31);
        }
        this.images = images;
        // More than one image selects the animated layout, which adds a frame-rate field after the
        // name and leaves out the alpha options.
        if (images.size() > 1) {
            animated = true;
        }
        this.append(new TextField(new StringBuffer().append(AppMain.state.texts[25]).append(" ").toString(), name, 32, TextField.EMAILADDR));
        if (animated) {
            // The delay is clamped to 50 through 1000 ms, so the starting rate is 1 to 20 frames
            // per second. Example: a delay of 40 becomes 50 and gives 20; a delay of 300 gives 3
            // by integer division.
            if (frameDelay < 50) {
                frameDelay = 50;
            } else if (frameDelay > 1000) {
                frameDelay = 1000;
            }
            frameRate = 1000 / frameDelay;
            this.append(new TextField(new StringBuffer().append(AppMain.state.texts[62]).append("\n").append(new String(new byte[]{40, 49, 45, 50, 52, 41})).toString(), new StringBuffer().append("").append(frameRate).toString(), 2, TextField.NUMERIC));
        }
        final ChoiceGroup encCg = new ChoiceGroup(AppMain.state.texts[44], ChoiceGroup.MULTIPLE, new String[]{new StringBuffer().append(" ").append(AppMain.state.texts[32]).toString()}, null);
        encCg.setSelectedIndex(0, AppMain.compress);
        this.append(encCg);
        this.append(new TextField(new StringBuffer().append(AppMain.state.texts[47]).append(AppMain.state.texts[61]).toString(), AppMain.backgroundColor.toString(), 11, TextField.EMAILADDR));
        this.append(AppMain.createColorItem(AppMain.backgroundColor));
        final ChoiceGroup cg = new ChoiceGroup(AppMain.state.texts[56], ChoiceGroup.EXCLUSIVE, new String[]{AppMain.state.texts[57],AppMain.state.texts[58]}, null);
        cg.setSelectedIndex(AppMain.imageFormat, true);
        this.append(cg);
        if (!animated) {
            final ChoiceGroup cg2 = new ChoiceGroup(AppMain.state.texts[59], ChoiceGroup.MULTIPLE, new String[]{new StringBuffer().append(" ").append(AppMain.state.texts[32]).toString()}, null);
            cg2.setSelectedIndex(0, useAlpha);
            this.append(cg2);
            // In the single-image layout the items sit at 0 name, 1 encoding, 2 and 3 background,
            // 4 format, 5 alpha, and 6 and 7 mask colour.
            if (useAlpha) addMaskColorField();
        }
        exportCommand = new Command(AppMain.state.texts[4], Command.BACK, 1);
        this.setItemStateListener(this);
        this.addCommand(exportCommand);
        this.setCommandListener(this);
    }

    private void addMaskColorField() {
        this.append(new TextField(new StringBuffer().append(AppMain.state.texts[60]).append(AppMain.state.texts[61]).toString(), maskColor.toString(), 11, TextField.EMAILADDR));
        this.append(AppMain.createColorItem(maskColor));
    }

    public void itemStateChanged(final Item item) {
        // The first label prefix that matches decides how the item is handled.
        if (item.getLabel().startsWith(AppMain.state.texts[25])) {
            name = ((TextField) item).getString();
            // An empty name is replaced by a default that differs for animations and single
            // images, and the default is written back into the field.
            if (name.length() == 0) {
                if (animated) {
                    name = new String(new byte[]{83, 87, 70, 65, 110, 105, 109, 97, 116, 105, 111, 110});
                } else {
                    name = new String(new byte[]{83, 87, 70, 80, 105, 99, 116, 117, 114, 101});
                }
                ((TextField) item).setString(name);
            }
        } else if (item.getLabel().startsWith(AppMain.state.texts[44])) {
            AppMain.compress = ((ChoiceGroup) item).isSelected(0);
        } else if (item.getLabel().startsWith(AppMain.state.texts[47])) {
            // 4 and 3 are the positions of the background colour item in each layout; the
            // frame-rate field shifts it by one when animated.
            if (animated) {
                AppMain.updateTextField(this, (TextField) item, AppMain.backgroundColor, 4);
            } else {
                AppMain.updateTextField(this, (TextField) item, AppMain.backgroundColor, 3);
            }
        } else if (item.getLabel().startsWith(AppMain.state.texts[56])) {
            AppMain.imageFormat = AppMain.getSelectedIndex(item);
        } else if (item.getLabel().startsWith(AppMain.state.texts[59])) {
            useAlpha = ((ChoiceGroup)item).isSelected(0);
            if (useAlpha) {
                addMaskColorField();
            } else {
                // Removes the mask text field and its colour item at positions 6 and 7; after the
                // first delete the colour item has moved up to 6.
                delete(6);
                delete(6);
            }
        } else if (item.getLabel().startsWith(AppMain.state.texts[60])) {
            AppMain.updateTextField(this, (TextField) item, maskColor, 7);
        } else if (item.getLabel().startsWith(AppMain.state.texts[62])) {
            int nfd = 1;
            try {
                nfd = Integer.parseInt(((TextField) item).getString());
            } catch (Exception exception) {
                /* Nothing to do. */
            }
            // Text that fails to parse leaves nfd at 1, which is accepted. Values outside 1 to 24
            // revert to the previous rate.
            if (nfd > 24 || nfd < 1) {
                nfd = frameRate;
            }
            ((TextField) item).setString(new StringBuffer().append("").append(nfd).toString());
            frameRate = nfd;
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exportCommand) {
            // Shows a message screen, then starts the task chosen by the layout, passing the
            // background and mask colours as parsed RGB values.
            AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[9], AppMain.state.texts[14], null, 0));
            if (animated) {
                new AnimationExportTask(name, frameRate, AppMain.parseRgb(AppMain.backgroundColor), images, AppMain.imageFormat).start();
            } else {
                new SingleImageExportTask(name, AppMain.parseRgb(AppMain.backgroundColor), (Image) images.elementAt(0), AppMain.imageFormat, useAlpha, AppMain.parseRgb(maskColor)).start();
            }
        }
    }
}
