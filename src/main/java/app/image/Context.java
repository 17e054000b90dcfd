package app.image;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * A movie being built: frame size in pixels, frame rate, version, background, its root frame, the
 * ids given to the characters written into it and the next free depth.
 */
public class Context {

    /**
     * Pixels; write() turns width and height into twips by multiplying by 20.
     */
    protected int width;
    protected int height;
    protected int rate;
    protected int version;
    protected Item2 background;
    protected ItemGroup root;
    protected Hashtable defined = new Hashtable();
    protected int nextId = 1;
    protected int depth = 1;

    public Context(int width, int height, int rate, int version, Item2 background) {
        this.width = width;
        this.height = height;
        this.rate = rate;
        this.version = version;
        this.background = background;
        root = new ItemGroup(1, this);
    }

    public ItemGroup getRoot() {
        return root;
    }

    /**
     * Reading does not advance the depth; callers store the next one with setNextDepth.
     */
    public int getNextDepth() {
        return depth;
    }

    public void setNextDepth(int depth) {
        this.depth = depth;
    }

    /**
     * Writes the movie (header, background, the root frame, End) as an SWF file.
     */
    public void write(OutputStream os) throws IOException {
        RemoteSession out = new DeflateOutput(new SwfWriter(os));
        // -1 leaves length and frame count as not known yet.
        out.writeHeader(version, -1L, width * 20, height * 20, rate, -1);
        out.setBackgroundColor(background);
        // The root frame is written after the header and background and before End.
        root.renderAll(this, out, out);
        out.finish();
    }
}
