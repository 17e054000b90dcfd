/*
 * Serializes each RemoteSession call as one SWF tag: simple tags are built in a shared buffer
 * opened by startTag and handed to the DataSink by completeTag, and bodies the caller already
 * built go to the sink unchanged. Calls that return a Handle, Frames or Cursor get an object that
 * buffers shape, glyph or text records and opens the tag only in done(), when field widths and
 * offsets are known. The returned Layers keep a tag open while actions are added. defineSprite
 * nests a second writer whose tags collect in a byte buffer and become one tag of this writer at
 * its finish(). The version from writeHeader selects the string encoding and the width of clip
 * event flags.
 */
package app.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The tag writer: turns every RemoteSession call into the bytes of its tag and hands the tag to
 * the DataSink (a SwfWriter, or the sprite being written). It compresses nothing.
 */
public class DeflateOutput implements RemoteSession, SwfConstants
{
    /**
     * Receives finished tags; for a sprite it is the nested sink built in defineSprite.
     */
    protected DataSink sink;
    /**
     * Stays 6 until writeHeader sets it; below 6 strings are US-ASCII and clip event flags are 16
     * bits.
     */
    protected int version = 6;
    /**
     * Type and header choice of the open tag, kept for completeTag.
     */
    protected int tagType;
    protected boolean longTag;
    /**
     * Only one tag body is open at a time, because each startTag replaces bytes and out.
     */
    protected ByteArrayOutputStream bytes;
    protected DataOutput out;

    public DeflateOutput(DataSink sink)
    {
        this.sink = sink;
    }

    /**
     * The body of the tag being written.
     */
    public DataOutput getOutputStream()
    {
        return out;
    }

    /**
     * Any tag started but not completed is discarded here.
     */
    protected DataOutput startTag(int type, boolean longTag)
    {
        tagType = type;
        this.longTag = longTag;
        bytes = new ByteArrayOutputStream();
        out = new DataOutput(bytes);
        return out;
    }

    protected DataOutput startTag(int type, int id, boolean longTag) throws IOException
    {
        // Most definition tags begin with the 16-bit character id.
        startTag(type, longTag).writeUI16(id);
        return out;
    }

    /**
     * Hands the tag being written to the sink.
     */
    public void completeTag() throws IOException
    {
        // Flushing pads a trailing bit field to a whole byte; without it pending bits would be
        // missing from the body.
        out.flushBits();
        sink.write(tagType, longTag, bytes.toByteArray());
    }

    protected String encoding()
    {
        // Example: a version 5 header gives US-ASCII, version 6 or later UTF-8.
        return version < 6 ? "US-ASCII" : "UTF-8";
    }

    public void write(int type, boolean longTag, byte[] data) throws IOException
    {
        sink.write(type, longTag, data);
    }

    public void writeHeader(int version, long length, int twipsWidth, int twipsHeight, int frameRate, int frameCount) throws IOException
    {
        // Stored before forwarding so later strings and event flags follow the header's version.
        this.version = version;
        sink.writeHeader(version, length, twipsWidth, twipsHeight, frameRate, frameCount);
    }

    public void showFrame() throws IOException
    {
        // An empty body; the sprite sink counts these for its frame count.
        write(1, false, new byte[0]);
    }

    public void finish() throws IOException
    {
        // Type 0 with no body; in a sprite session this is what closes the sprite.
        write(0, false, new byte[0]);
    }

    public Layer doAction() throws IOException
    {
        // The tag stays open while the returned Tag receives the actions.
        startTag(12, false);
        return new Tag(this, version);
    }

    public Layer placeObject(boolean isMove, int clipDepth, int depth, int charId, Matrix matrix, Props cxform, int ratio, String name, int clipActionFlags) throws IOException
    {
        startTag(26, false);
        // Each present field sets its bit: moving an existing character with a matrix and a name
        // gives 0x20 | 4 | 1 = 0x25. A ratio below 0, a charId or clipDepth of 0, a null matrix,
        // cxform or name, and clipActionFlags of 0 each leave their field out.
        out.writeUI8((clipActionFlags != 0 ? 0x80 : 0) | (clipDepth > 0 ? 0x40 : 0) | (name != null ? 0x20 : 0) | (ratio >= 0 ? 0x10 : 0)
                | (cxform != null ? 8 : 0) | (matrix != null ? 4 : 0) | (charId > 0 ? 2 : 0) | (isMove ? 1 : 0));
        out.writeUI16(depth);
        // The optional fields are written in ascending order of their flag bits, the order a
        // reader expects them.
        if (charId > 0)
        {
            out.writeUI16(charId);
        }
        if (matrix != null)
        {
            matrix.write(out);
        }
        if (cxform != null)
        {
            cxform.write(out);
        }
        if (ratio >= 0)
        {
            out.writeUI16(ratio);
        }
        if (name != null)
        {
            out.writeString(name, encoding());
        }
        if (clipDepth > 0)
        {
            out.writeUI16(clipDepth);
        }
        // Without clip actions the tag is complete here and no Layer is returned.
        if (clipActionFlags == 0)
        {
            completeTag();
            return null;
        }
        // A 16-bit zero, then the union of all events handled, before the event blocks.
        out.writeUI16(0);
        writeEventFlags(clipActionFlags);
        // each block: its event flags, its size, its actions; flags of 0 end the list
        return new Tag(this, version) {
            // Remembered from newBlock so writeBytes can put that block's flags in front of it.
            int conditions;

            public ActionHandler newBlock(int conditions) throws IOException
            {
                this.conditions = conditions;
                return super.newBlock(conditions);
            }

            protected void writeBytes(byte[] bytes) throws IOException
            {
                writeEventFlags(conditions);
                // The byte length lets a reader skip a block's actions.
                out.writeUI32(bytes.length);
                out.write(bytes);
            }

            public void done() throws IOException
            {
                // A flags value of 0 ends the list, so the tag can only be completed after it.
                writeEventFlags(0);
                completeTag();
            }
        };
    }

