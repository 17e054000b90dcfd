/*
 * Holds one object placed at a depth. Its three constructors build a wrapper around a Resource, an
 * empty placeholder that clears a depth, or a full placement with shape, name, clip depth and
 * filters. writeDefine and writePlace send it to the target session. A Resource takes priority
 * over every other field, placeholders clear their owner's depth, and hidden objects are placed
 * without a character or name. Visible objects are defined first, then placed with their filter
 * blocks.
 */
package app.image;

import java.io.IOException;

public class PlacedObject {

    /**
     * Stays -1 when unset; the resource and placeholder constructors leave both ids at -1.
     */
    protected int characterId = -1;
    protected int clipDepth = -1;
    protected int depth;
    protected boolean hidden;
    protected boolean cacheable;
    protected Instance owner;
    protected boolean placeholder = false;
    protected Style library;
    protected Props shape;
    protected String name;
    protected SwfTag[] filters;
    protected Resource reference;

    protected PlacedObject(Resource resource) {
        this.reference = resource;
    }

    protected PlacedObject(Instance parentFrame, int depth) {
        owner = parentFrame;
        this.depth = depth;
        placeholder = true;
    }

    protected PlacedObject(Instance parentFrame, Style library, Props shape, String name,
            int characterId, int clipDepth, int depth, boolean hidden, boolean cacheable,
            SwfTag[] filters) {
        owner = parentFrame;
        this.depth = depth;
        this.library = library;
        this.shape = shape;
        this.name = name;
        this.characterId = characterId;
        this.clipDepth = clipDepth;
        this.placeholder = false;
        this.hidden = hidden;
        this.cacheable = cacheable;
        this.filters = filters;
    }

    public boolean hasReference() {
        return reference != null;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public int getDepth() {
        return depth;
    }

    public Instance getOwner() {
        return owner;
    }

    public Style getLibrary() {
        return library;
    }

    public Props getShape() {
        return shape;
    }

    public String getName() {
        return name;
    }

    public int getCharacterId() {
        return characterId;
    }

    public int getClipDepth() {
        return clipDepth;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public SwfTag[] getFilters() {
        return filters;
    }

    public void setFilters(SwfTag[] filters) {
        this.filters = filters;
    }

    protected void writeDefine(Context context, RemoteSession o, RemoteSession to)
            throws IOException {
        // A Resource object is defined inside writePlace, so nothing is written here.
        if (reference != null) {
            return;
        }
        // Hidden objects and placeholders define nothing.
        if (hidden || placeholder) {
            return;
        }
        owner.getCharacter().define(context, o, to);
    }

    protected void writePlace(Context context, RemoteSession o, RemoteSession to)
            throws IOException {
        if (reference != null) {
            // The id returned by the resource's define goes straight to freeCharacter.
            to.freeCharacter(reference.define(context, o, to));
            return;
        }
        // The depth used is the owner's, not this object's depth field; a negative owner depth
        // places nothing.
        int depth = owner.getDepth();
        if (depth < 0) {
            return;
        }
        if (placeholder == true) {
            to.clearDepth(depth);
        } else if (hidden == false) {
            int placedShapeId = owner.getCharacter().define(context, o, to);
            // flags is the OR of every filter's conditions and is passed to placeObject before the
            // per-filter blocks are written.
            int flags = 0;
            if (filters != null && filters.length > 0) {
                for (int i = 0; i < filters.length; i++) {
                    flags |= filters[i].getConditions();
                }
            }
            Layer layer = to.placeObject(cacheable, clipDepth, depth, placedShapeId, library,
                    shape, characterId, name, flags);
            // Each filter becomes one block on the returned layer, and done() is called only when
            // at least one block was written.
            if (filters != null && filters.length > 0) {
                for (int i = 0; i < filters.length; i++) {
                    layer.newBlock(filters[i].getConditions())
                        .writeBytes(filters[i].bytes);
                }
                layer.done();
            }
        } else {
            // Hidden objects still take their depth: they are placed as cacheable with character
            // -1, no name and no flags.
            to.placeObject(true, clipDepth, depth, -1, library, shape, characterId, null, 0);
        }
    }
}
