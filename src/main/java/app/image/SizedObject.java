package app.image;

/**
* Common base for objects with a size.
*/
public abstract class SizedObject 
{
	protected SizedObject() 
	{
	}
           
   /**
	* Returns the width of this object.
	*/
	public abstract double getWidth();

   /**
	* Returns the height of this object.
	*/
	public abstract double getHeight();

   /**
	* Changes the size of this object to the specified.
	*/
	public abstract void setSize(double width, double height);

  /**
	* Changes the size of this object to the size of the parameter object.
	*/
	public void copySizeFrom(SizedObject object) 
	{
		// Reads the argument's size first, then calls this object's setSize. Subclasses only
		// implement the three abstract methods.
		setSize(object.getWidth(), object.getHeight());
	}
}
