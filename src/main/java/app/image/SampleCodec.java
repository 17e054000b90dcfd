/*
 * Turns a sound character into bytes a player can open. MP3 data is copied without its leading
 * seek count, and formats above 3 are copied raw. Formats 0, 1 and 3 get a 44-byte RIFF WAVE
 * header, and ADPCM is first decoded by decodeAdpcm into 16-bit samples.
 */
package app.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a sound character as a file a player opens: MP3 data as .mp3, PCM and ADPCM (decoded to
 * 16-bit PCM) as .wav with its header, any other format as its raw data.
 */
class SampleCodec {

    /**
     * Indexed by the sound's rate code 0..3; any other code throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] RATES = {5512, 11025, 22050, 44100};

    /**
     * Step sizes indexed by the per-channel step index, which decodeAdpcm keeps clamped to 0..88.
     */
    private static final int[] STEPS = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
        73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
        449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
        9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    /**
     * One row per code size from 2 to 5 bits; the code's bits below its sign bit pick the change
     * to the step index.
     */
    private static final int[][] INDEX = {
        {-1, 2}, {-1, -1, 2, 4}, {-1, -1, -1, -1, 2, 4, 6, 8},
        {-1, -1, -1, -1, -1, -1, -1, -1, 1, 2, 4, 6, 8, 10, 13, 16}
    };

    static String extension(SampleSource sound) {
        return new String(sound.getFormat() == 2 ? FileBrowser.MP3_EXT : sound.getFormat() <= 3 ? FileBrowser.WAV_EXT : FileBrowser.RAW_EXT);
    }

    static void write(SampleSource sound, OutputStream out) throws IOException {
        byte[] data = sound.getData();
        if (sound.getFormat() == 2) {
            // MP3 sound data begins with a 16-bit seek count
            out.write(data, 2, data.length - 2);
            return;
        }
        if (sound.getFormat() > 3) {
            out.write(data);
            return;
        }
        int bits = sound.is16Bit() ? 16 : 8;
        if (sound.getFormat() == 1) {
            // ADPCM always decodes to 16-bit samples, whatever the sound's own bit flag says.
            data = decodeAdpcm(data, sound.isStereo() ? 2 : 1);
            bits = 16;
        }
        int channels = sound.isStereo() ? 2 : 1;
        int rate = RATES[sound.getRateCode()];
        // RIFF WAVE header of a PCM file
        out.write(new byte[]{82, 73, 70, 70});
        // The RIFF size counts everything after its own field: the remaining 36 header bytes plus
        // the data.
        writeInt(out, 36 + data.length, 4);
        out.write(new byte[]{87, 65, 86, 69, 102, 109, 116, 32});
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, channels, 2);
        writeInt(out, rate, 4);
        writeInt(out, rate * channels * bits / 8, 4);
        writeInt(out, channels * bits / 8, 2);
        writeInt(out, bits, 2);
        out.write(new byte[]{100, 97, 116, 97});
        writeInt(out, data.length, 4);
        out.write(data);
    }

    private static void writeInt(OutputStream out, int value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            // Writes low byte first; OutputStream.write keeps only the low 8 bits of each shifted
            // value.
            out.write(value >> i * 8);
        }
    }

    /**
     * Decodes SWF ADPCM (2 to 5 bits per code, packets of 4096 samples per channel) to 16-bit
     * little-endian PCM.
     */
    static byte[] decodeAdpcm(byte[] data, int channels) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int[] pos = {0};
        final int codeBits = readBits(data, pos, 2) + 2;
        final int[] table = INDEX[codeBits - 2];
        final int sign = 1 << codeBits - 1;
        final int[] sample = new int[channels];
        final int[] index = new int[channels];
        // A packet starts, per channel, with a 16-bit first sample and a 6-bit step index, so at
        // least 22 bits per channel must remain.
        while (data.length * 8 - pos[0] >= 22 * channels) {
            for (int c = 0; c < channels; c++) {
                sample[c] = readBits(data, pos, 16) << 16 >> 16;
                index[c] = readBits(data, pos, 6);
                out.write(sample[c]);
                out.write(sample[c] >> 8);
            }
            // n starts at 1 because the header sample is the packet's first of 4096.
            for (int n = 1; n < 4096 && data.length * 8 - pos[0] >= codeBits * channels; n++) {
                for (int c = 0; c < channels; c++) {
                    int code = readBits(data, pos, codeBits);
                    int step = STEPS[index[c]];
                    int diff = 0;
                    // Adds the step for the top magnitude bit, half of it for the next, and so on,
                    // then what is left. For example, 4-bit code 5 (0101) with step 100 gives 100
                    // + 25 + 12 = 137, added because the sign bit is clear.
                    for (int k = sign >> 1; k > 0; k >>= 1, step >>= 1) {
                        if ((code & k) != 0) {
                            diff += step;
                        }
                    }
                    diff += step;
                    sample[c] = Math.max(-32768, Math.min(32767, (code & sign) != 0 ? sample[c] - diff : sample[c] + diff));
                    // For example, with 4-bit codes, code 5 looks up table[5] = 4 and raises the
                    // step index by 4 before clamping.
                    index[c] = Math.max(0, Math.min(88, index[c] + table[code & sign - 1]));
                    out.write(sample[c]);
                    out.write(sample[c] >> 8);
                }
            }
        }
        return out.toByteArray();
    }

    private static int readBits(byte[] data, int[] pos, int n) {
        int v = 0;
        for (int i = 0; i < n; i++, pos[0]++) {
            v = v << 1 | data[pos[0] >> 3] >> 7 - (pos[0] & 7) & 1;
        }
        return v;
    }
}