    protected void writeEventFlags(int flags) throws IOException
    {
        // Matches the all-events field written in placeObject, which uses the same width.
        if (version < 6)
        {
            out.writeUI16(flags);
        }
        else
        {
            out.writeUI32(flags);
        }
    }

    public void clearDepth(int depth) throws IOException
    {
        startTag(28, depth, false);
        completeTag();
    }

    public void freeCharacter(int id) throws IOException
    {
        startTag(3, id, false);
        completeTag();
    }

    public void startSound(int soundId, SoundInfo info) throws IOException
    {
        info.write(startTag(15, soundId, false));
        completeTag();
    }

    public void writeLabel(String label, boolean anchor) throws IOException
    {
        startTag(43, false).writeString(label, encoding());
        // The anchor byte follows the terminated label only when anchor is set.
        if (anchor)
        {
            out.writeUI8(1);
        }
        completeTag();
    }

    public void soundStreamBlock(byte[] data) throws IOException
    {
        // Stream blocks always use a long header, whatever their size.
        write(19, true, data);
    }

    public void defineSound(int id, int format, int rate, boolean bits16, boolean stereo, int sampleCount, byte[] data) throws IOException
    {
        // Format 4 bits, rate 2, sample size 1 and channels 1 fill exactly one byte, so no bits
        // are pending when the sample count follows.
        startTag(14, id, true).writeUBits(4, format);
        out.writeUBits(2, rate);
        out.writeUBits(1, bits16 ? 1 : 0);
        out.writeUBits(1, stereo ? 1 : 0);
        out.writeUI32(sampleCount);
        out.write(data);
        completeTag();
    }

    public Frames defineFont(int id, int numGlyphs) throws IOException
    {
        // No info array, so writeFont writes only 16-bit offsets and the glyph shapes.
        return new ShapeRecords(10, id, numGlyphs, null);
    }

    public Frames defineFont2(int id, int flags, String name, int numGlyphs, int ascent, int descent, int leading, int[] codes, int[] advances, FrameSizeReader[] bounds, int[] kernCodes1, int[] kernCodes2, int[] kernAdjustments) throws IOException
    {
        // writeFont reads this array by position: 0 flags, ascent, descent, leading; 1 name; 2
        // codes; 3 advances; 4 bounds; 5 to 7 kerning codes and adjustments.
        return new ShapeRecords(48, id, numGlyphs, new Object[] {new int[] {flags, ascent, descent, leading}, name, codes, advances, bounds, kernCodes1, kernCodes2, kernAdjustments});
    }

    public void defineButtonSound(int buttonId, int rollOverId, SoundInfo rollOver, int rollOutId, SoundInfo rollOut, int pressId, SoundInfo press, int releaseId, SoundInfo release) throws IOException
    {
        startTag(17, buttonId, false);
        int[] ids = {rollOverId, rollOutId, pressId, releaseId};
        SoundInfo[] infos = {rollOver, rollOut, press, release};
        // Each of the four states writes its id; its SoundInfo follows only when the id is
        // nonzero, so an unused state may pass null.
        for (int i = 0; i < 4; i++)
        {
            out.writeUI16(ids[i]);
            if (ids[i] != 0)
            {
                infos[i].write(out);
            }
        }
        completeTag();
    }

    public Handle defineMorphShape(int id, FrameSizeReader from, FrameSizeReader to) throws IOException
    {
        // ShapeRecords.done writes both rectangles, in this order, before the records.
        return new ShapeRecords(46, id, new FrameSizeReader[] {from, to});
    }

    public Handle defineShape(int id, FrameSizeReader bounds) throws IOException
    {
        return new ShapeRecords(2, id, new FrameSizeReader[] {bounds});
    }

    public Handle defineShape2(int id, FrameSizeReader bounds) throws IOException
    {
        return new ShapeRecords(22, id, new FrameSizeReader[] {bounds});
    }

