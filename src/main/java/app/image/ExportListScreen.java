package app.image;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * <p>
 * A List of the resources read from a document. It offers an information screen about the
 * document and one sub-list per kind of resource found (groups, backgrounds, images), each
 * labelled with the number of items it holds. The contents can be exported per list or all at once.</p>
 *
 * @see app.image.ExportListScreen.ExportAllTask
 * @see app.image.ExportListScreen.GroupExportTask
 * @see app.image.ExportListScreen.BitmapExportTask
 * @see app.image.ExportListScreen.ImageExportTask
 *
 */
class ExportListScreen extends List implements CommandListener {

    /**
     * Icon of the information entry within the List
     */
    protected static Image iconHeader;
    /**
     * Icon of the entries within the image list
     */
    protected static Image iconImage;
    /**
     * Prefix label for the sounds category to be included in the ListItem
     */
    protected static final byte[] groupLabelA = {83, 111, 117, 110, 100, 115};
    /**
     * Prefix label for the bitmaps category to be included in the ListItem
     */
    protected static final byte[] groupLabelB = {66, 105, 116, 109, 97, 112, 115};
    /**
     * Prefix label for the shapes category to be included in the ListItem
     */
    protected static final byte[] groupLabelC = {83, 104, 97, 112, 101, 115};
    /**
     * File size
     */
    protected int size;
    /**
     * Header values shown on the information screen
     */
    protected int version, width, height, frames, rate;
    /**
     * The background colour shown on the information screen and passed on when exporting images
     */
    protected Item2 color;
    /**
     * A Hashtable of the resources that were read from the document, keyed by their Integer id
     */
    protected Hashtable entries;
    /**
     * This is the separator between the name of the document and the list category
     */
    protected String separator;
    /**
     * The screen that shows the information about the document
     */
    private Form infoForm;
    /**
     * A List item for the Group Category. This category is represented by the byte array, groupLabelA.
     */
    protected List groupList;
    /**
     * A List item for the Background Category. This category is represented by the byte array, groupLabelB
     */
    protected List pageList;
    /**
     * A List item for the Image Category. This category is represented by the byte array, groupLabelC.
     */
    protected List imageList;
    /**
     * A Progress Screen to indicate that something is happening within the program
     */
    private MessageCanvas progress;
    /**
     * A Back menu command
     */
    private Command backCommand;
    /**
     * A back-to-Home menu command
     */
    private Command homeCommand;
    /**
     * A Command for Export All
     */
    private Command exportAllCommand;

