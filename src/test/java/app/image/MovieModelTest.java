/*
 * Builds small movies with Context, writes them to bytes, and parses them back with SwfReader to
 * check tag order and exact tag bytes. One test instead renders the root timeline into two
 * recorders to see which stream receives the definitions. Two further tests cover sound helpers:
 * turning a duration into a sample count, and decoding ADPCM into a WAV file.
 */
package app.image;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Test;

/** The movie model (Context, its root frame, placements, button, imported character, frame actions) writing SWF tags. */
public class MovieModelTest {

    /** Writes the movie and reads it back: tag type and body, in order. */
    static Vector tags(Context ctx) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ctx.write(out);
        final Vector tags = new Vector();
        new SwfReader(new DataSink() {
            // The header is ignored; only the tag type and body are kept, in stream order.
            public void writeHeader(int v, long l, int w, int h, int r, int c) {
            }

            public void write(int type, boolean longTag, byte[] b) {
                tags.addElement(new Object[] {new Integer(type), b});
            }
        }, new ByteArrayInputStream(out.toByteArray())).parse();
        return tags;
    }

    static int type(Vector tags, int i) {
        return ((Integer) ((Object[]) tags.elementAt(i))[0]).intValue();
    }

    static byte[] body(Vector tags, int i) {
        return (byte[]) ((Object[]) tags.elementAt(i))[1];
    }

    /**
     * Compares the last tail.length bytes of b, and the message names the failing byte's index in
     * b.
     */
    static void assertEnds(byte[] tail, byte[] b) {
        for (int i = 0; i < tail.length; i++) {
            assertEquals("byte " + (b.length - tail.length + i), tail[i], b[b.length - tail.length + i]);
        }
    }

    @Test
    public void buttonOfAnImportedCharacterIsDefinedOnceAndPlaced() throws Exception {
        Context ctx = new Context(100, 50, 12, 6, new Item2(1, 2, 3));
        NamedElement imported = new NamedElement(0, "sym", "lib.swf");
        ContainerElement button = new ContainerElement(false);
        button.addChild(imported, null, null, 1, true, false, false, true);
        button.addChild(imported, null, null, 2, false, true, false, false);
        ActionHandler a = button.addEntry(8, 6).newBlock(8);
        a.play();
        a.end();
        ctx.getRoot().addPlacement(button, 200, 400);
        Vector t = tags(ctx);
        // Expected tags are SetBackgroundColor, ImportAssets, DefineButton2, PlaceObject2,
        // ShowFrame and End.
        int[] types = {9, 57, 34, 26, 1, 0};
        // Exactly six tags means the character used twice by the button is imported only once.
        assertEquals(types.length, t.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals("tag " + i, types[i], type(t, i));
        }
        // The Item2 given to Context becomes the body of the background-colour tag.
        assertArrayEquals(new byte[] {1, 2, 3}, body(t, 0));
        // ImportAssets: library URL, one character, the id the movie gave it (2; the button took 1), its name
        assertArrayEquals(new byte[] {'l', 'i', 'b', '.', 's', 'w', 'f', 0, 1, 0, 2, 0, 's', 'y', 'm', 0}, body(t, 1));
        byte[] b = body(t, 2);
        assertEquals(1, b[0]);
        // first record: hit + over states (8 | 2) of character 2 on depth 1; the last condition: release (8), play, end
        assertEquals(10, b[5]);
        assertEquals(2, b[6]);
        assertEquals(1, b[8]);
        assertEnds(new byte[] {0, 0, 8, 0, 6, 0}, b);
        // PlaceObject2 of the button (id 1) on depth 1
        assertEquals(1, body(t, 3)[1]);
        assertEquals(1, body(t, 3)[3]);
    }

    @Test
    public void frameActionsAreReplayedAndStoredBytesWrittenAsTheyAre() throws Exception {
        Context ctx = new Context(100, 50, 12, 6, new Item2(0, 0, 0));
        ItemGroup root = ctx.getRoot();
        ActionHandler a = root.newExtra(6).newBlock(0);
        a.gotoFrame(1);
        a.play();
        a.end();
        SwfTag replayed = new SwfTag(0, 6);
        a = replayed.newBlock(0);
        a.push("x");
        a.stop();
        a.end();
        root.setFilter(replayed);
        root.stop();
        root.setLabel("start");
        Vector t = tags(ctx);
        // Expected tags are SetBackgroundColor, three DoAction tags, FrameLabel, ShowFrame and
        // End.
        int[] types = {9, 12, 12, 12, 43, 1, 0};
        for (int i = 0; i < types.length; i++) {
            assertEquals("tag " + i, types[i], type(t, i));
        }
        // The frame actions: GotoFrame (0x81, length 2, frame 1), Play (6), End (0).
        assertArrayEquals(new byte[] {(byte) 0x81, 2, 0, 1, 0, 6, 0}, body(t, 1));
        // root.stop() writes its own DoAction, Stop then End, ahead of the filter's bytes even
        // though setFilter ran first.
        assertArrayEquals(new byte[] {7, 0}, body(t, 2));
        // The replayed block as it was stored: Push (0x96, length 3, string type 0, "x"), then
        // Stop and End.
        assertArrayEquals(new byte[] {(byte) 0x96, 3, 0, 0, 'x', 0, 7, 0}, body(t, 3));
        // The frame label comes after all three DoAction tags, as a null-terminated string.
        assertArrayEquals(new byte[] {'s', 't', 'a', 'r', 't', 0}, body(t, 4));
    }

    @Test
    public void placedCharacterIsDefinedThroughTheTimelineItIsPlacedOn() throws Exception {
        Context ctx = new Context(100, 50, 12, 6, new Item2(0, 0, 0));
        ctx.getRoot().addPlacement(new NamedElement(0, "sym", "lib.swf"), 0, 0);
        SwfLayerTest.Recorder movie = new SwfLayerTest.Recorder(), timeline = new SwfLayerTest.Recorder();
        // The first output gets the movie-level tags and the second gets the root timeline's tags.
        ctx.getRoot().renderAll(ctx, new DeflateOutput(movie), new DeflateOutput(timeline));
        // Nothing goes to the movie stream: the import (57) and the placement (26) both land on
        // the timeline.
        assertEquals(0, movie.tags.size());
        assertTrue(((String) timeline.tags.elementAt(0)).startsWith("57:"));
        assertTrue(((String) timeline.tags.elementAt(1)).startsWith("26:"));
    }

    @Test
    public void soundDurationBecomesSamplesAtTheSoundsRate() {
        // 11 kHz: 500 ms hold 5500 samples, whatever the clip's length
        ItemGroup root = new Context(100, 50, 12, 6, new Item2(0, 0, 0)).getRoot();
        assertEquals(5500, root.toSamples(new SampleSource(3, 1, true, false, 4000, null), 500));
    }

    @Test
    public void adpcmSoundIsDecodedIntoAWavFile() throws Exception {
        // 2-bit codes; first sample 1000 at step index 0, then codes +1 and -1 (sign bit): 1000 + 10, then - 13
        SampleSource s = new SampleSource(1, 1, true, false, 3, new byte[] {0, (byte) 0xfa, 0, 0x70});
        assertEquals(".wav", SampleCodec.extension(s));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SampleCodec.write(s, out);
        byte[] b = out.toByteArray();
        // In the 44-byte WAV header, bytes 24 to 27 hold the sample rate and byte 34 the bits per
        // sample.
        assertEquals(11025, (b[24] & 255) | (b[25] & 255) << 8);
        assertEquals(16, b[34]);
        int[] expected = {1000, 1010, 997};
        for (int i = 0; i < 3; i++) {
            // Samples start at byte 44 as 16-bit little-endian values, and casting to short
            // restores their sign.
            assertEquals(expected[i], (short) ((b[44 + 2 * i] & 255) | b[45 + 2 * i] << 8));
        }
        // Format 2, MP3 in SWF's sound numbering, is saved with a .mp3 extension.
        assertEquals(".mp3", SampleCodec.extension(new SampleSource(2, 1, true, false, 3, null)));
    }
}
