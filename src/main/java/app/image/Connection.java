package app.image;

import java.io.IOException;

/**
 * The tags of a timeline, the movie's or a sprite's.
 */
public interface Connection extends DataSink
{
    /**
     * Ends the current frame; tags written after it belong to the next.
     */
    public void showFrame() throws IOException;

    /**
     * Writes the End tag.
     */
    public void finish() throws IOException;

    public Layer doAction() throws IOException;

    /**
     * PlaceObject2. Returns the clip actions' list when clipActionFlags is not 0, else null.
     */
    public Layer placeObject(boolean isMove, int clipDepth, int depth, int charId, Matrix matrix, Props cxform, int ratio, String name, int clipActionFlags) throws IOException;

    /**
     * RemoveObject2: takes away the character at the depth.
     */
    public void clearDepth(int depth) throws IOException;

    public void freeCharacter(int id) throws IOException;

    public void startSound(int soundId, SoundInfo info) throws IOException;

    public void writeLabel(String label, boolean anchor) throws IOException;

    public void soundStreamBlock(byte[] data) throws IOException;
}