    public Handle defineShape3(int id, FrameSizeReader bounds) throws IOException
    {
        return new ShapeRecords(32, id, new FrameSizeReader[] {bounds});
    }

    // Button records, each a PlacedObject2 writing itself, then the end of the list.
    protected void writeRecords(Vector records) throws IOException
    {
        for (int i = 0; i < records.size(); i++)
        {
            ((PlacedObject2) records.elementAt(i)).write(out);
        }
        out.writeUI8(0);
    }

    public Layer defineButton(int id, Vector records) throws IOException
    {
        startTag(7, id, false);
        writeRecords(records);
        // The records are already in the open tag; the returned Tag appends the actions.
        return new Tag(this, version);
    }

    public void defineButtonCxform(int buttonId, Target cxform) throws IOException
    {
        cxform.write(startTag(23, buttonId, false));
        completeTag();
    }

    /**
     * DefineButton2. Each block is written after its 16-bit offset to the next block (0 for the
     * last) and its 16-bit conditions.
     */
    public Layer defineButton2(final int id, final boolean trackAsMenu, final Vector records) throws IOException
    {
        // The tag is opened now, but its body is only written in done(), because the action offset
        // precedes the records and needs their size.
        startTag(34, false);
        return new Tag(this, version) {
            int conditions;
            // Each block's conditions and bytes wait for done(), since each offset field needs the
            // length of its own block.
            Vector blocks = new Vector();

            public ActionHandler newBlock(int conditions) throws IOException
            {
                this.conditions = conditions;
                return super.newBlock(conditions);
            }

            protected void writeBytes(byte[] bytes) throws IOException
            {
                blocks.addElement(new Object[] {new Integer(conditions), bytes});
            }

            public void done() throws IOException
            {
                // The button records go to a separate buffer first so their size is known before
                // the offset is written.
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                DataOutput head = out;
                out = new DataOutput(list);
                writeRecords(records);
                out = head;
                out.writeUI16(id);
                out.writeUI8(trackAsMenu ? 1 : 0);
                // The offset counts from this field itself: 2 bytes of field plus the records, so
                // 10 bytes of records give 12; with no blocks it is 0.
                out.writeUI16(blocks.isEmpty() ? 0 : list.size() + 2);
                out.write(list.toByteArray());
                for (int i = 0; i < blocks.size(); i++)
                {
                    Object[] block = (Object[]) blocks.elementAt(i);
                    byte[] b = (byte[]) block[1];
                    // Offset to the next block is 2 bytes of offset, 2 of conditions and the
                    // actions: 20 action bytes give 24; the last block gets 0.
                    out.writeUI16(i + 1 < blocks.size() ? b.length + 4 : 0);
                    out.writeUI16(((Integer) block[0]).intValue());
                    out.write(b);
                }
                completeTag();
            }
        };
    }

    public void setBackgroundColor(Item2 color) throws IOException
    {
        color.writeBody(startTag(9, false));
        completeTag();
    }

    public void defineVideoStream(int id, int numFrames, int width, int height, int flags, int codec) throws IOException
    {
        startTag(60, id, false).writeUI16(numFrames);
        out.writeUI16(width);
        out.writeUI16(height);
        out.writeUI8(flags);
        out.writeUI8(codec);
        completeTag();
    }

    public void videoFrame(int streamId, int frame, int size, int size2, byte[] data) throws IOException
    {
        // Always a long header, since frame data is usually large.
        startTag(61, streamId, true).writeUI16(frame);
        out.write(data);
        completeTag();
    }

    public void defineBitsLossless(int id, int format, int width, int height, int colorTableSize, byte[] zlibData) throws IOException
    {
        writeLossless(20, id, format, width, height, colorTableSize, zlibData);
    }

    public void defineBitsLossless2(int id, int format, int width, int height, int colorTableSize, byte[] zlibData) throws IOException
    {
        writeLossless(36, id, format, width, height, colorTableSize, zlibData);
    }

    protected void writeLossless(int type, int id, int format, int width, int height, int colorTableSize, byte[] zlibData) throws IOException
    {
        startTag(type, id, true).writeUI8(format);
        out.writeUI16(width);
        out.writeUI16(height);
        // Only format 3 carries a color table size, placed before the zlib data.
        if (format == 3)
        {
            out.writeUI8(colorTableSize);
        }
        out.write(zlibData);
        completeTag();
    }

    public void jpegTables(byte[] data) throws IOException
    {
        write(8, true, data);
    }

