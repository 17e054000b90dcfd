/*
 * Tests the SWF reading and writing layer directly, without the program's screens. writeMovie
 * drives definitions, placements, a sound, a sprite, a button and actions through DeflateOutput
 * into a Recorder. That Recorder records each tag as its type and bytes and passes it on to a
 * SwfWriter. read parses the file back through SwfReader into another Recorder, so the two
 * recordings compare string for string. Action blocks are checked by recording calls with a proxy,
 * writing them with DataCollector and parsing them again with TagParser. Other tests cut, corrupt
 * or re-sign files and expect an IOException or a partial result.
 */
package app.image;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The SWF layer: tags written through the tag writer read back the same; action blocks round-trip; broken files. */
public class SwfLayerTest {

    /** Keeps every tag (type + body) it is given, and the header. */
    static class Recorder implements DataSink {
        /**
         * Each entry is "type:[b0, b1, ...]", so two recordings are equal only with the same types
         * and body bytes in the same order.
         */
        Vector tags = new Vector();
        int[] header;
        DataSink next;
        public void writeHeader(int v, long len, int w, int h, int rate, int count) throws IOException {
            // Keeps the version, width, height and rate, and leaves out the length and frame
            // count.
            header = new int[] {v, w, h, rate};
            // When next is set, each call is passed on, so the recorder can sit between
            // DeflateOutput and the writer.
            if (next != null) next.writeHeader(v, len, w, h, rate, count);
        }
        public void write(int type, boolean longTag, byte[] b) throws IOException {
            tags.addElement(type + ":" + Arrays.toString(b));
            if (next != null) next.write(type, longTag, b);
        }
    }

