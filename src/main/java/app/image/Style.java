/*
 * Names a Matrix used for placements and fills without adding fields or behaviour; each of its
 * four constructors passes its arguments, or the input to read, straight to Matrix.
 */
package app.image;

import java.io.IOException;

/**
 * The transform of a placement or a fill.
 */
public class Style extends Matrix
{
    public Style()
    {
    }

    public Style(double translateX, double translateY)
    {
        super(translateX, translateY);
    }

    public Style(double scaleX, double scaleY, double skew0, double skew1, double translateX, double translateY)
    {
        super(scaleX, scaleY, skew0, skew1, translateX, translateY);
    }

    public Style(DataInput in) throws IOException
    {
        super(in);
    }
}
