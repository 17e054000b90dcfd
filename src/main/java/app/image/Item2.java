/*
 * Holds a colour's red, green and blue values and writes them as three unsigned bytes, or as four
 * with a trailing alpha of 255. writeTo and writePrimary both come down to writeBody's three
 * bytes, while writeSecondary goes through writeWithAlpha's four.
 */
package app.image;

import java.io.IOException;

/**
 * One colour as three components. Values read from a DataInput are 0 to 255, but the int
 * constructor and setters accept any value unchecked.
 */
public class Item2
{
    protected int red;
    protected int green;
    protected int blue;


    public Item2(int red, int green, int blue)
    {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
    public Item2(DataInput buf) throws IOException
    {
        red = buf.readUnsignedByte();
        green = buf.readUnsignedByte();
        blue = buf.readUnsignedByte();
    }
    public int getRed()
    {
        return red;
    }
    public int getGreen()
    {
        return green;
    }
    public int getBlue()
    {
        return blue;
    }
    public void setRed(int red)
    {
        this.red = red;
    }
    public void setGreen(int green)
    {
        this.green = green;
    }
    public void setBlue(int blue)
    {
        this.blue = blue;
    }
    public void writeTo(DataOutput buf) throws IOException
    {
        writeBody(buf);
    }
    /**
     * Compares only the three components; x must not be null.
     */
    public boolean matches(Item2 x)
    {
        return red == x.getRed() && green == x.getGreen() && blue == x.getBlue();
    }
    public void writeBody(DataOutput out) throws IOException
    {
        out.writeUI8(red);
        out.writeUI8(green);
        out.writeUI8(blue);
    }
    public void writeWithAlpha(DataOutput out) throws IOException
    {
        writeBody(out);
        // Alpha is fixed at 255 whatever the colour, so the record is four bytes long.
        out.writeUI8(255);
    }
    public void writePrimary(DataOutput out) throws IOException
    {
        writeTo(out);
    }
    public void writeSecondary(DataOutput out) throws IOException
    {
        writeWithAlpha(out);
    }
    /**
     * Red 255, green 0 and blue 10 give RGB(255,0,10).
     */
    public String toString()
    {
        return (new StringBuffer()).append("RGB(").append(red).append(",").append(green).append(",").append(
                blue).append(")").toString();
    }
}
