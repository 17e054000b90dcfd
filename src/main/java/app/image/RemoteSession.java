package app.image;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Output session covering every kind of record the image pipeline emits. Each method writes or
 * creates one record and may throw IOException from the underlying channel.
 */
public interface RemoteSession extends Connection
{
    public void defineSound(int id, int format, int rate, boolean bits16, boolean stereo, int sampleCount, byte[] data) throws IOException;

    /**
     * DefineFont: returns the Frames that take the given number of glyphs, one per done().
     */
    public Frames defineFont(int id, int numGlyphs) throws IOException;

    /**
     * DefineFont2: the arrays hold the codes, advances, bounds and kerning pairs of the glyphs.
     */
    public Frames defineFont2(int id, int flags, String name, int numGlyphs, int ascent, int descent, int leading, int[] codes, int[] advances, FrameSizeReader[] bounds, int[] kernCodes1, int[] kernCodes2, int[] kernAdjustments) throws IOException;
    
    public void defineButtonSound(int buttonId, int rollOverId, SoundInfo rollOver, int rollOutId, SoundInfo rollOut, int pressId, SoundInfo press, int releaseId, SoundInfo release) throws IOException;
    
    /**
     * The shape tags take a FrameSizeReader of their bounds; defineMorphShape takes one for each
     * end of the blend.
     */
    public Handle defineMorphShape(int id, FrameSizeReader from, FrameSizeReader to) throws IOException;

    public Handle defineShape(int id, FrameSizeReader bounds) throws IOException;
    
    public Handle defineShape2(int id, FrameSizeReader bounds) throws IOException;

   public Handle defineShape3(int id, FrameSizeReader bounds) throws IOException;
   
    /**
     * Both button tags take the button records (PlacedObject2) in a Vector and return the list of
     * the button's action blocks.
     */
    public Layer defineButton(int id, Vector records) throws IOException;

    public void defineButtonCxform(int buttonId, Target cxform) throws IOException;

    public Layer defineButton2(int id, boolean trackAsMenu, Vector records) throws IOException;

    public void setBackgroundColor(Item2 color) throws IOException;

    public void defineVideoStream(int id, int numFrames, int width, int height, int flags, int codec) throws IOException;

    public void videoFrame(int streamId, int frame, int size, int size2, byte[] data) throws IOException;

    public void defineBitsLossless(int id, int format, int width, int height, int colorTableSize, byte[] zlibData) throws IOException;

    public void defineBitsLossless2(int id, int format, int width, int height, int colorTableSize, byte[] zlibData) throws IOException;

    public void jpegTables(byte[] data) throws IOException;

    public void defineTextField(int id, String varName, String text, FrameSizeReader bounds, int flags, AlphaColor color, int alignment, int fontId, int fontHeight, int maxLength, int leftMargin, int rightMargin, int indent, int leading) throws IOException;
    
    public void nameCharacter(int id, String name) throws IOException;

    public void importAssets(String url, String[] names, int[] ids) throws IOException;
    
    public void exportAssets(String[] names, int[] ids) throws IOException;
    
    /**
     * DefineSprite: its tags go through the returned RemoteSession up to its finish().
     */
    public RemoteSession defineSprite(int id) throws IOException;

    public void protect(byte[] data) throws IOException;
    
    public void enableDebugger(byte[] data) throws IOException;
    
    public void scriptLimits(int maxRecursion, int timeout) throws IOException;
    
    public void serialNumber(String serial) throws IOException;
    
    /**
     * DefineText2 and DefineText: the text records go through the returned Cursor up to its done().
     */
    public Cursor defineText2(int id, FrameSizeReader bounds, Matrix matrix) throws IOException;
    
    public Cursor defineText(int id, FrameSizeReader bounds, Matrix matrix) throws IOException;

    /**
     * The second overload adds a language code and writes DefineFontInfo2.
     */
    public void defineFontInfo(int fontId, String name, int flags, int[] codes) throws IOException;
    
    public void defineFontInfo(int fontId, String name, int flags, int[] codes, int language) throws IOException;
    
    public void defineBitsJpeg2(int id, byte[] jpeg) throws IOException;
    
    /**
     * Writes a record whose contents come from the stream instead of a byte array.
     */
    public void defineBitsJpeg2(int id, InputStream in) throws IOException;

    public void defineBits(int id, byte[] jpeg) throws IOException;

    public void defineTextFormat(byte[] data) throws IOException;

    public void defineBitsJpeg3(int id, byte[] jpeg, byte[] alpha) throws IOException;

    public void generatorCommand(byte[] data) throws IOException;
    
    public void characterSet(byte[] data) throws IOException;

    public void externalFont(byte[] data) throws IOException;

    public void defineVideo(byte[] data) throws IOException;

    public void pathsArePostScript(byte[] data) throws IOException;
}
