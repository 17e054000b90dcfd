package app.image;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A session that passes every call on to another session; subclasses change the calls they need
 * (ExportThread clamps the header, SwfPlayer keeps the characters).
 */
public class FilterStream implements RemoteSession {

    protected RemoteSession stream;

    public FilterStream(RemoteSession stream) {
        this.stream = stream;
    }

    public void writeHeader(int version, long length, int twipsWidth, int twipsHeight, int frameRate, int frameCount) throws IOException {
        stream.writeHeader(version, length, twipsWidth, twipsHeight, frameRate, frameCount);
    }

    public void write(int type, boolean longTag, byte[] b) throws IOException {
        stream.write(type, longTag, b);
    }

    public void showFrame() throws IOException {
        stream.showFrame();
    }

    public void finish() throws IOException {
        stream.finish();
    }

    public Layer doAction() throws IOException {
        return stream.doAction();
    }

    public Layer placeObject(boolean isMove, int clipDepth, int depth, int charId, Matrix matrix, Props cxform, int ratio, String name, int clipActionFlags) throws IOException {
        return stream.placeObject(isMove, clipDepth, depth, charId, matrix, cxform, ratio, name, clipActionFlags);
    }

    public void clearDepth(int depth) throws IOException {
        stream.clearDepth(depth);
    }

    public void freeCharacter(int id) throws IOException {
        stream.freeCharacter(id);
    }

    public void writeSound(int soundId, Tag2 info) throws IOException {
        stream.writeSound(soundId, info);
    }

    public void writeLabel(String label, boolean anchor) throws IOException {
        stream.writeLabel(label, anchor);
    }

    public void writeData(byte[] data) throws IOException {
        stream.writeData(data);
    }

    public void defineSound(int id, int format, int rate, boolean bits16, boolean stereo, int sampleCount, byte[] data) throws IOException {
        stream.defineSound(id, format, rate, bits16, stereo, sampleCount, data);
    }

    public Frames defineFont(int id, int numGlyphs) throws IOException {
        return stream.defineFont(id, numGlyphs);
    }

    public Frames defineFont2(int id, int flags, String name, int numGlyphs, int ascent, int descent, int leading, int[] codes, int[] advances, FrameSizeReader[] bounds, int[] kernCodes1, int[] kernCodes2, int[] kernAdjustments) throws IOException {
        return stream.defineFont2(id, flags, name, numGlyphs, ascent, descent, leading, codes, advances, bounds, kernCodes1, kernCodes2, kernAdjustments);
    }

    public void createTags(int style, int id, Tag2 regions, int regionsArr, Tag2 stubs, int stubsArr, Tag2 regions2, int regionsArr2, Tag2 looping) throws IOException {
        stream.createTags(style, id, regions, regionsArr, stubs, stubsArr, regions2, regionsArr2, looping);
    }

    public Handle fetchBlend(int style, FrameSizeReader from, FrameSizeReader to) throws IOException {
        return stream.fetchBlend(style, from, to);
    }

    public Handle defineShape(int id, FrameSizeReader bounds) throws IOException {
        return stream.defineShape(id, bounds);
    }

    public Handle defineShape2(int id, FrameSizeReader bounds) throws IOException {
        return stream.defineShape2(id, bounds);
    }

    public Handle defineShape3(int id, FrameSizeReader bounds) throws IOException {
        return stream.defineShape3(id, bounds);
    }

    public Layer createLayer(int index, Vector frameHandles) throws IOException {
        return stream.createLayer(index, frameHandles);
    }

    public void setTarget(int index, Target target) throws IOException {
        stream.setTarget(index, target);
    }

    public Layer defineButton2(int id, boolean trackAsMenu, Vector records) throws IOException {
        return stream.defineButton2(id, trackAsMenu, records);
    }

    public void setBackgroundColor(Item2 color) throws IOException {
        stream.setBackgroundColor(color);
    }