    /**
     * DefineEditText. flags holds the field's own flags as (first byte << 8 | second byte); the
     * "has" flags are set here from the values given.
     */
    public void defineTextField(int id, String varName, String text, FrameSizeReader bounds, int flags, AlphaColor color, int alignment, int fontId, int fontHeight, int maxLength, int leftMargin, int rightMargin, int indent, int leading) throws IOException
    {
        // Any nonzero layout value makes all five layout fields go out together.
        boolean layout = alignment != 0 || leftMargin != 0 || rightMargin != 0 || indent != 0 || leading != 0;
        bounds.writeTo(startTag(37, id, false));
        // Written as a 16-bit bit field so the caller's first byte is the high one. Text adds
        // 0x8000, a color 0x400, a positive maxLength 0x200, a positive fontId 0x100 and layout
        // 0x20.
        out.writeUBits(16, flags | (text != null ? 0x8000 : 0) | (color != null ? 0x400 : 0) | (maxLength > 0 ? 0x200 : 0)
                | (fontId > 0 ? 0x100 : 0) | (layout ? 0x20 : 0));
        if (fontId > 0)
        {
            out.writeUI16(fontId);
            out.writeUI16(fontHeight);
        }
        if (color != null)
        {
            color.writeWithAlpha(out);
        }
        if (maxLength > 0)
        {
            out.writeUI16(maxLength);
        }
        if (layout)
        {
            out.writeUI8(alignment);
            out.writeUI16(leftMargin);
            out.writeUI16(rightMargin);
            out.writeUI16(indent);
            out.writeUI16(leading);
        }
        // The variable name is always written, so varName must not be null.
        out.writeString(varName, encoding());
        if (text != null)
        {
            out.writeString(text, encoding());
        }
        completeTag();
    }

    public void nameCharacter(int id, String name) throws IOException
    {
        startTag(40, id, false).writeString(name, encoding());
        completeTag();
    }

    public void importAssets(String url, String[] names, int[] ids) throws IOException
    {
        startTag(57, false).writeString(url, encoding());
        // writeNames completes the tag, so importAssets and exportAssets end there.
        writeNames(names, ids, out);
    }

    public void exportAssets(String[] names, int[] ids) throws IOException
    {
        writeNames(names, ids, startTag(56, false));
    }

    protected void writeNames(String[] names, int[] ids, DataOutput out) throws IOException
    {
        // A count, then an id and a name per entry; ids needs at least as many entries as names.
        out.writeUI16(names.length);
        for (int i = 0; i < names.length; i++)
        {
            out.writeUI16(ids[i]);
            out.writeString(names[i], encoding());
        }
        completeTag();
    }

    /**
     * DefineSprite: the tags written to the returned session up to its finish() make the sprite.
     */
    public RemoteSession defineSprite(final int id) throws IOException
    {
        // Collects the sprite's tags, written through a SwfWriter, until the nested session's end
        // tag.
        final ByteArrayOutputStream tags = new ByteArrayOutputStream();
        DeflateOutput sprite = new DeflateOutput(new DataSink() {
            // ShowFrame tags seen so far, which becomes the sprite's frame count.
            int frames;
            SwfWriter writer = new SwfWriter(tags);

            // A sprite has no file header, so this is ignored.
            public void writeHeader(int version, long length, int width, int height, int rate, int count)
            {
            }

            public void write(int type, boolean longTag, byte[] data) throws IOException
            {
                if (type == 1)
                {
                    frames++;
                }
                if (type == 0)
                {
                    // A 16-bit zero goes after the collected tags, then the frame count and all
                    // collected bytes become one long tag of the outer writer with the sprite's
                    // id.
                    writer.swfOut.writeUI16(0);
                    // startTag here is the outer writer's, so its tag buffer is replaced; no outer
                    // tag may be open when the sprite finishes.
                    startTag(39, id, true).writeUI16(frames);
                    out.write(tags.toByteArray());
                    completeTag();
                }
                else
                {
                    writer.write(type, longTag, data);
                }
            }
        });
        // Strings in the sprite use the parent's encoding.
        sprite.version = version;
        return sprite;
    }

    public void protect(byte[] data) throws IOException
    {
        write(24, false, data);
    }

    public void enableDebugger(byte[] data) throws IOException
    {
        write(58, false, data);
    }

    public void scriptLimits(int maxRecursion, int timeout) throws IOException
    {
        // The recursion limit comes first, then the timeout, 16 bits each.
        startTag(65, false).writeUI16(maxRecursion);
        out.writeUI16(timeout);
        completeTag();
    }

    public void serialNumber(String serial) throws IOException
    {
        startTag(41, false).writeString(serial, encoding());
        completeTag();
    }

    public Cursor defineText2(int id, FrameSizeReader bounds, Matrix matrix) throws IOException
    {
        return new TextRecords(33, id, bounds, matrix);
    }

    public Cursor defineText(int id, FrameSizeReader bounds, Matrix matrix) throws IOException
    {
        return new TextRecords(11, id, bounds, matrix);
    }

    public void defineFontInfo(int fontId, String name, int flags, int[] codes) throws IOException
    {
        defineFontInfo(fontId, name, flags, codes, -1);
    }

