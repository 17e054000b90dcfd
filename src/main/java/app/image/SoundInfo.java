/*
 * Holds one SWF sound-play record and converts it both ways. The stream constructor reads a flags
 * byte and then only the optional fields that its bits announce. write does not store flags; it
 * derives each one from whether its field holds a value. Callers building one by hand therefore
 * pass -1 and 0 to leave a field out.
 */
package app.image;

import java.io.IOException;

/**
 * The SWF SOUNDINFO record of StartSound and DefineButtonSound. An in or out point of -1 and
 * 0 loops are left out; the envelope holds (position44, left, right) triples or is null.
 */
public class SoundInfo
{
    protected boolean noMultiple;
    protected boolean stop;
    protected int[] envelope;
    protected int inPoint;
    protected int outPoint;
    protected int loops;

    public SoundInfo(boolean noMultiple, boolean stop, int[] envelope, int inPoint, int outPoint, int loops)
    {
        this.noMultiple = noMultiple;
        this.stop = stop;
        this.envelope = envelope;
        this.inPoint = inPoint;
        this.outPoint = outPoint;
        this.loops = loops;
    }

    public SoundInfo(DataInput in) throws IOException
    {
        // Flag bits: 0x20 stop, 0x10 no-multiple, 8 envelope, 4 loops, 2 out point, 1 in point.
        // The optional fields follow in the order in, out, loops, envelope.
        int flags = in.readUnsignedByte();
        stop = (flags & 0x20) != 0;
        noMultiple = (flags & 0x10) != 0;
        inPoint = (flags & 1) != 0 ? in.readInt() : -1;
        outPoint = (flags & 2) != 0 ? in.readInt() : -1;
        // 0 stands for no loop count, and write emits the field only for counts above 0.
        loops = (flags & 4) != 0 ? in.readUnsignedShort() : 0;
        if ((flags & 8) != 0)
        {
            // The count byte gives points, each taking three ints, so 2 points make a 6-slot
            // array. A count of 0 leaves an empty but non-null array, which write still flags as
            // present.
            envelope = new int[in.readUnsignedByte() * 3];
            for (int i = 0; i < envelope.length; i += 3)
            {
                envelope[i] = in.readInt();
                envelope[i + 1] = in.readUnsignedShort();
                envelope[i + 2] = in.readUnsignedShort();
            }
        }
    }

    public void write(DataOutput out) throws IOException
    {
        // Example: inPoint 100, outPoint -1, loops 3, no envelope and stop and noMultiple false
        // give the flags 4 | 1 = 5.
        out.writeUI8((stop ? 0x20 : 0) | (noMultiple ? 0x10 : 0) | (envelope != null ? 8 : 0)
                | (loops > 0 ? 4 : 0) | (outPoint >= 0 ? 2 : 0) | (inPoint >= 0 ? 1 : 0));
        if (inPoint >= 0)
        {
            out.writeUI32(inPoint);
        }
        if (outPoint >= 0)
        {
            out.writeUI32(outPoint);
        }
        if (loops > 0)
        {
            out.writeUI16(loops);
        }
        if (envelope != null)
        {
            // The point count is the array length over three, written as one byte.
            out.writeUI8(envelope.length / 3);
            for (int i = 0; i < envelope.length; i += 3)
            {
                out.writeUI32(envelope[i]);
                out.writeUI16(envelope[i + 1]);
                out.writeUI16(envelope[i + 2]);
            }
        }
    }
}
