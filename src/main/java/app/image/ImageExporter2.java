package app.image;

import java.io.OutputStream;

import javax.microedition.lcdui.Displayable;

/**
* Writes a shape, centred on a frame of the given size, to a file.
*/
class ImageExporter2 extends FileWriteThread 
{
	private int version;
	private int width;
	private int height;
	private int rate;
	private Item2 background;
	private Shape shape;

	protected ImageExporter2(String[] dirPath, String fileName, int version,
	int width, int height, int rate,
	Item2 background, Shape shape, Displayable aDisplay) 
	{
		super(dirPath, fileName, new String(FileBrowser.SWF_EXT), aDisplay);

		this.version = version;
		this.width = width;
		this.height = height;
		this.rate = rate;
		this.background = background;
		this.shape = shape;
	}

   /**
	* {@inheritDoc}
	*/
	protected void write(OutputStream os) throws Throwable 
	{
		writeImage(width, height, rate, version, background, shape, os);
	}

   /**
	* Places the shape centred and writes the result to the specified stream.
	*/
	protected static void writeImage(int width, int height, int rate,
									int version, Item2 background, Shape shape, OutputStream os) throws Throwable 
	{
		Context context = new Context(width, height, rate, version, background);

		double[] bounds = shape.getBounds();

		// sx is the free horizontal space, and half of it becomes the left offset. For example, a
		// width of 100 and a shape 60 wide give x = 20. The offset is truncated to an int.
		double sx = width - (int)(bounds[2] - bounds[0]);

		double sy = height - (int)(bounds[3] - bounds[1]);

		context.getRoot().addPlacement(shape, (int)((sx / 2 - bounds[0]) * 20), (int)((sy / 2 - bounds[1]) * 20));

		context.write(os);
	}
}