    protected ExportListScreen(String title, int size, int version, int width, int height, int frames, int rate, Item2 color, Hashtable entries) {
        super(title, 3);
        this.size = size;
        this.version = version;
        this.width = width;
        this.height = height;
        this.frames = frames;
        this.rate = rate;
        this.color = color;
        this.entries = entries;
        separator = new String(new byte[]{});
        exportAllCommand = new Command(AppMain.state.texts[68], Command.SCREEN, 1);
        backCommand = new Command(AppMain.state.texts[10], Command.BACK, 1);
        // Form containing the information about the document
        buildInfo();
        // Info item 
        append(AppMain.state.texts[9], iconHeader);
        // Copy the keys of the entries to an array and sort it
        final int array[] = new int[this.entries.size()];
        int x = 0;
        Enumeration e = this.entries.keys();
        while (e.hasMoreElements()) {
            array[x] = ((Integer) e.nextElement()).intValue();
            x++;
        }
        ArrayUtil.sort(array);
        // Build up the Lists
        int groupCounter = 0;
        int backgroundCounter = 0;
        int imageCounter = 0;
        Resource resource;
        for (int counter = 0; counter < array.length; counter++) {
            resource = (Resource) entries.get(new Integer(array[counter]));
            // Add SampleSource entries to the grouplist
            if (resource instanceof SampleSource) {
                if (groupList == null) {
                    groupList = new List("", 3);
                    groupList.addCommand(exportAllCommand);
                    groupList.addCommand(backCommand);
                    groupList.setCommandListener(this);
                }
                groupList.append(new StringBuffer().append(new String(groupLabelA)).append(new String(new byte[]{
                                32
                            })).append(array[counter]).toString(), FileBrowser.audioIcon);
                groupCounter++;
            } // Add PaintSource entries to the pageList
            else if (resource instanceof PaintSource) {
                if (pageList == null) {
                    pageList = new List("", 3);
                    pageList.addCommand(exportAllCommand);
                    pageList.addCommand(backCommand);
                    pageList.setCommandListener(this);
                }
                pageList.append(new StringBuffer().append(new String(groupLabelB)).append(new String(new byte[]{
                                32
                            })).append(array[counter]).toString(), FileBrowser.imageIcon);
                backgroundCounter++;
            } // Add Shape entries to the imageList
            else if (resource instanceof Shape) {
                if (imageList == null) {
                    imageList = new List("", 3);
                    imageList.addCommand(exportAllCommand);
                    imageList.addCommand(backCommand);
                    imageList.setCommandListener(this);
                }
                imageList.append(new StringBuffer().append(new String(groupLabelC)).append(new String(new byte[]{
                                32
                            })).append(array[counter]).toString(), iconImage);
                imageCounter++;
            }
        }
        // Group File List Item
        if (groupCounter != 0) {
            final String tmpGroupLabel = new StringBuffer().append(new String(groupLabelA)).append(" ").append(new String(new byte[]{
                        40
                    })).append(groupCounter).append(new String(new byte[]{
                        41
                    })).toString();
            append(tmpGroupLabel, FileBrowser.folderIcon);
            groupList.setTitle(new StringBuffer().append(
                    getTitle()).append(separator).append(
                    tmpGroupLabel).toString());
        }
        // Background Files List item
        if (backgroundCounter != 0) {
            final String tmpBackgroundLabel = new StringBuffer().append(new String(groupLabelB)).append(" ").append(new String(new byte[]{
                        40
                    })).append(backgroundCounter).append(new String(new byte[]{
                        41
                    })).toString();
            append(tmpBackgroundLabel, FileBrowser.folderIcon);
            pageList.setTitle(new StringBuffer().append(getTitle()).append(separator).append(tmpBackgroundLabel).toString());
        }
        // Image Files List item
        if (imageCounter != 0) {
            final String tmpImageLabel = new StringBuffer().append(new String(groupLabelC)).append(" ").append(new String(new byte[]{
                        40
                    })).append(imageCounter).append(new String(new byte[]{
                        41
                    })).toString();
            append(tmpImageLabel, FileBrowser.folderIcon);
            imageList.setTitle(new StringBuffer().append(getTitle()).append(separator).append(tmpImageLabel).toString());
        }
        // Menu Commands
        if (this.size() > 1) {
            addCommand(exportAllCommand);
        }
        homeCommand = new Command(AppMain.state.texts[38], Command.BACK, 1);
        addCommand(homeCommand);
        setCommandListener(this);
    }

    /**
     * Build an infoForm description
     */
    private void buildInfo() {
        // New Line
        final char newLine = 10;
        // Background colour as red,green,blue
        final String fillerString = new StringBuffer().append(color.getRed()).append(new String(new byte[]{
                    44
                })).append(color.getGreen()).append(new String(new byte[]{
                    44
                })).append(color.getBlue()).toString();
        final StringBuffer summaryString = new StringBuffer();
        summaryString.append(new StringBuffer().append(AppMain.state.texts[25]).append(" ").append(getTitle()).toString());
        summaryString.append(new StringBuffer().append(newLine).append(AppMain.state.texts[26]).append(" ").append(size).append(" ").append(AppMain.state.texts[18]).toString());
        summaryString.append(new StringBuffer().append(newLine).append(AppMain.state.texts[63]).append(" ").append(version).toString());
        summaryString.append(new StringBuffer().append(newLine).append(AppMain.state.texts[43]).append(" ").append(width).append(new String(new byte[]{
                    120
                })).append(height).toString());
        summaryString.append(new StringBuffer().append(newLine).append(AppMain.state.texts[64]).append(" ").append(frames).toString());
        summaryString.append(new StringBuffer().append(newLine).append(AppMain.state.texts[62]).append(" ").append(rate).toString());
        summaryString.append(new StringBuffer().append(newLine).append(AppMain.state.texts[47]).append(" ").append(AppMain.state.texts[61].substring(1, AppMain.state.texts[61].length())).append(" ").append(fillerString).append(newLine).toString());
        infoForm = new Form(new StringBuffer().append(getTitle()).append(separator).append(AppMain.state.texts[9]).toString());
        infoForm.append(summaryString.toString());
        //Color swatch
        final StringBuffer sb = new StringBuffer();
        sb.append(fillerString);
        infoForm.append(AppMain.createColorItem(sb));
        // Menu Commands
        infoForm.addCommand(backCommand);
        infoForm.setCommandListener(this);
    }