    /**
     * DefineFontInfo, or DefineFontInfo2 when a language code (not -1) is given. Codes above 255
     * set the wide-codes flag.
     */
    public void defineFontInfo(int fontId, String name, int flags, int[] codes, int language) throws IOException
    {
        byte[] b = name.getBytes(encoding());
        // Tag 13 without a language, 62 with one; the name's length is a single byte.
        startTag(language < 0 ? 13 : 62, fontId, false).writeUI8(b.length);
        out.write(b);
        for (int i = 0; i < codes.length; i++)
        {
            // Codes {65, 300} with no language set bit 1 because 300 exceeds 255; with a language
            // any code sets it, but an empty code list leaves flags unchanged.
            flags |= language >= 0 || codes[i] > 255 ? 1 : 0;
        }
        out.writeUI8(flags);
        if (language >= 0)
        {
            out.writeUI8(language);
        }
        for (int i = 0; i < codes.length; i++)
        {
            // All codes share one width: 16 bits when bit 1 is set, else 8.
            if ((flags & 1) != 0)
            {
                out.writeUI16(codes[i]);
            }
            else
            {
                out.writeUI8(codes[i]);
            }
        }
        completeTag();
    }

    public void defineBitsJpeg2(int id, byte[] jpeg) throws IOException
    {
        startTag(21, id, true).write(jpeg);
        completeTag();
    }

    public void defineBitsJpeg2(int id, InputStream in) throws IOException
    {
        startTag(21, id, true);
        byte[] b = new byte[4096];
        // Copies in 4096-byte chunks until read reports no more bytes; the stream is left open.
        for (int n; (n = in.read(b)) > 0; )
        {
            out.write(b, 0, n);
        }
        completeTag();
    }

    public void defineBits(int id, byte[] jpeg) throws IOException
    {
        startTag(6, id, true).write(jpeg);
        completeTag();
    }

    public void defineTextFormat(byte[] data) throws IOException
    {
        write(42, false, data);
    }

    public void defineBitsJpeg3(int id, byte[] jpeg, byte[] alpha) throws IOException
    {
        // The JPEG length tells a reader where the alpha data begins.
        startTag(35, id, true).writeUI32(jpeg.length);
        out.write(jpeg);
        out.write(alpha);
        completeTag();
    }

    public void generatorCommand(byte[] data) throws IOException
    {
        write(49, false, data);
    }

    public void characterSet(byte[] data) throws IOException
    {
        write(51, false, data);
    }

    public void externalFont(byte[] data) throws IOException
    {
        write(52, false, data);
    }

    public void defineVideo(byte[] data) throws IOException
    {
        write(38, false, data);
    }

    public void pathsArePostScript(byte[] data) throws IOException
    {
        write(25, false, data);
    }
    /**
     * Writes the records of a shape tag (type 2, 22, 32, 46) or of the glyphs of a font (type 10
     * or 48). Styles are buffered until the next record; styles defined after the first record
     * go out as new style arrays.
     */
    protected class ShapeRecords implements Handle, Frames
    {
        /**
         * 10 and 48 select font mode, where each done() ends one glyph.
         */
        int type;
        int id;
        /**
         * For shapes an array of rectangles written in order by done(); for fonts the DefineFont2
         * info array, or null for DefineFont.
         */
        Object bounds;
        /**
         * Bit-packed records of the current shape or glyph.
         */
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutput r = new DataOutput(records);
        /**
         * Style entries defined since the last style arrays went out; fillCount and lineCount
         * count them.
         */
        ByteArrayOutputStream fills = new ByteArrayOutputStream();
        ByteArrayOutputStream lines = new ByteArrayOutputStream();
        int fillCount;
        int lineCount;
        /**
         * Widths of the style indices in style-change records, taken from the counts of the last
         * written arrays.
         */
        int fillBits;
        int lineBits;
        /**
         * Whether the current shape or glyph has its styles or bit widths written.
         */
        boolean started;
        /**
         * Pending selections; -1 means no change is pending.
         */
        int fill0 = -1;
        int fill1 = -1;
        int line = -1;
        /**
         * Pending move, or null.
         */
        int[] moveTo;
        /**
         * The font's tag is written when this many glyphs are done.
         */
        int glyphCount;
        Vector glyphs = new Vector();

        ShapeRecords(int type, int id, Object bounds)
        {
            this.type = type;
            this.id = id;
            this.bounds = bounds;
        }

        // A font: the glyphs follow, each ended by done(); info holds DefineFont2's other values.
        ShapeRecords(int type, int id, int glyphCount, Object[] info) throws IOException
        {
            this(type, id, info);
            this.glyphCount = glyphCount;
            // Each glyph starts with fill style 1 selected as fill 0.
            fill0 = 1;
            if (glyphCount == 0)
            {
                // A font with no glyphs never reaches done(), so it is written at once.
                writeFont();
            }
        }

        void writeColor(DataOutput d, Item2 color) throws IOException
        {
            // DefineShape3 colors carry alpha; the other types write the color without it.
            if (type == 32)
            {
                color.writeWithAlpha(d);
            }
            else
            {
                color.writeBody(d);
            }
        }

