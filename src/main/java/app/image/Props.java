/*
 * Holds a colour transform whose alpha multiplier and addend sit beside the red, green and blue
 * terms kept by Target. Reading fills four-term arrays and hands them to setTerms; writing passes
 * all four terms in red, green, blue, alpha order.
 */
package app.image;

import java.io.IOException;

/**
 * The SWF CXFORMWITHALPHA record: a colour transform with alpha terms.
 */
public class Props extends Target
{
    /**
     * Defaults to 1.0, so a Props built with no arguments leaves alpha unchanged.
     */
    protected double multAlpha = 1.0;
    protected int addAlpha;

    public Props()
    {
    }

    public Props(double multRed, double multGreen, double multBlue, double multAlpha, int addRed, int addGreen, int addBlue, int addAlpha)
    {
        super(multRed, multGreen, multBlue, addRed, addGreen, addBlue);
        this.multAlpha = multAlpha;
        this.addAlpha = addAlpha;
    }

    public Props(DataInput in) throws IOException
    {
        double[] mult = new double[4];
        int[] add = new int[4];
        read(in, mult, add, true);
        setTerms(mult, add);
        multAlpha = mult[3];
        addAlpha = add[3];
    }

    public void write(DataOutput out) throws IOException
    {
        write(out, new double[] {multRed, multGreen, multBlue, multAlpha}, new int[] {addRed, addGreen, addBlue, addAlpha}, 4);
    }

    public double getAlphaMult()
    {
        return multAlpha;
    }

    public int getAlphaAdd()
    {
        return addAlpha;
    }
}