    /**
     * Command action
     *
     * @param cmd A Menu Command
     * @param disp The Displayable component
     *
     * @see app.image.ExportListScreen.ExportAllTask
     * @see app.image.ExportListScreen.GroupExportTask
     * @see app.image.ExportListScreen.BitmapExportTask
     * @see app.image.ExportListScreen.ImageExportTask
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (disp == this) {
            // Export all of the contents of this listing
            if (cmd == exportAllCommand) {
                (new ExportAllTask()).start();
            } // Return to the file browser
            else if (cmd == homeCommand) {
                new FileBrowser();
            } // Show the information screen about the document
            else if (getString(getSelectedIndex()).equals(AppMain.state.texts[9])) {
                AppMain.display.setCurrent(infoForm);
            } // Show grouplist
            else if (getString(getSelectedIndex()).startsWith(new String(groupLabelA))) {
                AppMain.display.setCurrent(groupList);
            } // Show pagelist 
            else if (getString(getSelectedIndex()).startsWith(new String(groupLabelB))) {
                AppMain.display.setCurrent(pageList);
            } // Show imagelist
            else if (getString(getSelectedIndex()).startsWith(new String(groupLabelC))) {
                AppMain.display.setCurrent(imageList);
            }
        } else if (disp == infoForm) {
            // Return to the ExportListScreen main overview menu
            if (cmd == backCommand) {
                AppMain.display.setCurrent(this);
            }
        } else if (disp == groupList) {
            // Export the contents of the grouplist
            if (cmd == exportAllCommand) {
                progress = null;
                (new GroupExportTask()).start();
            } // return to ExportListScreen overview
            else if (cmd == backCommand) {
                AppMain.display.setCurrent(this);
            } // Open the screen for the selected entry
            else {
                AppMain.display.setCurrent(new PageMenu(this));
            }
        } else if (disp == pageList) {
            // Export the contents of the pagelist
            if (cmd == exportAllCommand) {
                progress = null;
                (new BitmapExportTask()).start();
            } // Return to the ExportListScreen overview
            else if (cmd == backCommand) {
                AppMain.display.setCurrent(this);
            } // Open the screen for the selected entry
            else {
                AppMain.display.setCurrent(new GroupMenu(this));
            }
        } else if (disp == imageList) {
            // Export the contents of the imagelist
            if (cmd == exportAllCommand) {
                progress = null;
                (new ImageExportTask()).start();
            } // Return to the ExportListScreen overview
            else if (cmd == backCommand) {
                AppMain.display.setCurrent(this);
            } // Open the screen for the selected entry
            else {
                AppMain.display.setCurrent(new ImageMenu(this));
            }
        }
    }

    /** Set the progress screen */
    static MessageCanvas setProgress(ExportListScreen exportListScreen, MessageCanvas progress) {
        exportListScreen.progress = progress;
        return progress;
    }

    /** Return the progress screen */
    static MessageCanvas getProgress(ExportListScreen exportListScreen) {
        return exportListScreen.progress;
    }

    /**
     * Base of the export threads. Creates a progress screen if none is shown yet and
     * reports an error on it if the export fails.
     *
     * @see app.image.ExportListScreen.GroupExportTask
     * @see app.image.ExportListScreen.BitmapExportTask
     * @see app.image.ExportListScreen.ImageExportTask
     */
    protected abstract class ExportTask extends Thread {

        private boolean running;
        private boolean createdProgress;
        private final ExportListScreen owner = ExportListScreen.this;

        /**
         * Creates the task and, if needed, its progress screen
         */
        protected ExportTask(String itemName, int itemCount) {
            if (getProgress(ExportListScreen.this) == null) {
                setProgress(ExportListScreen.this,
                        new MessageCanvas(itemName, itemCount,
                        AppMain.state.texts[77], AppMain.display.getCurrent()));
                createdProgress = true;
            }
            running = true;
        }

        public void run() {
            try {
                doExport();
            } catch (Exception ex) {
                getProgress(owner).error(AppMain.state.texts[76]);
            }
            AppMain.sleep(this, 500);
            if (createdProgress) {
                getProgress(owner).end(true);
            }
            running = false;
            AppMain.runGc(5);
        }

        protected abstract void doExport() throws Exception;

        boolean isRunning(ExportTask exportTask) {
            return exportTask.running;
        }
    }

    protected class ImageExportTask extends ExportTask {

        private final ExportListScreen owner2 = ExportListScreen.this;

        protected ImageExportTask() {
            super(ExportListScreen.this.imageList.getTitle(), ExportListScreen.this.imageList.size());
        }

