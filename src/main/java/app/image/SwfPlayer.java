/*
 * Shows a two-entry list for one SWF file and runs the chosen job on another thread. Entry 0
 * parses the file on this Runnable and opens an ExportListScreen of what Collector gathered. Entry
 * 1 starts an ExportThread with AppMain.compress. A progress MessageScreen goes up before either
 * job starts.
 */
package app.image;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The menu of an SWF file: open its resource list, or re-write it (compressed as the settings say).
 * Opening reads the file through SwfReader and FilterOutput and keeps its sounds, bitmaps and
 * shapes by id.
 */
class SwfPlayer extends List implements CommandListener, Runnable {

    /**
     * Static so the selection outlives one menu: the constructor restores it and commandAction
     * saves it before acting.
     */
    protected static int index;
    protected static Image primaryImage;
    protected static Image secondaryImage;
    private String name;
    private Command backCommand;

    protected SwfPlayer(String name) {
        super(name, IMPLICIT);
        this.name = name;
        // Order matters, because commandAction treats index 0 as the parse-and-list job and index
        // 1 as the export.
        append(AppMain.state.texts[65], primaryImage);
        append(AppMain.state.texts[66], secondaryImage);
        setSelectedIndex(index, true);
        backCommand = new Command(AppMain.state.texts[10], Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
        AppMain.display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        index = getSelectedIndex();
        if (c == backCommand) {
            // Back leaves by constructing a FileBrowser and starts no job.
            new FileBrowser();
            return;
        }
        // This progress screen stays current until run sets the result list or the error screen.
        AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[9], AppMain.state.texts[42], null, 0));
        if (index == 0) {
            new Thread(this).start();
        } else {
            new ExportThread(name, AppMain.compress).start();
        }
    }

    public void run() {
        try {
            final FileInput file = new FileInput(FileBrowser.path + name);
            final int size = (int) file.fileSize();
            final Collector c = new Collector();
            // Parsing pushes every tag through FilterOutput into the Collector, whose fields hold
            // the results once parse returns; the file is closed only after that.
            new SwfReader(new FilterOutput(c), file).parse();
            file.close();
            // The title drops the last four characters, so movie.swf is listed as movie.
            AppMain.display.setCurrent(new ExportListScreen(name.substring(0, name.length() - 4), size, c.version,
                    c.width, c.height, c.frames, c.rate, c.background, c.entries));
        } catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions end on this error message
            // instead of a half-built list.
            AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[6], AppMain.state.texts[15], null, 5));
        }
    }

    /**
     * Keeps the header, the background and the sounds, bitmaps and shapes by id.
     */
    static class Collector extends FilterStream {

        /**
         * Sizes are in pixels: writeHeader divides twips by 20, so 11000 twips becomes 550.
         */
        int version, width, height, rate, frames;
        /**
         * Stays white unless a type-9 tag sets the background.
         */
        Item2 background = new Item2(255, 255, 255);
        /**
         * Resources keyed by Integer id; a later definition with the same id replaces the earlier
         * one.
         */
        Hashtable entries = new Hashtable();
        /**
         * Body of the last type-8 tag: the shared JPEG tables that defineBits puts in front of its
         * data.
         */
        private byte[] tables;

        Collector() {
            super(null);
        }

        private void put(int id, Resource r) {
            // The id is stamped on the resource as well as used as its key.
            r.id = id;
            entries.put(new Integer(id), r);
        }

        public void writeHeader(int version, long length, int twipsWidth, int twipsHeight, int frameRate, int frameCount) {
            this.version = version;
            width = twipsWidth / 20;
            height = twipsHeight / 20;
            rate = frameRate;
            frames = frameCount;
        }

        public void defineSound(int id, int format, int rateCode, boolean bits16, boolean stereo, int count, byte[] data) {
            put(id, new SampleSource(format, rateCode, bits16, stereo, count, data));
        }

        public void defineBits(int id, byte[] data) {
            // DefineBits: the JPEGTables (without their end marker) go before the data (without its start marker)
            data = new PaintSource.JpegImage(data).getImageData();
            // Tables of 4 bytes or fewer count as none, and the image data is kept alone.
            if (tables != null && tables.length > 4) {
                final byte[] b = new PaintSource.JpegImage(tables).getImageData();
                // The merged array is the tables minus 2 bytes plus the data minus 2 bytes. With
                // 100 bytes of tables and 500 of data it holds 98 + 498 = 596 bytes.
                final byte[] jpeg = new byte[b.length + data.length - 4];
                System.arraycopy(b, 0, jpeg, 0, b.length - 2);
                System.arraycopy(data, 2, jpeg, b.length - 2, data.length - 2);
                data = jpeg;
            }
            put(id, new PaintSource.JpegImage(data));
        }

        public void defineBitsJpeg2(int id, byte[] data) {
            put(id, new PaintSource.JpegImage(data));
        }

        public void defineBitsJpeg3(int id, byte[] data, byte[] alpha) {
            final PaintSource.JpegImage image = new PaintSource.JpegImage(data);
            image.alpha = alpha;
            put(id, image);
        }

        public void defineBitsLossless(int id, int format, int width, int height, int colors, byte[] data) {
            put(id, new PaintSource.LosslessImage(format, width, height, colors, false, data));
        }

        public void defineBitsLossless2(int id, int format, int width, int height, int colors, byte[] data) {
            put(id, new PaintSource.LosslessImage(format, width, height, colors, true, data));
        }

        public void write(int type, boolean longTag, byte[] b) throws IOException {
            // Tag types by number: 8 keeps the JPEG tables, 9 reads three RGB bytes as the
            // background, and 2, 22 and 32 define shapes.
            if (type == 8) {
                tables = b;
            } else if (type == 9) {
                background = new Item2(b[0] & 255, b[1] & 255, b[2] & 255);
            } else if (type == 2 || type == 22 || type == 32) {
                // The id is the first two body bytes, low byte first, so 0x05 0x01 gives 261. The
                // shape also receives the table of resources collected so far.
                put((b[0] & 255) | (b[1] & 255) << 8, new Shape(type, b, entries));
            }
        }
    }
}
