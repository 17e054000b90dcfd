package app.image;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
* One record of SWF DisplayList structure (a placement of
* a character on the stage).
*/
public class PlacedObject2 
{
	/**
	 * The flags share the record's leading byte. readList stops at a zero byte, so every placement
	 * written with writeList needs at least one flag set, or the list ends there on reading.
	 */
	public static final int FLAG_HIT_TEST = 8;
	public static final int FLAG_DOWN = 4;
	public static final int FLAG_OVER = 2;
	public static final int FLAG_UP = 1;

	protected int flags;
	protected int id;
	protected int layer;
	protected Matrix matrix;

   /**
	* Returns the ID of the placed character.
	*/
	public int getId() 
	{
		return id;
	}

   /**
	* Returns the layer.
	*/
	public int getLayer() 
	{
		return layer;
	}

   /**
	* Returns the matrix of the placement.
	*/
	public Matrix getMatrix() 
	{
		return matrix;
	}

   /**
	* Returns the flags of this.
	*/
	public int getFlags() 
	{
		return flags;
	}

   /**
	* Returns if the hit test flag is set.
	*/
	public boolean isHitTest() 
	{
		return (flags & FLAG_HIT_TEST) != 0;
	}

   /**
	* Returns if the down flag is set.
	*/
	public boolean isDown() 
	{
		return (flags & FLAG_DOWN) != 0;
	}

   /**
	* Returns if the over flag is set.
	*/
	public boolean isOver() 
	{
		return (flags & FLAG_OVER) != 0;
	}

   /**
	* Returns if the up flag is set.
	*/
	public boolean isUp() 
	{
		return (flags & FLAG_UP) != 0;
	}

   /**
	* Sets the the ID of the placed character.
	*/
	public void setId(int id) 
	{
		this.id = id;
	}

   /**
	* Sets the layer.
	*/
	public void setLayer(int layer) 
	{
		this.layer = layer;
	}

   /**
	* Sets the matrix of the placement.
	*/
	public void setMatrix(Matrix transform) 
	{
		this.matrix = transform;
	}

   /**
	* Sets the flags; see the FLAG_ constants.
	*/
	public void setFlags(int flags) 
	{
		this.flags = flags;
	}

   /**
	* Makes a list of placements from a DisplayList structure data.
	*/
	public static Vector readList(DataInput in) throws IOException 
	{
		Vector list = new Vector();
		int s, c = 0;
		// The leading byte is both the flags and the loop test; zero ends the list.
		while ((s = in.readUnsignedByte()) != 0) 
		{
			list.addElement(new PlacedObject2(in, s));
		}
		return list;
	}

   /**
	* Writes a list of placements to data.
	*/
	public static void writeList(DataOutput out, Vector list) throws IOException 
	{
		for (Enumeration i = list.elements(); i.hasMoreElements();) 
		{
			((PlacedObject2)i.nextElement()).write(out);
		}
		// Zero terminator that readList stops on.
		out.writeUI8(0);
	}

   /**
	* Creates a placement from the given values.
	*/
	public PlacedObject2(int id, int layer, Matrix transform, int flags) 
	{
		this.id = id;
		this.layer = layer;
		this.matrix = transform;
		this.flags = flags;
	}

   /**
	* Constructs a placement from the structure data.
	* @param in structure data
	* @param flags flags read
	*/
	protected PlacedObject2(DataInput in, int flags) throws IOException 
	{
		// Record layout is UI8 flags, UI16 id, UI16 layer, then the matrix. write uses the same
		// order.
		this.flags = flags;
		id = in.readUnsignedShort();
		layer = in.readUnsignedShort();
		matrix = new Matrix(in);
	}

   /**
	* Writes this placement to the SWF structure data.
	*/
	protected void write(DataOutput out) throws IOException 
	{
		out.writeUI8(flags);
		out.writeUI16(id);
		out.writeUI16(layer);
		// matrix must be non-null when writing.
		matrix.write(out);
	}

	public String toString() 
	{
		return "layer="+layer+" id="+id+" flags="+Integer.toBinaryString(flags)+" "+matrix;
	}
}