        protected void doExport() throws Exception {
            final String path = FileBrowser.createDirectories(new String[]{
                        owner2.getTitle(), new String(groupLabelC)
                    });
            // Extracted file name
            String fileName = null;
            // Output stream of the file
            FileStream fos = null;
            //Iterate through imageList entries
            for (int counter = 0; counter < owner2.imageList.size(); counter++) {
                try {
                    fileName = path;
                    // Find associated sample name, parse for pure numberical values
                    final String sampleName = owner2.imageList.getString(counter);
                    final int sampleID = Integer.parseInt(sampleName.substring(sampleName.lastIndexOf(32) + 1, sampleName.length()));
                    final String path2 = new StringBuffer().append(new String(groupLabelC).toLowerCase()).append(sampleID).append(new String(FileBrowser.SWF_EXT)).toString();
                    getProgress(owner2).appendStatus(path2);
                    fileName = new StringBuffer().append(fileName).append(path2).toString();
                    fos = new FileStream(fileName);
                    // Write the file contents
                    ImageExporter2.writeImage(owner2.width, owner2.height, owner2.rate, owner2.version,
                            owner2.color, (Shape) owner2.entries.get(new Integer(sampleID)), fos);
                    fos.close();
                    // Increment progress
                    getProgress(owner2).countSaved();
                } // Error within image export
                catch (Throwable e) {
                    getProgress(owner2).error(AppMain.state.texts[76]);
                    try {
                        fos.close();
                    } catch (Exception e2) {
                    }
                    try {
                        if (fileName != null && !fileName.endsWith(new String(new byte[]{
                                    47
                                }))) {
                            FileBrowser.deleteFile(fileName);
                        }
                    } catch (Exception e2) {
                    }
                    // Pause to display error message
                    AppMain.sleep(this, 500);
                }
            }
        }
    }

    protected class BitmapExportTask extends ExportTask {

        private final ExportListScreen owner4 = ExportListScreen.this;

        protected BitmapExportTask() {
            super(ExportListScreen.this.pageList.getTitle(), ExportListScreen.this.pageList.size());
        }

        protected void doExport() throws Exception {
            final String path = FileBrowser.createDirectories(new String[]{
                        owner4.getTitle(), new String(groupLabelB)
                    });
            String pageName = null;
            FileStream fos = null;
            Resource resource = null;
            //Iterate through pageList entries
            for (int b = 0; b < owner4.pageList.size(); b++) {
                try {
                    pageName = path;
                    // Find associated sample name, parse for pure numberical values
                    final String sampleName = owner4.pageList.getString(b);
                    final int sampleID = Integer.parseInt(sampleName.substring(sampleName.lastIndexOf(32) + 1, sampleName.length()));
                    final String path2 = new StringBuffer().append(new String(groupLabelB).toLowerCase()).append(sampleID).toString();
                    // Grab the resource for this entry
                    resource = (Resource) owner4.entries.get(new Integer(sampleID));
                    if (resource instanceof PaintSource.JpegImage) {
                        final String filePath = new StringBuffer().append(path2).append(new String(FileBrowser.JPG_EXT)).toString();
                        // Set screen display
                        getProgress(owner4).appendStatus(filePath);
                        // Open output stream to local file
                        pageName = new StringBuffer().append(pageName).append(filePath).toString();
                        fos = new FileStream(pageName);
                        // Write entries
                        fos.write(((PaintSource.JpegImage) resource).getImageData());
                    } // PaintSource.Bitmap data
                    else {
                        final String filePath = new StringBuffer().append(path2).append(new String(FileBrowser.BMP_EXT)).toString();
                        // Set screen display
                        getProgress(owner4).appendStatus(filePath);
                        // Open output stream to local file
                        pageName = new StringBuffer().append(pageName).append(filePath).toString();
                        fos = new FileStream(pageName);
                        // The number of bits per pixel in the encoded output
                        int depth = 8;
                        // If more than sixteen(4-bit) colors use a 24-bit encoding
                        if (((PaintSource.Bitmap) resource).getBitDepth() > 4) {
                            depth = 24;
                        }
                        // Build the encoder
                        final ImageEncoder encoder = new ImageEncoder(depth);
                        encoder.write(((PaintSource.Bitmap) resource).getImage(), fos);
                    }
                    // Close out fos after a file has finished writing
                    fos.close();
                    // Increment progress
                    getProgress(owner4).countSaved();
                } // Error within background export
                catch (Throwable e) {
                    getProgress(owner4).error(AppMain.state.texts[76]);
                    try {
                        fos.close();
                    } catch (Exception e2) {
                    }
                    try {
                        // Delete file
                        if (pageName != null && !pageName.endsWith(new String(new byte[]{
                                    47
                                }))) {
                            FileBrowser.deleteFile(pageName);
                        }
                    } catch (Exception e2) {
                    }
                    // Pause to display error message
                    AppMain.sleep(this, 500);
                }
            }
        }
    }

