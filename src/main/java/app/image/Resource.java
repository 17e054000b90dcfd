package app.image;

import java.io.IOException;

/**
 * A character of a movie (shape, bitmap, sound, button, imported character). id is the
 * character's id in the file it was read from; a movie being written gives it its own id there.
 */
public abstract class Resource {

    protected int id;

    protected Resource() {
    }

    protected Resource(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Writes the character into ctx once, and returns the id it has there.
     */
    protected int define(Context ctx, RemoteSession s1, RemoteSession s2) throws IOException {
        // ctx.defined maps each character to its id in ctx, so a bitmap shared by several shapes
        // is written only once.
        Integer i = (Integer) ctx.defined.get(this);
        if (i == null) {
            // The id is stored only after write returns; if write throws, the next define tries
            // again.
            i = new Integer(write(ctx, s1, s2));
            ctx.defined.put(this, i);
        }
        return i.intValue();
    }

    /**
     * Takes the next free character id of ctx.
     */
    protected int assignId(Context ctx) {
        // Ids are handed out in call order; nothing here reuses or checks them.
        return ctx.nextId++;
    }

    /**
     * Writes the definition tags (through s2) and returns the id taken with assignId.
     */
    protected abstract int write(Context ctx, RemoteSession s1, RemoteSession s2) throws IOException;
}
