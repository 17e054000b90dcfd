package app.image;

import java.io.IOException;

public class SwfTag extends Tag
{

    protected int tagId;
    protected byte bytes[];
    protected DataCollector collector;

    public SwfTag(int i, int j)
    {
        super(null, j);
        tagId = i;
    }

    public SwfTag(int i)
    {
        this(0, i);
    }

    public void apply(Layer layer)
        throws IOException
    {
        Effect effect = layer.beginTag(tagId);
        (new TagParser(effect, context)).parse(bytes);
        layer.done();
    }

    public int getTagId()
    {
        return tagId;
    }

    public void setTagId(int i)
    {
        tagId = i;
    }

    public Effect beginTag(int i)
        throws IOException
    {
        collector = new DataCollector(context) {

            public void end()
                throws IOException
            {
                super.end();
                SwfTag.this.bytes = collector.getBytes();
            }
        };
        return collector;
    }

    protected void writeBytes(byte abyte0[])
        throws IOException
    {
        bytes = abyte0;
    }

    public void done()
        throws IOException
    {
    }
}