    /**
     * This class exports the SampleSource entries of the grouplist.
     *
     * @see app.image.ExportListScreen.ImageExportTask
     * @see app.image.ExportListScreen.BitmapExportTask
     */
    protected class GroupExportTask extends ExportTask {

        private final ExportListScreen owner3 = ExportListScreen.this;

        protected GroupExportTask() {
            super(ExportListScreen.this.groupList.getTitle(), ExportListScreen.this.groupList.size());
        }

        protected void doExport() throws Exception {
            final String path = FileBrowser.createDirectories(new String[]{
                        owner3.getTitle(), new String(groupLabelA)
                    });
            String fileName = null;
            FileStream fos = null;
            Object entry = null;
            //Iterate through groupList entries
            for (int a = 0; a < owner3.groupList.size(); a++) {
                try {
                    fileName = path;
                    // Find associated sample name, parse for pure numberical values
                    final String sampleName = owner3.groupList.getString(a);
                    final int sampleID = Integer.parseInt(sampleName.substring(sampleName.lastIndexOf(32) + 1, sampleName.length()));
                    final String path2 = new StringBuffer().append(new String(groupLabelA).toLowerCase()).append(sampleID).toString();
                    // Grab the resource for this entry
                    final SampleSource resource = (SampleSource) owner3.entries.get(new Integer(sampleID));
                    String swfString = new StringBuffer().append(path2).append(SampleCodec.extension(resource)).toString();
                    // Set screen display
                    getProgress(owner3).appendStatus(swfString);
                    // Open output stream to local file
                    fileName = new StringBuffer().append(fileName).append(swfString).toString();
                    fos = new FileStream(fileName);
                    // Write the sample contents
                    SampleCodec.write(resource, fos);
                    fos.close();
                    // Increment progress
                    getProgress(owner3).countSaved();
                } // Error within group export
                catch (Throwable e) {
                    // Set screen display
                    getProgress(owner3).error(AppMain.state.texts[76]);
                    try {
                        fos.close();
                    } catch (Exception e2) {
                    }
                    try {
                        if (fileName != null && !fileName.endsWith(new String(new byte[]{
                                    47
                                }))) {
                            // Delete file
                            FileBrowser.deleteFile(fileName);
                        }
                    } catch (Exception e2) {
                    }
                    // Pause to display error message
                    AppMain.sleep(this, 500);
                }
            }
        }
    }

    /**
     *
     * This class exports the contents of all lists, one after another, under a single progress screen
     *
     * @see app.image.ExportListScreen.GroupExportTask
     * @see app.image.ExportListScreen.ImageExportTask
     * @see app.image.ExportListScreen.BitmapExportTask
     */
    class ExportAllTask extends Thread {

        private final ExportListScreen owner = ExportListScreen.this;

        ExportAllTask() {
        }

        public void run() {
            int itemCount = 0;
            if (owner.groupList != null) {
                itemCount += owner.groupList.size();
            }
            if (owner.pageList != null) {
                itemCount += owner.pageList.size();
            }
            if (owner.imageList != null) {
                itemCount += owner.imageList.size();
            }
            setProgress(owner, new MessageCanvas(owner.getTitle(), itemCount, AppMain.state.texts[77], AppMain.display.getCurrent()));
            final int sleepTime = 100;
            ExportTask exportTask;
            // Write out the contents of the grouplist
            if (owner.groupList != null) {
                exportTask = owner.new GroupExportTask();
                exportTask.start();
                while (exportTask.isRunning(exportTask)) {
                    AppMain.sleep(this, sleepTime);
                }
            }
            // Write out the contents of the pagelist
            if (owner.pageList != null) {
                exportTask = owner.new BitmapExportTask();
                exportTask.start();
                while (exportTask.isRunning(exportTask)) {
                    AppMain.sleep(this, sleepTime);
                }
            }
            // Write out the contents of the imagelist
            if (owner.imageList != null) {
                exportTask = owner.new ImageExportTask();
                exportTask.start();
                while (exportTask.isRunning(exportTask)) {
                    AppMain.sleep(this, sleepTime);
                }
            }
            // Kill the MessageCanvas
            getProgress(owner).end(true);
        }
    }
}