        public int defineFillStyle(Item2 color) throws IOException
        {
            DataOutput d = new DataOutput(fills);
            // Fill type 0, a solid color.
            d.writeUI8(0);
            writeColor(d, color);
            // Indices count from 1 within the array being built: the first style returns 1, and
            // index 0 means no style.
            return ++fillCount;
        }

        public int defineGradient(Matrix matrix, int[] ratios, Item2[] colors, boolean radial) throws IOException
        {
            DataOutput d = new DataOutput(fills);
            // 0x10 is linear, 0x12 radial.
            d.writeUI8(radial ? 0x12 : 0x10);
            matrix.write(d);
            // A count byte, then a ratio and a color per stop; ratios needs as many entries as
            // colors.
            d.writeUI8(colors.length);
            for (int i = 0; i < colors.length; i++)
            {
                d.writeUI8(ratios[i]);
                writeColor(d, colors[i]);
            }
            return ++fillCount;
        }

        public int defineBitmapFill(int bitmapId, Matrix matrix, boolean clipped) throws IOException
        {
            DataOutput d = new DataOutput(fills);
            d.writeUI8(clipped ? 0x41 : 0x40);
            d.writeUI16(bitmapId);
            matrix.write(d);
            return ++fillCount;
        }

        public int defineLineStyle(int width, Item2 color) throws IOException
        {
            DataOutput d = new DataOutput(lines);
            // A 16-bit width, then the color.
            d.writeUI16(width);
            writeColor(d, color);
            return ++lineCount;
        }

        public void selectFillStyle0(int index)
        {
            fill0 = index;
        }

        public void selectFillStyle1(int index)
        {
            fill1 = index;
        }

        public void selectLineStyle(int index)
        {
            line = index;
        }

        public void moveTo(int x, int y)
        {
            moveTo = new int[] {x, y};
        }

        // The style arrays defined since the last ones, and the field widths they need.
        void writeStyles() throws IOException
        {
            // Each count precedes its array, fills before lines.
            writeCount(fillCount);
            r.write(fills.toByteArray());
            writeCount(lineCount);
            r.write(lines.toByteArray());
            // The widths fit the largest index: 3 fills give 2 bits, 0 lines give 0 bits.
            fillBits = DataOutput.unsignedBitSize(fillCount);
            lineBits = DataOutput.unsignedBitSize(lineCount);
            r.writeUBits(4, fillBits);
            r.writeUBits(4, lineBits);
            // Buffers and counts restart so styles defined later go into the next new-styles
            // record.
            fills.reset();
            lines.reset();
            fillCount = lineCount = 0;
        }

        void writeCount(int count) throws IOException
        {
            // 300 fills in type 22 give a 255 byte then 300 as 16 bits; type 2 always uses the
            // single byte.
            if (count < 255 || type == 2)
            {
                r.writeUI8(count);
            }
            else
            {
                r.writeUI8(255);
                r.writeUI16(count);
            }
        }

        // Starts the shape or writes new styles, then the pending style change.
        void changes() throws IOException
        {
            // Glyphs have no style arrays, only widths: 1 fill bit and 0 line bits, enough for
            // fill index 1.
            if (!started && (type == 10 || type == 48))
            {
                started = true;
                fillBits = 1;
                lineBits = 0;
                r.writeUBits(4, 1);
                r.writeUBits(4, 0);
            }
            else if (!started)
            {
                started = true;
                writeStyles();
            }
            else if (fillCount + lineCount > 0)
            {
                // A style-change record with only the new-styles flag set; the new arrays start
                // byte-aligned, hence the flush.
                r.writeUBits(6, 0x10);
                r.flushBits();
                writeStyles();
            }
            // Nothing is written when no selection or move is pending.
            if (fill0 >= 0 || fill1 >= 0 || line >= 0 || moveTo != null)
            {
                // A type bit and a new-styles bit of 0, then the line, fill 1, fill 0 and move
                // flags, from high bit to low.
                r.writeUBits(2, 0);
                r.writeUBits(1, line >= 0 ? 1 : 0);
                r.writeUBits(1, fill1 >= 0 ? 1 : 0);
                r.writeUBits(1, fill0 >= 0 ? 1 : 0);
                r.writeUBits(1, moveTo != null ? 1 : 0);
                if (moveTo != null)
                {
                    // Both coordinates share one width: moveTo(100, -20) needs 8 and 6 bits, so n
                    // is 8.
                    int n = Math.max(DataOutput.signedBitSize(moveTo[0]), DataOutput.signedBitSize(moveTo[1]));
                    r.writeUBits(5, n);
                    r.writeSBits(n, moveTo[0]);
                    r.writeSBits(n, moveTo[1]);
                }
                if (fill0 >= 0)
                {
                    r.writeUBits(fillBits, fill0);
                }
                if (fill1 >= 0)
                {
                    r.writeUBits(fillBits, fill1);
                }
                if (line >= 0)
                {
                    r.writeUBits(lineBits, line);
                }
                // Pending values are cleared so each change is written once.
                fill0 = fill1 = line = -1;
                moveTo = null;
            }
        }

