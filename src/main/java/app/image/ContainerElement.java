/*
 * Collects child resources, each wrapped in a ChildEntry with depth, style, props and four flags,
 * plus raw SwfTag entries. write takes an id from ctx and has each child define its resource and
 * become a Node. It passes the nodes and flag to s2.defineButton2, then appends every entry's
 * bytes to the returned Layer as a block under that entry's conditions before calling done. Both
 * lists are handed out by their getters, so changes made through them show up in the next write.
 */
package app.image;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class ContainerElement extends Resource
{
    /**
     * SwfTag objects added by addEntry; they are written after the children, in insertion order.
     */
    protected Vector entries;
    /**
     * ChildEntry objects added by addChild, built into nodes in insertion order.
     */
    protected Vector children;
    protected boolean flag;


    /**
     * isSet is kept as flag and handed to defineButton2 when writing.
     */
    public ContainerElement(boolean isSet)
    {
        entries = new Vector();
        children = new Vector();
        flag = isSet;
    }
    public boolean isFlag()
    {
        return flag;
    }
    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }
    public Vector getChildren()
    {
        return children;
    }
    public Vector getEntries()
    {
        return entries;
    }
    /**
     * Returns the new entry so the caller can change it later; a null style or props becomes a
     * fresh default inside ChildEntry.
     */
    public ChildEntry addChild(Resource element, Style style, Props props, int depth, boolean flagA, boolean flagB, boolean flagC, boolean flagD)
    {
        ChildEntry child = new ChildEntry(element, style, props, depth, flagA, flagB, flagC, flagD);
        children.addElement(child);

        return child;
    }
    public SwfTag addEntry(int type, int flag)
    {
        SwfTag entry = new SwfTag(type, flag);
        entries.addElement(entry);

        return entry;
    }
    protected int write(Context ctx, RemoteSession s1, RemoteSession s2)
    throws IOException
    {
        // The container's id is taken from ctx before any child's define call runs.
        int id = assignId(ctx);
        Vector nodes = new Vector();
        Enumeration e = children.elements();

        // Each build defines the child's resource through ctx and both sessions, so every child is
        // written before the container's own definition.
        while(e.hasMoreElements())
        {
            ChildEntry child = (ChildEntry)e.nextElement();
            Node node = child.build(ctx, s1, s2);
            nodes.addElement(node);
        }

        // The layer returned here receives the entry blocks below.
        Layer layer = s2.defineButton2(id, flag, nodes);
        e = entries.elements();

        while(e.hasMoreElements())
        {
            SwfTag entry = (SwfTag)e.nextElement();
            // Entries are written after the layer is defined, in insertion order, each under its
            // conditions. done must come last.
            layer.newBlock(entry.getConditions()).writeBytes(entry.bytes);
        }

        layer.done();

        return id;
    }


    public static class ChildEntry
    {
        protected Resource node;
        protected Style style;
        protected Props props;
        protected int depth;
        protected boolean hasFlagA;
        protected boolean hasFlagB;
        protected boolean hasFlagC;
        protected boolean hasFlagD;


        public ChildEntry(Resource node, Style style, Props props, int depth, boolean flagA, boolean flagB, boolean flagC, boolean flagD)
        {
            // Null style or props are replaced by new default objects, so build never passes null
            // to Node.
            if(style == null)
            {
                style = new Style();
            }
            if(props == null)
            {
                props = new Props();
            }

            this.node = node;
            this.style = style;
            this.props = props;
            this.depth = depth;
            hasFlagA = flagA;
            hasFlagB = flagB;
            hasFlagC = flagC;
            hasFlagD = flagD;
        }
        public Resource getNode()
        {
            return node;
        }
        public Style getStyle()
        {
            return style;
        }
        public Props getProps()
        {
            return props;
        }
        public int getDepth()
        {
            return depth;
        }
        public boolean isFlagA()
        {
            return hasFlagA;
        }
        public boolean isFlagB()
        {
            return hasFlagB;
        }
        public boolean isFlagC()
        {
            return hasFlagC;
        }
        public boolean isFlagD()
        {
            return hasFlagD;
        }
        public void setNode(Resource node)
        {
            this.node = node;
        }
        public void setStyle(Style style)
        {
            this.style = style;
        }
        public void setProps(Props props)
        {
            this.props = props;
        }
        public void setDepth(int depth)
        {
            this.depth = depth;
        }
        public void setFlagA(boolean flagA)
        {
            hasFlagA = flagA;
        }
        public void setFlagB(boolean flagB)
        {
            hasFlagB = flagB;
        }
        public void setFlagC(boolean flagC)
        {
            hasFlagC = flagC;
        }
        public void setFlagD(boolean flagD)
        {
            hasFlagD = flagD;
        }
        protected Node build(Context ctx, RemoteSession s1, RemoteSession s2)
        throws IOException
        {
            // The resource is defined first, and the id that define returns is what the node
            // refers to.
            int id = node.define(ctx, s1, s2);
            int np = 0;

            // pack the four flags into a bit mask
            if(hasFlagA)
            {
                // Flag A maps to FLAG_HIT_TEST, B to FLAG_UP, C to FLAG_DOWN and D to FLAG_OVER.
                // With A and C set, np is FLAG_HIT_TEST | FLAG_DOWN.
                np |= PlacedObject2.FLAG_HIT_TEST;
            }
            if(hasFlagB)
            {
                np |= PlacedObject2.FLAG_UP;
            }
            if(hasFlagC)
            {
                np |= PlacedObject2.FLAG_DOWN;
            }
            if(hasFlagD)
            {
                np |= PlacedObject2.FLAG_OVER;
            }

            return new Node(id, depth, style, props, np);
        }
    }
}
