/*
 * Forwards each RemoteSession call, with its arguments unchanged, to the session held in stream
 * and returns whatever that session returns. The Layer, Frames, Handle and Cursor objects and
 * sprite sessions a caller gets therefore come from the wrapped session. It keeps no state and
 * adds no checks, so calls reach the wrapped session in the order they are made. A subclass
 * overrides only the calls it needs to change, and every method it leaves alone keeps forwarding.
 */
package app.image;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A session that passes every call on to another session; subclasses change the calls they need
 * (ExportThread clamps the header, SwfPlayer keeps the characters).
 */
public class FilterStream implements RemoteSession {

    /**
     * The wrapped session is never checked for null, so a null session fails with a
     * NullPointerException at the first forwarded call, not in the constructor.
     */
    protected RemoteSession stream;

    public FilterStream(RemoteSession stream) {
        this.stream = stream;
    }

    /**
     * All six header values go on as given; a subclass that changes them needs to override only
     * this method.
     */
    public void writeHeader(int version, long length, int twipsWidth, int twipsHeight, int frameRate, int frameCount) throws IOException {
        stream.writeHeader(version, length, twipsWidth, twipsHeight, frameRate, frameCount);
    }

    /**
     * Raw tag bytes go on with the caller's long-tag flag, and nothing is parsed or re-encoded
     * here.
     */
    public void write(int type, boolean longTag, byte[] b) throws IOException {
        stream.write(type, longTag, b);
    }

    /**
     * Frame and finish calls are forwarded at once with nothing buffered, so their order relative
     * to the definitions is the caller's.
     */
    public void showFrame() throws IOException {
        stream.showFrame();
    }

    public void finish() throws IOException {
        stream.finish();
    }

    /**
     * The Layer returned is the wrapped session's own object, not a wrapped one.
     */
    public Layer doAction() throws IOException {
        return stream.doAction();
    }

    /**
     * The -1 and null arguments that ExportTask passes reach the wrapped session as they are.
     */
    public Layer placeObject(boolean isMove, int clipDepth, int depth, int charId, Matrix matrix, Props cxform, int ratio, String name, int clipActionFlags) throws IOException {
        return stream.placeObject(isMove, clipDepth, depth, charId, matrix, cxform, ratio, name, clipActionFlags);
    }

    public void clearDepth(int depth) throws IOException {
        stream.clearDepth(depth);
    }

    public void freeCharacter(int id) throws IOException {
        stream.freeCharacter(id);
    }

    public void startSound(int soundId, SoundInfo info) throws IOException {
        stream.startSound(soundId, info);
    }

    public void writeLabel(String label, boolean anchor) throws IOException {
        stream.writeLabel(label, anchor);
    }

    /**
     * Sound stream blocks pass on one at a time, in the order they are received.
     */
    public void soundStreamBlock(byte[] data) throws IOException {
        stream.soundStreamBlock(data);
    }

    public void defineSound(int id, int format, int rate, boolean bits16, boolean stereo, int sampleCount, byte[] data) throws IOException {
        stream.defineSound(id, format, rate, bits16, stereo, sampleCount, data);
    }

    /**
     * Font, shape and morph-shape definitions return the wrapped session's sink. Outline and shape
     * records written to that sink go straight to it, past this wrapper.
     */
    public Frames defineFont(int id, int numGlyphs) throws IOException {
        return stream.defineFont(id, numGlyphs);
    }

    public Frames defineFont2(int id, int flags, String name, int numGlyphs, int ascent, int descent, int leading, int[] codes, int[] advances, FrameSizeReader[] bounds, int[] kernCodes1, int[] kernCodes2, int[] kernAdjustments) throws IOException {
        return stream.defineFont2(id, flags, name, numGlyphs, ascent, descent, leading, codes, advances, bounds, kernCodes1, kernCodes2, kernAdjustments);
    }

    public void defineButtonSound(int buttonId, int rollOverId, SoundInfo rollOver, int rollOutId, SoundInfo rollOut, int pressId, SoundInfo press, int releaseId, SoundInfo release) throws IOException {
        stream.defineButtonSound(buttonId, rollOverId, rollOver, rollOutId, rollOut, pressId, press, releaseId, release);
    }

