/*
 * Keeps one block of action bytes with its condition flags. newBlock returns a collector that
 * stores its bytes when it ends, and apply replays those bytes through TagParser into a new block
 * of a Layer.
 */
package app.image;

import java.io.IOException;

public class SwfTag extends Tag
{

    protected int conditions;
    protected byte bytes[];
    protected DataCollector collector;

    public SwfTag(int i, int j)
    {
        super(null, j);
        conditions = i;
    }

    public SwfTag(int i)
    {
        this(0, i);
    }

    public void apply(Layer layer)
        throws IOException
    {
        (new TagParser(layer.newBlock(conditions), version)).parse(bytes);
        layer.done();
    }

    public int getConditions()
    {
        return conditions;
    }

    public void setConditions(int i)
    {
        conditions = i;
    }

    public ActionHandler newBlock(int i)
        throws IOException
    {
        // When the collector ends, its bytes replace bytes, so apply sees the latest block.
        collector = new DataCollector(version) {

            public void end()
                throws IOException
            {
                super.end();
                SwfTag.this.bytes = collector.toByteArray();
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
