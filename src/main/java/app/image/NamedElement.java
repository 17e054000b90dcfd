package app.image;

import java.io.IOException;

public class NamedElement extends Element
{
    protected String name;
    protected String value;


    protected NamedElement(int type, String name, String value)
    {
        super(type);
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }
    public String getValue()
    {
        return value;
    }
    /**
     * Writes no data of its own. It only assigns and returns an id from ctx.
     */
    protected int write(Context ctx, RemoteSession s1, RemoteSession s2) throws IOException
    {
        return assignId(ctx);
    }
}
