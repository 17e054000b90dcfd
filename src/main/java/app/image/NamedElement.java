package app.image;

import java.io.IOException;

public class NamedElement extends Resource
{
    protected String name;
    protected String value;


    protected NamedElement(int id, String name, String value)
    {
        super(id);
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
     * Writes the ImportAssets record of the character (value = the library URL) under an id from ctx.
     */
    protected int write(Context ctx, RemoteSession s1, RemoteSession s2) throws IOException
    {
        int id = assignId(ctx);
        s2.importAssets(value, new String[]{name}, new int[]{id});
        return id;
    }
}