    public Handle defineMorphShape(int id, FrameSizeReader from, FrameSizeReader to) throws IOException {
        return stream.defineMorphShape(id, from, to);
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

    /**
     * The button record vector is handed over by reference.
     */
    public Layer defineButton(int id, Vector records) throws IOException {
        return stream.defineButton(id, records);
    }

    public void defineButtonCxform(int buttonId, Target cxform) throws IOException {
        stream.defineButtonCxform(buttonId, cxform);
    }

    public Layer defineButton2(int id, boolean trackAsMenu, Vector records) throws IOException {
        return stream.defineButton2(id, trackAsMenu, records);
    }

    public void setBackgroundColor(Item2 color) throws IOException {
        stream.setBackgroundColor(color);
    }

    public void defineVideoStream(int id, int numFrames, int width, int height, int flags, int codec) throws IOException {
        stream.defineVideoStream(id, numFrames, width, height, flags, codec);
    }

    public void videoFrame(int streamId, int frame, int size, int size2, byte[] data) throws IOException {
        stream.videoFrame(streamId, frame, size, size2, data);
    }

    /**
     * Both lossless forms pass their compressed data on as given, along with the format and
     * colour-table size that FilterOutput read.
     */
    public void defineBitsLossless(int id, int format, int width, int height, int colorTableSize, byte[] zlibData) throws IOException {
        stream.defineBitsLossless(id, format, width, height, colorTableSize, zlibData);
    }

    public void defineBitsLossless2(int id, int format, int width, int height, int colorTableSize, byte[] zlibData) throws IOException {
        stream.defineBitsLossless2(id, format, width, height, colorTableSize, zlibData);
    }

    public void jpegTables(byte[] data) throws IOException {
        stream.jpegTables(data);
    }

    public void defineTextField(int id, String varName, String text, FrameSizeReader bounds, int flags, AlphaColor color, int alignment, int fontId, int fontHeight, int maxLength, int leftMargin, int rightMargin, int indent, int leading) throws IOException {
        stream.defineTextField(id, varName, text, bounds, flags, color, alignment, fontId, fontHeight, maxLength, leftMargin, rightMargin, indent, leading);
    }

    public void nameCharacter(int id, String name) throws IOException {
        stream.nameCharacter(id, name);
    }

    public void importAssets(String url, String[] names, int[] ids) throws IOException {
        stream.importAssets(url, names, ids);
    }

    public void exportAssets(String[] names, int[] ids) throws IOException {
        stream.exportAssets(names, ids);
    }

    /**
     * The sprite session is returned as it is, so tags written inside a sprite reach the wrapped
     * session's sprite and none of a subclass's overrides apply to them.
     */
    public RemoteSession defineSprite(int id) throws IOException {
        return stream.defineSprite(id);
    }

    /**
     * Protection, debugger and the other flag tags below pass on with their raw payload untouched.
     */
    public void protect(byte[] data) throws IOException {
        stream.protect(data);
    }

    public void enableDebugger(byte[] data) throws IOException {
        stream.enableDebugger(data);
    }

    public void scriptLimits(int maxRecursion, int timeout) throws IOException {
        stream.scriptLimits(maxRecursion, timeout);
    }

    public void serialNumber(String serial) throws IOException {
        stream.serialNumber(serial);
    }

    public Cursor defineText2(int id, FrameSizeReader bounds, Matrix matrix) throws IOException {
        return stream.defineText2(id, bounds, matrix);
    }

    /**
     * defineText and defineText2 both hand back the wrapped session's Cursor unchanged.
     */
    public Cursor defineText(int id, FrameSizeReader bounds, Matrix matrix) throws IOException {
        return stream.defineText(id, bounds, matrix);
    }

    public void defineFontInfo(int fontId, String name, int flags, int[] codes) throws IOException {
        stream.defineFontInfo(fontId, name, flags, codes);
    }

    /**
     * The overload with a language code forwards to the same overload, so a subclass that
     * intercepts font info must override both overloads.
     */
    public void defineFontInfo(int fontId, String name, int flags, int[] codes, int language) throws IOException {
        stream.defineFontInfo(fontId, name, flags, codes, language);
    }

    public void defineBitsJpeg2(int id, byte[] jpeg) throws IOException {
        stream.defineBitsJpeg2(id, jpeg);
    }

    /**
     * The stream form of defineBitsJpeg2 is a separate call; overriding only the byte-array form
     * leaves JPEGs given as streams untouched.
     */
    public void defineBitsJpeg2(int id, InputStream in) throws IOException {
        stream.defineBitsJpeg2(id, in);
    }

    /**
     * A DefineBits image depends on an earlier jpegTables call, and forwarding both in arrival
     * order keeps that dependency intact.
     */
    public void defineBits(int id, byte[] jpeg) throws IOException {
        stream.defineBits(id, jpeg);
    }

    public void defineTextFormat(byte[] data) throws IOException {
        stream.defineTextFormat(data);
    }

    /**
     * FilterOutput splits the colour data and alpha data for JPEG3, and they go on here as two
     * separate arrays.
     */
    public void defineBitsJpeg3(int id, byte[] jpeg, byte[] alpha) throws IOException {
        stream.defineBitsJpeg3(id, jpeg, alpha);
    }

    public void generatorCommand(byte[] data) throws IOException {
        stream.generatorCommand(data);
    }

    public void characterSet(byte[] data) throws IOException {
        stream.characterSet(data);
    }

    public void externalFont(byte[] data) throws IOException {
        stream.externalFont(data);
    }

    public void defineVideo(byte[] data) throws IOException {
        stream.defineVideo(data);
    }

    public void pathsArePostScript(byte[] data) throws IOException {
        stream.pathsArePostScript(data);
    }
}