    static byte[] writeMovie(boolean compressed, Recorder written) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        SwfWriter swf = new SwfWriter(file);
        swf.setCompressed(compressed);
        // The recorder sees exactly what reaches the writer, so it can be compared with what is
        // read back.
        written.next = swf;
        DeflateOutput s = new DeflateOutput(written);
        // Version 4 is requested, yet the compressed case must still come out as version 6.
        s.writeHeader(4, -1, 2000, 1000, 12, -1);
        s.setBackgroundColor(new Item2(1, 2, 3));
        // A 2 x 2 format 5 bitmap with a small zlib stream; its bytes only have to round-trip.
        s.defineBitsLossless(1, 5, 2, 2, 0, new byte[] {120, -100, 99, 0, 0, 0, 1, 0, 1});
        s.defineBitsJpeg2(2, new byte[] {-1, -40, -1, -39});
        Handle shape = s.defineShape2(3, new FrameSizeReader(0, 0, 2000, 1000));
        shape.defineBitmapFill(1, new Style(20, 20, 0, 0, 0, 0), true);
        shape.selectFillStyle1(shape.defineFillStyle(new Item2(9, 9, 9)));
        shape.lineTo(2000, 0);
        shape.curveTo(0, 500, 0, 500);
        // A line style defined after edges have been drawn is written and read back as well.
        shape.defineLineStyle(20, new Item2(0, 0, 0));
        shape.selectLineStyle(1);
        shape.moveTo(0, 0);
        shape.lineTo(-2000, 0);
        shape.done();
        Frames glyphs = s.defineFont(4, 1);
        glyphs.moveTo(0, -800);
        glyphs.lineTo(500, 800);
        glyphs.done();
        // 1055 does not fit in one byte, so the font info carries a wide character code.
        s.defineFontInfo(4, "f", 0, new int[] {1055});
        s.defineFont2(5, 16, "", 0, 0, 0, 0, null, null, null, null, null, null).done();
        Cursor text = s.defineText(6, new FrameSizeReader(0, 0, 500, 240), new Matrix());
        text.setFont(4, 240);
        text.setFill(new Item2(7, 7, 7));
        text.setX(20);
        text.setY(200);
        // Two glyphs, both with index 0, with advances of 250 and 260.
        text.setGlyphs(new int[] {0, 0}, new int[] {250, 260});
        text.done();
        s.defineTextField(7, "v", null, new FrameSizeReader(0, 0, 100, 100), 0, new AlphaColor(1, 1, 1, 255), 2, 5, 240, 0, 0, 0, 0, 0);
        Vector records = new Vector();
        // The subclass writes a Props after the record's own bytes, so the button record carries a
        // colour transform too.
        records.addElement(new PlacedObject2(3, 1, new Matrix(), 15) { protected void write(DataOutput o) throws IOException { super.write(o); new Props().write(o); } });
        Layer button = s.defineButton2(8, false, records);
        // Two blocks keyed by the condition codes 0x1c00 and 0x1e00, each holding one action.
        ActionHandler keys = button.newBlock(0x1c00);
        keys.prevFrame();
        keys.end();
        keys = button.newBlock(0x1e00);
        keys.nextFrame();
        keys.end();
        button.done();
        s.placeObject(false, -1, 1, 3, new Matrix(100, 200), null, -1, null, 0);
        s.placeObject(false, -1, 2, 8, new Matrix(0, 0), null, -1, null, 0);
        // Sound 9 with three data bytes and a sample count of 1152.
        s.defineSound(9, 2, 3, true, false, 1152, new byte[] {-1, -5, 0});
        s.startSound(9, new SoundInfo(true, false, new int[] {0, 1, 2}, 5, -1, 2));
        RemoteSession sprite = s.defineSprite(10);
        sprite.placeObject(false, -1, 1, 3, null, null, -1, "n", 0);
        sprite.showFrame();
        sprite.finish();
        // The clip placement whose bytes the next test reads back: matrix, colour transform, ratio
        // 0, name and clip actions.
        Layer clip = s.placeObject(false, -1, 3, 10, new Matrix(1.5, 2, 0.5, 0, 1, 2), new Props(1, 0.5, 1, 0.25, 10, 0, -10, 0), 0, "clip", 1);
        ActionHandler a = clip.newBlock(1);
        a.play();
        a.end();
        clip.done();
        s.writeLabel("end", true);
        s.showFrame();
        Layer frame = s.doAction();
        ActionHandler stop = frame.newBlock(0);
        stop.stop();
        stop.end();
        frame.done();
        // clearDepth(2) is the 28 near the end of the expected types and removes the button placed
        // at depth 2.
        s.clearDepth(2);
        s.showFrame();
        // finish adds the End tag 0 after the last frame.
        s.finish();
        return file.toByteArray();
    }

    static Recorder read(byte[] file) throws IOException {
        Recorder back = new Recorder();
        new SwfReader(back, new ByteArrayInputStream(file)).parse();
        return back;
    }

    void everyTagKindReadsBack(boolean compressed) throws IOException {
        Recorder written = new Recorder();
        byte[] file = writeMovie(compressed, written);
        // The first signature byte is 'C' for CWS and 'F' for FWS.
        assertEquals(compressed ? 'C' : 'F', (char) file[0]);
        assertEquals("CWS needs version 6 or more", compressed ? 6 : 4, file[3]);
        Recorder back = read(file);
        // The same tag types and bytes, in the same order, as were written.
        assertEquals(written.tags, back.tags);
        // file[3] is the version byte that follows the three signature bytes.
        assertArrayEquals(new int[] {file[3], 2000, 1000, 12}, back.header);
        String types = "";
        for (int i = 0; i < back.tags.size(); i++) types += ((String) back.tags.elementAt(i)).split(":")[0] + " ";
        // The full expected order, one type for each tag-producing call above, ending with
        // ShowFrame and End.
        assertEquals("9 20 21 22 10 13 48 11 37 34 26 26 14 15 39 26 43 1 12 28 1 0 ", types);
    }

    @Test
    public void uncompressedMovieWithEveryTagKindReadsBackTheSameTags() throws IOException {
        everyTagKindReadsBack(false);
    }

    @Test
    public void compressedMovieWithEveryTagKindReadsBackTheSameTags() throws IOException {
        everyTagKindReadsBack(true);
    }

    static DataInput body(Recorder r, int index) {
        String tag = (String) r.tags.elementAt(index);
        // Turns the recorded text back into body bytes by splitting what lies between the
        // brackets; the tags passed here all have non-empty bodies.
        String[] n = tag.substring(tag.indexOf('[') + 1, tag.length() - 1).split(", ");
        byte[] b = new byte[n.length];
        for (int i = 0; i < n.length; i++) b[i] = Byte.parseByte(n[i]);
        return new DataInput(b);
    }

    @Test
    public void placementAndSoundRecordsReadBackTheirValues() throws IOException {
        Recorder written = new Recorder();
        writeMovie(false, written);
        // Index 15 is the clip placement, the third 26 in the type list.
        DataInput in = body(written, 15);
        // 0xbe sets the clip-action, name, ratio, colour-transform, matrix and character bits and
        // leaves move and clip depth clear. Depth, character id, matrix, colour transform, ratio
        // and name therefore follow in that order.
        assertEquals(0xbe, in.readUnsignedByte());
        assertEquals(3, in.readUnsignedShort());
        assertEquals(10, in.readUnsignedShort());
        Matrix m = new Matrix(in);
        assertEquals("Matrix(1.5,2.0,0.5,0.0,1.0,2.0)", m.toString());
        Props p = new Props(in);
        assertEquals(0.5, p.getGreenMult(), 0);
        assertEquals(0.25, p.getAlphaMult(), 0);
        assertEquals(-10, p.getBlueAdd());
        assertEquals(0, in.readUnsignedShort());
        assertEquals("clip", in.readString("US-ASCII"));
        in = body(written, 13);
        // Index 13 is the StartSound tag: the sound id, then the sound info, which is written out
        // again to compare bytes.
        assertEquals(9, in.readUnsignedShort());
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        new SoundInfo(in).write(new DataOutput(again));
        // 29 sets the no-multiple, envelope, loops and in-point bits. Then come in point 5 (UI32),
        // loop count 2, and one envelope point at 0 with levels 1 and 2. Out point -1 leaves its
        // bit clear.
        assertEquals("[29, 5, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 1, 0, 2, 0]", Arrays.toString(again.toByteArray()));
    }

    /** Records every action call but the position labels, nested bodies included. */
    static ActionHandler recorder(final Vector calls) {
        return (ActionHandler) Proxy.newProxyInstance(ActionHandler.class.getClassLoader(),
                new Class[] {ActionHandler.class, ActionHandler.TryBlock.class}, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                // Labels are not recorded, and the label arguments of jumps and frame waits become
                // L, so calls compare equal whatever names parsing gives to positions.
                if (m.getName().equals("label")) return null;
                String s = m.getName();
                for (int i = 0; a != null && i < a.length; i++)
                    s += " " + (a[i] instanceof String && s.matches("jump.*|ifJump.*|waitForFrame.*") ? "L"
                            : a[i] instanceof Object[] ? Arrays.toString((Object[]) a[i])
                            : a[i] instanceof int[] ? Arrays.toString((int[]) a[i]) : a[i]);
                calls.addElement(s);
                // Non-void calls such as defineFunction, beginTry and tryBody return the proxy
                // itself, so nested bodies record into the same vector.
                return m.getReturnType() == void.class ? null : p;
            }
        });
    }

    static void script(ActionHandler h) throws IOException {
        h.constantPool(new String[] {"a", "b"});
        h.waitForFrame(3, "skip");
        h.play();
        h.label("skip");
        // A non-ASCII character checks the string encoding.
        h.push("x\u00e9");
        h.pushFloat(1.5f);
        h.pushDouble(-2.25);
        h.push(-7);
        h.push(true);
        h.pushNull();
        h.pushUndefined();
        h.pushRegister(2);
        h.pushConstant(1);
        // 300 does not fit in one byte, so this constant index takes a wider form than index 1.
        h.pushConstant(300);
        h.label("top");
        // A forward conditional jump to out and a later backward jump to top, so both directions
        // must resolve.
        h.ifJump("out");
        h.getURL("u", "_self");
        h.getURL2(1, 3);
        h.jump("top");
        h.label("out");
        ActionHandler body = h.defineFunction("f", new String[] {"p"});
        body.label("in");
        body.jump("in");
        body.returnValue();
        body.end();
        ActionHandler.TryBlock t = h.beginTry("e");
        body = t.tryBody();
        body.throwValue();
        body.end();
        body = t.catchBody();
        body.trace();
        body.end();
        t.close();
        h.gotoFrame(2);
        h.gotoFrame2(true);
        h.stop();
        h.end();
    }

    @Test
    public void actionBlockParsesBackIntoTheSameCalls() throws IOException {
        Vector expected = new Vector();
        script(recorder(expected));
        DataCollector written = new DataCollector(6);
        script(written);
        byte[] bytes = written.toByteArray();
        Vector parsed = new Vector();
        // Parses the written bytes as version 6 into a second call recorder.
        new TagParser(recorder(parsed), 6).parse(bytes);
        assertEquals(expected, parsed);
        DataCollector again = new DataCollector(6);
        // Writing the parsed calls again must reproduce the same bytes.
        new TagParser(again, 6).parse(bytes);
        assertArrayEquals("jumps, frame waits and labels resolve to the same bytes", bytes, again.toByteArray());
    }

    @Test
    public void actionsAreReadToTheirLengthAndTruncatedOnesFail() throws IOException {
        Vector calls = new Vector();
        // GotoFrame2 with the play and scene bias flags: the bias (UI16) follows the flags
        new TagParser(recorder(calls), 6).parse(new byte[] {(byte) 0x9f, 3, 0, 3, 5, 0, 7, 0});
        // gotoFrame2 receives only the play flag; the bias is read past, so Stop and End still
        // parse.
        assertEquals("[gotoFrame2 true, stop, end]", calls.toString());
        try {
            // Stop and Play with no End action: running off the end must throw.
            new TagParser(recorder(calls), 6).parse(new byte[] {7, 6});
            fail("no end action");
        } catch (IOException expected) {
        }
    }

    @Test
    public void storedActionBlockReplaysIntoADoAction() throws IOException {
        SwfTag stored = new SwfTag(0, 6);
        // Stores the block's actions in the tag so they can be written out later.
        ActionHandler h = stored.newBlock(0);
        h.stop();
        h.end();
        Recorder written = new Recorder();
        DeflateOutput s = new DeflateOutput(written);
        stored.apply(s.doAction());
        // Tag 12 holds Stop (7) and End (0).
        assertEquals("12:[7, 0]", written.tags.elementAt(0));
    }

    @Test
    public void truncatedFileFails() throws IOException {
        byte[] file = writeMovie(false, new Recorder());
        try {
            // Cutting the last 40 bytes off must raise an IOException.
            read(Arrays.copyOf(file, file.length - 40));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void truncatedFileStopsOrEndsWhenAsked() throws IOException {
        byte[] cut = Arrays.copyOf(writeMovie(false, new Recorder()), 250);
        Recorder stopped = new Recorder(), recovered = new Recorder();
        SwfReader reader = new SwfReader(stopped, new ByteArrayInputStream(cut));
        // stopOnError keeps the tags read before the break; recoverErrors keeps them too and then
        // ends as if an End tag followed.
        reader.stopOnError = true;
        reader.parse();
        reader = new SwfReader(recovered, new ByteArrayInputStream(cut));
        reader.recoverErrors = true;
        reader.parse();
        assertTrue(stopped.tags.size() > 5);
        // Adding the End record to the stopped list must give exactly the recovered list.
        stopped.tags.addElement("0:[]");
        assertEquals(stopped.tags, recovered.tags);
    }

    @Test
    public void writerOnADataOutputWritesTheHeaderAtTheEnd() throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        SwfWriter swf = new SwfWriter(new DataOutput(file));
        swf.writeHeader(6, -1, 2000, 1000, 12, -1);
        swf.write(1, false, null);
        swf.write(0, false, null);
        // The header, written last, must still read back with the values given first.
        Recorder back = read(file.toByteArray());
        assertEquals("[1:[], 0:[]]", back.tags.toString());
        assertArrayEquals(new int[] {6, 2000, 1000, 12}, back.header);
    }

    @Test
    public void tableBlocksCountOnlyThePairsWritten() throws IOException {
        // Entry 0 has a null colour, so only the second ratio and colour pair is written.
        TypedBlock b = new TypedBlock(new Matrix(), new int[] {4, 5}, new Item2[] {null, new Item2(1, 2, 3)}, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.writeTo(new DataOutput(out), true);
        TypedBlock.writePair(new DataOutput(out), b, b);
        DataInput in = new DataInput(out.toByteArray());
        in.readUnsignedShort();
        new Matrix(in);
        // Pair count 1, then ratio 5 of the only entry written, followed by its three colour
        // bytes.
        assertEquals(1, in.readUnsignedShort());
        assertEquals(5, in.readUnsignedShort());
        in.readBytes(3);
        // writePair gives a UI16, two matrices and again a count of 1.
        in.readUnsignedShort();
        new Matrix(in);
        new Matrix(in);
        assertEquals(1, in.readUnsignedShort());
    }

    @Test
    public void badSignatureFails() throws IOException {
        byte[] file = writeMovie(false, new Recorder());
        // Only the first signature byte changes.
        file[0] = 'X';
        try {
            read(file);
            fail();
        } catch (IOException expected) {
            // The message names the signature somewhere after its first character.
            assertTrue(expected.getMessage().indexOf("Signature") > 0);
        }
    }
}
