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
    private int frameDelay;
    private boolean animated;
    private Vector images;
    private Command exportCommand;

    protected static boolean flagOption;
    protected static StringBuffer outputDir;

    protected ExportOptionsForm(String title, Vector images, int fps) {
        super(AppController.state.texts[41]);
        name = title;
        if (name.length() > 32) {
            name = name.substring(0, 31);
        }
        this.images = images;
        if (images.size() > 1) {
            animated = true;
        }
        this.append(new TextField(new StringBuffer().append(AppController.state.texts[25]).append(" ").toString(), name, 32, TextField.EMAILADDR));
        if (animated) {
            if (fps < 50) {
                fps = 50;
            } else if (fps > 1000) {
                fps = 1000;
            }
            frameDelay = 1000 / fps;
            this.append(new TextField(new StringBuffer().append(AppController.state.texts[62]).append("\n").append(new String(new byte[]{40, 49, 45, 50, 52, 41})).toString(), new StringBuffer().append("").append(frameDelay).toString(), 2, TextField.NUMERIC));
        }
        final ChoiceGroup encCg = new ChoiceGroup(AppController.state.texts[44], ChoiceGroup.MULTIPLE, new String[]{new StringBuffer().append(" ").append(AppController.state.texts[32]).toString()}, null);
        encCg.setSelectedIndex(0, AppController.enabled);
        this.append(encCg);
        this.append(new TextField(new StringBuffer().append(AppController.state.texts[47]).append(AppController.state.texts[61]).toString(), AppController.pathBuffer.toString(), 11, TextField.EMAILADDR));
        this.append(AppController.createColorItem(AppController.pathBuffer));
        final ChoiceGroup cg = new ChoiceGroup(AppController.state.texts[56], ChoiceGroup.EXCLUSIVE, new String[]{AppController.state.texts[57],AppController.state.texts[58]}, null);
        cg.setSelectedIndex(AppController.savedIndex, true);
        this.append(cg);
        if (!animated) {
            final ChoiceGroup cg2 = new ChoiceGroup(AppController.state.texts[59], ChoiceGroup.MULTIPLE, new String[]{new StringBuffer().append(" ").append(AppController.state.texts[32]).toString()}, null);
            cg2.setSelectedIndex(0, flagOption);
            this.append(cg2);
            if (flagOption) addOutputDirField();
        }
        exportCommand = new Command(AppController.state.texts[4], Command.BACK, 1);
        this.setItemStateListener(this);
        this.addCommand(exportCommand);
        this.setCommandListener(this);
    }

    private void addOutputDirField() {
        this.append(new TextField(new StringBuffer().append(AppController.state.texts[60]).append(AppController.state.texts[61]).toString(), outputDir.toString(), 11, TextField.EMAILADDR));
        this.append(AppController.createColorItem(outputDir));
    }

    public void itemStateChanged(final Item item) {
        if (item.getLabel().startsWith(AppController.state.texts[25])) {
            name = ((TextField) item).getString();
            if (name.length() == 0) {
                if (animated) {
                    name = new String(new byte[]{83, 87, 70, 65, 110, 105, 109, 97, 116, 105, 111, 110});
                } else {
                    name = new String(new byte[]{83, 87, 70, 80, 105, 99, 116, 117, 114, 101});
                }
                ((TextField) item).setString(name);
            }
        } else if (item.getLabel().startsWith(AppController.state.texts[44])) {
            AppController.enabled = ((ChoiceGroup) item).isSelected(0);
        } else if (item.getLabel().startsWith(AppController.state.texts[47])) {
            if (animated) {
                AppController.updateTextField(this, (TextField) item, AppController.pathBuffer, 4);
            } else {
                AppController.updateTextField(this, (TextField) item, AppController.pathBuffer, 3);
            }
        } else if (item.getLabel().startsWith(AppController.state.texts[56])) {
            AppController.savedIndex = AppController.getSelectedIndex(item);
        } else if (item.getLabel().startsWith(AppController.state.texts[59])) {
            flagOption = ((ChoiceGroup)item).isSelected(0);
            if (flagOption) {
                addOutputDirField();
            } else {
                delete(6);
                delete(6);
            }
        } else if (item.getLabel().startsWith(AppController.state.texts[60])) {
            AppController.updateTextField(this, (TextField) item, outputDir, 7);
        } else if (item.getLabel().startsWith(AppController.state.texts[62])) {
            int nfd = 1;
            try {
                nfd = Integer.parseInt(((TextField) item).getString());
            } catch (Exception exception) {
                /* Nothing to do. */
            }
            if (nfd > 24) {
                nfd = frameDelay;
            }
            ((TextField) item).setString(new StringBuffer().append("").append(nfd).toString());
            frameDelay = nfd;
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exportCommand) {
            AppController.display.setCurrent(new MessageAlert(AppController.state.texts[9], AppController.state.texts[14], null, 0));
            if (animated) {
                new AnimationExportTask(name, frameDelay, AppController.parseRgb(AppController.pathBuffer), images, AppController.savedIndex).start();
            } else {
                new SingleImageExportTask(name, AppController.parseRgb(AppController.pathBuffer), (Image) images.elementAt(0), AppController.savedIndex, flagOption, AppController.parseRgb(outputDir)).start();
            }
        }
    }
}
