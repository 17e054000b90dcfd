/*
 * Keeps a red, green and blue colour transform and moves it to and from its bit-packed stream
 * form. The static read and write work on arrays of up to four terms, so callers with alpha can
 * share them. The constructor and write use only the first three terms. Multiply terms travel as
 * signed integers scaled by 256, and add terms as plain signed integers, all in one shared bit
 * width.
 */
package app.image;

import java.io.IOException;

/**
 * The SWF CXFORM record: a colour transform, multiply terms as 8.8 fixed values.
 */
public class Target
{
    /**
     * Identity defaults: multiply 1.0 and add 0 leave a colour unchanged, and write then sets
     * neither presence bit.
     */
    protected double multRed = 1.0;
    protected double multGreen = 1.0;
    protected double multBlue = 1.0;
    protected int addRed;
    protected int addGreen;
    protected int addBlue;

    public Target()
    {
    }

    public Target(double multRed, double multGreen, double multBlue, int addRed, int addGreen, int addBlue)
    {
        this.multRed = multRed;
        this.multGreen = multGreen;
        this.multBlue = multBlue;
        this.addRed = addRed;
        this.addGreen = addGreen;
        this.addBlue = addBlue;
    }

    public Target(DataInput in) throws IOException
    {
        // Four slots because read always fills four multiply terms; setTerms keeps only the first
        // three.
        double[] mult = new double[4];
        int[] add = new int[4];
        read(in, mult, add, false);
        setTerms(mult, add);
    }

    protected void setTerms(double[] mult, int[] add)
    {
        multRed = mult[0];
        multGreen = mult[1];
        multBlue = mult[2];
        addRed = add[0];
        addGreen = add[1];
        addBlue = add[2];
    }

    // Reads the record into mult and add (index 3 is alpha when withAlpha).
    static void read(DataInput in, double[] mult, int[] add, boolean withAlpha) throws IOException
    {
        // The record starts and ends on a byte boundary, so leftover bits are dropped before and
        // after it.
        in.alignBits();
        boolean hasAdd = in.readUBits(1) == 1;
        boolean hasMult = in.readUBits(1) == 1;
        int n = (int) in.readUBits(4);
        int count = withAlpha ? 4 : 3;
        for (int i = 0; i < 4; i++)
        {
            // Slots not read stay 1.0, so without alpha mult[3] is 1.0. A raw value of 384 gives
            // 384 / 256 = 1.5.
            mult[i] = hasMult && i < count ? in.readSBits(n) / 256.0 : 1.0;
        }
        for (int i = 0; i < count; i++)
        {
            // Without alpha, add[3] keeps whatever the caller's array held.
            add[i] = hasAdd ? in.readSBits(n) : 0;
        }
        in.alignBits();
    }

    static void write(DataOutput out, double[] mult, int[] add, int count) throws IOException
    {
        boolean hasAdd = false;
        boolean hasMult = false;
        // The width starts at 1 and grows to the widest present term, which then sizes every term.
        int n = 1;
        for (int i = 0; i < count; i++)
        {
            hasAdd |= add[i] != 0;
            hasMult |= mult[i] != 1.0;
        }
        for (int i = 0; i < count; i++)
        {
            n = Math.max(n, hasAdd ? DataOutput.signedBitSize(add[i]) : 1);
            // The cast truncates toward zero, so a multiply of 0.999 is written as 255 and reads
            // back as 255 / 256, about 0.996.
            n = Math.max(n, hasMult ? DataOutput.signedBitSize((int) (mult[i] * 256)) : 1);
        }
        out.flushBits();
        out.writeUBits(1, hasAdd ? 1 : 0);
        out.writeUBits(1, hasMult ? 1 : 0);
        out.writeUBits(4, n);
        for (int i = 0; hasMult && i < count; i++)
        {
            out.writeSBits(n, (int) (mult[i] * 256));
        }
        for (int i = 0; hasAdd && i < count; i++)
        {
            out.writeSBits(n, add[i]);
        }
        out.flushBits();
    }

    public void write(DataOutput out) throws IOException
    {
        // Count 3, so no alpha term is considered or written.
        write(out, new double[] {multRed, multGreen, multBlue}, new int[] {addRed, addGreen, addBlue}, 3);
    }

    public double getRedMult()
    {
        return multRed;
    }

    public double getGreenMult()
    {
        return multGreen;
    }

    public double getBlueMult()
    {
        return multBlue;
    }

    public int getRedAdd()
    {
        return addRed;
    }

    public int getGreenAdd()
    {
        return addGreen;
    }

    public int getBlueAdd()
    {
        return addBlue;
    }
}
