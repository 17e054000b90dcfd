package app.image;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Shows the bitmaps of an opened SWF file one at a time, from the entry selected in its bitmap list
 * (4/6 move between them). The command saves the one shown as a BMP file into
 * <folder><swf title>/<category>/.
 */
class GroupMenu extends ImageCanvas implements CommandListener {

    protected ExportListScreen owner;
    protected List list;
    protected String folder;
    protected Command saveCommand;

    protected GroupMenu(ExportListScreen owner) {
        this(owner, owner.pageList, ExportListScreen.groupLabelB, AppMain.state.texts[54]);
    }

    protected GroupMenu(ExportListScreen owner, List list, byte[] folder, String save) {
        // The title and starting index come from the list entry that is selected now.
        super(list.getString(list.getSelectedIndex()), list, list.size(), list.getSelectedIndex(), owner.color, 0, 0);
        saveCommand = new Command(save, Command.SCREEN, 1);
        addCommand(saveCommand);
        setCommandListener(this);
        // Folder bytes are decoded with the platform's default charset.
        this.folder = new String(folder);
        this.list = list;
        // Set last: loadImage, already running on ImageCanvas's thread, waits for it.
        this.owner = owner;
    }

    protected void loadImage() throws Exception {
        // Also covers the case where ImageCanvas starts loading before this subclass's constructor
        // has finished.
        while (owner == null) {
            sleep(sleepMillis);
        }
        title = list.getString(index);
        image = ((PaintSource.Bitmap) entry()).getImage();
    }

    /**
     * The id of the entry shown: list entries end with it.
     */
    protected int entryId() {
        String s = list.getString(index);
        // The id is the text after the last space. parseInt throws if it is not a number.
        return Integer.parseInt(s.substring(s.lastIndexOf(32) + 1));
    }

    protected Object entry() {
        return owner.entries.get(new Integer(entryId()));
    }

    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            // The file name is the folder in lower case followed by the entry id.
            save(new String[] {owner.getTitle(), folder}, folder.toLowerCase() + entryId());
        } else {
            // Any other command stops the canvas and returns to the list.
            stopped = true;
            AppMain.display.setCurrent(list);
        }
    }

    protected void save(String[] path, String name) {
        // Bitmaps deeper than 4 bits are written as 24-bit BMP, the rest as 8-bit.
        new ImageExporter(path, name, image, ((PaintSource.Bitmap) entry()).getBitDepth() > 4 ? 24 : 8, this).start();
    }
}