        // An edge record: straight (general line) or curved, by deltas.
        void edge(int straight, int[] deltas) throws IOException
        {
            changes();
            // At least 2 because the width is stored minus 2 in four bits.
            int n = 2;
            for (int i = 0; i < deltas.length; i++)
            {
                n = Math.max(n, DataOutput.signedBitSize(deltas[i]));
            }
            r.writeUBits(1, 1);
            r.writeUBits(1, straight);
            r.writeUBits(4, n - 2);
            // A straight edge writes here its one-bit general-line flag, so both deltas follow; a
            // curve writes zero bits. lineTo(5, -3) gives n = 4, stored as 2.
            r.writeUBits(straight, 1);
            for (int i = 0; i < deltas.length; i++)
            {
                r.writeSBits(n, deltas[i]);
            }
        }

        public void lineTo(int dx, int dy) throws IOException
        {
            edge(1, new int[] {dx, dy});
        }

        public void curveTo(int cx, int cy, int dx, int dy) throws IOException
        {
            edge(0, new int[] {cx, cy, dx, dy});
        }

        public void done() throws IOException
        {
            changes();
            // Six zero bits end the records, then padding to a byte.
            r.writeUBits(6, 0);
            r.flushBits();
            if (type == 10 || type == 48)
            {
                // Each glyph keeps its own bytes; the buffer, started and fill 0 reset for the
                // next glyph.
                glyphs.addElement(records.toByteArray());
                records.reset();
                started = false;
                fill0 = 1;
                if (glyphs.size() == glyphCount)
                {
                    writeFont();
                }
                return;
            }
            // The shape tag: id, the rectangles in order, then the records, which begin with the
            // style arrays.
            startTag(type, id, false);
            for (int i = 0; i < ((FrameSizeReader[]) bounds).length; i++)
            {
                ((FrameSizeReader[]) bounds)[i].writeTo(out);
            }
            out.write(records.toByteArray());
            completeTag();
        }

        void writeFont() throws IOException
        {
            // The total glyph bytes decides whether 16-bit offsets suffice.
            int n = glyphs.size();
            int size = 0;
            for (int i = 0; i < n; i++)
            {
                size += ((byte[]) glyphs.elementAt(i)).length;
            }
            Object[] info = (Object[]) bounds;
            int[] values = info == null ? null : (int[]) info[0];
            int[] codes = info == null ? null : (int[]) info[2];
            int[] advances = info == null ? null : (int[]) info[3];
            // 32-bit offsets are used when the code table offset, 2n + 2 + size with 16-bit
            // entries, exceeds 65535; DefineFont always uses 16 bits.
            boolean wide = info != null && size + 2 * n + 2 > 65535;
            startTag(type, id, true);
            if (info != null)
            {
                byte[] name = ((String) info[1]).getBytes(encoding());
                // Bits 0x80 and 0x08 of the caller's flags are replaced by the presence of
                // advances and by wide; a zero byte and the name with its length follow.
                out.writeUI8(values[0] & 0x77 | (advances != null ? 0x80 : 0) | (wide ? 8 : 0));
                out.writeUI8(0);
                out.writeUI8(name.length);
                out.write(name);
                out.writeUI16(n);
            }
            // Offsets start after the table: n entries for DefineFont, n + 1 for DefineFont2. Two
            // glyphs of 10 and 14 bytes give 4, 14 for DefineFont and 6, 16, 30 for DefineFont2.
            int offset = (n + (info != null ? 1 : 0)) * (wide ? 4 : 2);
            for (int i = 0; i <= n; i++)
            {
                if (i < n || info != null)
                {
                    if (wide)
                    {
                        out.writeUI32(offset);
                    }
                    else
                    {
                        out.writeUI16(offset);
                    }
                }
                // Adding each glyph's length puts the extra entry just past the last glyph, where
                // the code table starts.
                offset += i < n ? ((byte[]) glyphs.elementAt(i)).length : 0;
            }
            for (int i = 0; i < n; i++)
            {
                out.write((byte[]) glyphs.elementAt(i));
            }
            for (int i = 0; info != null && i < n; i++)
            {
                // The code width follows bit 4 of the caller's flags.
                if ((values[0] & 4) != 0)
                {
                    out.writeUI16(codes[i]);
                }
                else
                {
                    out.writeUI8(codes[i]);
                }
            }
            if (advances != null)
            {
                // Ascent, descent and leading come first, then advances and bounds per glyph.
                out.writeUI16(values[1]);
                out.writeUI16(values[2]);
                out.writeUI16(values[3]);
                for (int i = 0; i < n; i++)
                {
                    out.writeUI16(advances[i]);
                }
                for (int i = 0; i < n; i++)
                {
                    ((FrameSizeReader[]) info[4])[i].writeTo(out);
                }
                int[] kern1 = (int[]) info[5];
                // A count, then each pair and its adjustment; info[6] and info[7] need as many
                // entries as kern1.
                out.writeUI16(kern1 == null ? 0 : kern1.length);
                for (int i = 0; kern1 != null && i < kern1.length; i++)
                {
                    if ((values[0] & 4) != 0)
                    {
                        out.writeUI16(kern1[i]);
                        out.writeUI16(((int[]) info[6])[i]);
                    }
                    else
                    {
                        out.writeUI8(kern1[i]);
                        out.writeUI8(((int[]) info[6])[i]);
                    }
                    out.writeUI16(((int[]) info[7])[i]);
                }
            }
            completeTag();
        }
    }

