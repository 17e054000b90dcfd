package app.image;

import java.io.IOException;

/**
 * Writes the text records of a DefineText tag; done() ends the tag.
 */
public interface Cursor
{
    public void setFont(int fontId, int height) throws IOException;

    public void setFill(Item2 color) throws IOException;

    public void setX(int x) throws IOException;

    public void setY(int y) throws IOException;

    /**
     * Takes one advance for each glyph index.
     */
    public void setGlyphs(int[] indices, int[] advances) throws IOException;

    /**
     * Ends the tag; no records may be written after it.
     */
    public void done() throws IOException;
}