    public void setBounds(int style, int x, int y, int width, int height, int dimensions) throws IOException {
        stream.setBounds(style, x, y, width, height, dimensions);
    }

    public void writeChunk(int style, int offset, int size, int size2, byte[] values) throws IOException {
        stream.writeChunk(style, offset, size, size2, values);
    }

    public void defineBitsLossless(int id, int format, int width, int height, int colorTableSize, byte[] zlibData) throws IOException {
        stream.defineBitsLossless(id, format, width, height, colorTableSize, zlibData);
    }

    public void defineBitsLossless2(int id, int format, int width, int height, int colorTableSize, byte[] zlibData) throws IOException {
        stream.defineBitsLossless2(id, format, width, height, colorTableSize, zlibData);
    }

    public void writeMeta(byte[] values) throws IOException {
        stream.writeMeta(values);
    }

    public void defineTextField(int id, String varName, String text, FrameSizeReader bounds, int flags, AlphaColor color, int alignment, int fontId, int fontHeight, int maxLength, int leftMargin, int rightMargin, int indent, int leading) throws IOException {
        stream.defineTextField(id, varName, text, bounds, flags, color, alignment, fontId, fontHeight, maxLength, leftMargin, rightMargin, indent, leading);
    }

    public void setName(int id, String name) throws IOException {
        stream.setName(id, name);
    }

    public void importAssets(String url, String[] names, int[] ids) throws IOException {
        stream.importAssets(url, names, ids);
    }

    public void writeNames(String strings[], int nums[]) throws IOException {
        stream.writeNames(strings, nums);
    }

    public RemoteSession defineSprite(int id) throws IOException {
        return stream.defineSprite(id);
    }

    public void writeHeader(byte[] data) throws IOException {
        stream.writeHeader(data);
    }

    public void writeFooter(byte[] data) throws IOException {
        stream.writeFooter(data);
    }

    public void setSize(int width, int height) throws IOException {
        stream.setSize(width, height);
    }

    public void writeString(String string) throws IOException {
        stream.writeString(string);
    }

    public Cursor defineText2(int id, FrameSizeReader bounds, Matrix matrix) throws IOException {
        return stream.defineText2(id, bounds, matrix);
    }

    public Cursor defineText(int id, FrameSizeReader bounds, Matrix matrix) throws IOException {
        return stream.defineText(id, bounds, matrix);
    }

    public void defineFontInfo(int fontId, String name, int flags, int[] codes) throws IOException {
        stream.defineFontInfo(fontId, name, flags, codes);
    }

    public void defineFontInfo(int fontId, String name, int flags, int[] codes, int language) throws IOException {
        stream.defineFontInfo(fontId, name, flags, codes, language);
    }

    public void defineBitsJpeg2(int id, byte[] jpeg) throws IOException {
        stream.defineBitsJpeg2(id, jpeg);
    }

    public void defineBitsJpeg2(int id, InputStream in) throws IOException {
        stream.defineBitsJpeg2(id, in);
    }

    public void defineBits(int id, byte[] jpeg) throws IOException {
        stream.defineBits(id, jpeg);
    }

    public void writeBlob(byte[] data) throws IOException {
        stream.writeBlob(data);
    }

    public void defineBitsJpeg3(int id, byte[] jpeg, byte[] alpha) throws IOException {
        stream.defineBitsJpeg3(id, jpeg, alpha);
    }

    public void writeRaw(byte[] data) throws IOException {
        stream.writeRaw(data);
    }

    public void writeTail(byte[] data) throws IOException {
        stream.writeTail(data);
    }

    public void writeFrame(byte[] data) throws IOException {
        stream.writeFrame(data);
    }

    public void writeSegment(byte[] data) throws IOException {
        stream.writeSegment(data);
    }

    public void writeTrailer(byte[] data) throws IOException {
        stream.writeTrailer(data);
    }
}