    /**
     * Writes the text records of DefineText (11) or DefineText2 (33) at done(), when the field
     * widths of the glyph indices and advances are known.
     */
    protected class TextRecords implements Cursor
    {
        int type;
        int id;
        FrameSizeReader bounds;
        Matrix matrix;
        // each record: {int[] {flags, fontId, height, x, y}, Item2 color, int[] indices, int[] advances}
        Vector records = new Vector();
        /**
         * Flags and values for the next record: 8 font, 4 color, 1 x, 2 y.
         */
        int[] style = new int[5];
        /**
         * Kept across records, but written only where flag 4 is set.
         */
        Item2 color;

        TextRecords(int type, int id, FrameSizeReader bounds, Matrix matrix)
        {
            this.type = type;
            this.id = id;
            this.bounds = bounds;
            this.matrix = matrix;
        }

        public void setFont(int fontId, int height)
        {
            style[0] |= 8;
            style[1] = fontId;
            style[2] = height;
        }

        public void setFill(Item2 color)
        {
            style[0] |= 4;
            this.color = color;
        }

        public void setX(int x)
        {
            style[0] |= 1;
            style[3] = x;
        }

        public void setY(int y)
        {
            style[0] |= 2;
            style[4] = y;
        }

        /**
         * A run of more than 255 glyphs (GlyphCount is 8 bits) goes out as several records, the
         * later ones with no style change.
         */
        public void setGlyphs(int[] indices, int[] advances)
        {
            // The from == 0 test gives an empty run one record with no glyphs; 600 glyphs give
            // records of 255, 255 and 90.
            for (int from = 0; from == 0 || from < indices.length; from += 255)
            {
                int n = Math.min(255, indices.length - from);
                int[] part = new int[n];
                int[] partAdvances = new int[n];
                System.arraycopy(indices, from, part, 0, n);
                System.arraycopy(advances, from, partAdvances, 0, n);
                // The record keeps this style array and a fresh one starts, so later setters
                // affect only later records.
                records.addElement(new Object[] {style, color, part, partAdvances});
                style = new int[5];
            }
        }

        public void done() throws IOException
        {
            // At least 1 bit each, since unsignedBitSize of 0 is 0; one width serves all records.
            int glyphBits = 1;
            int advanceBits = 1;
            for (int i = 0; i < records.size(); i++)
            {
                Object[] record = (Object[]) records.elementAt(i);
                for (int j = 0; j < ((int[]) record[2]).length; j++)
                {
                    glyphBits = Math.max(glyphBits, DataOutput.unsignedBitSize(((int[]) record[2])[j]));
                    // An index of 300 needs 9 bits; an advance of 300 needs 10 with its sign bit.
                    advanceBits = Math.max(advanceBits, DataOutput.signedBitSize(((int[]) record[3])[j]));
                }
            }
            bounds.writeTo(startTag(type, id, false));
            matrix.write(out);
            out.writeUI8(glyphBits);
            out.writeUI8(advanceBits);
            for (int i = 0; i < records.size(); i++)
            {
                Object[] record = (Object[]) records.elementAt(i);
                int[] s = (int[]) record[0];
                int[] indices = (int[]) record[2];
                // 0x80 marks a record that carries style flags in its low bits.
                out.writeUI8(0x80 | s[0]);
                if ((s[0] & 8) != 0)
                {
                    out.writeUI16(s[1]);
                }
                if ((s[0] & 4) != 0)
                {
                    if (type == 33)
                    {
                        ((Item2) record[1]).writeWithAlpha(out);
                    }
                    else
                    {
                        ((Item2) record[1]).writeBody(out);
                    }
                }
                if ((s[0] & 1) != 0)
                {
                    out.writeUI16(s[3]);
                }
                if ((s[0] & 2) != 0)
                {
                    out.writeUI16(s[4]);
                }
                // The height goes after the offsets, apart from the font id, as the format orders
                // them.
                if ((s[0] & 8) != 0)
                {
                    out.writeUI16(s[2]);
                }
                // A single count byte; setGlyphs keeps runs at most 255.
                out.writeUI8(indices.length);
                for (int j = 0; j < indices.length; j++)
                {
                    out.writeUBits(glyphBits, indices[j]);
                    out.writeSBits(advanceBits, ((int[]) record[3])[j]);
                }
                // Each record's glyph entries end on a byte boundary.
                out.flushBits();
            }
            // A zero byte ends the records.
            out.writeUI8(0);
            completeTag();
        }
    }
}
