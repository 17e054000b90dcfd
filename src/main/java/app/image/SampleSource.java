/*
 * Holds a sound character's fields for SampleCodec, which reads them through the getters. write
 * sends them unchanged to s2.defineSound under an id taken from ctx.
 */
package app.image;

import java.io.IOException;

/**
 * A sound character (DefineSound): format 0/3 PCM, 1 ADPCM, 2 MP3; rate code 0..3 for
 * 5.5/11/22/44 kHz.
 */
public class SampleSource extends Resource {

    protected int format;
    protected int rateCode;
    protected boolean bits16;
    protected boolean stereo;
    /**
     * Stored as given; SampleCodec does not read it and sizes the WAV data from the bytes
     * themselves.
     */
    protected int sampleCount;
    protected byte[] data;

    public SampleSource(int format, int rateCode, boolean bits16, boolean stereo, int sampleCount, byte[] data) {
        this.format = format;
        this.rateCode = rateCode;
        this.bits16 = bits16;
        this.stereo = stereo;
        this.sampleCount = sampleCount;
        this.data = data;
    }

    public int getFormat() {
        return format;
    }

    public int getRateCode() {
        return rateCode;
    }

    public boolean is16Bit() {
        return bits16;
    }

    public boolean isStereo() {
        return stereo;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public byte[] getData() {
        return data;
    }

    protected int write(Context ctx, RemoteSession s1, RemoteSession s2) throws IOException {
        // Each call takes a fresh id; Resource.define calls write only once per context.
        int id = assignId(ctx);
        s2.defineSound(id, format, rateCode, bits16, stereo, sampleCount, data);
        return id;
    }
}
