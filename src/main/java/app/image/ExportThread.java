package app.image;

import java.io.IOException;

/**
 * Rewrites inputFile into a new file in FileBrowser.path, named from inputFile without its last four
 * characters plus a fixed suffix and extension. On any Throwable it closes both streams, deletes
 * that output and shows an error screen.
 */
class ExportThread extends Thread {
	private String inputFile;
	private boolean compress;
	
	protected ExportThread(String inputFile, boolean compress) {
		this.inputFile = inputFile;
		this.compress = compress;
	}
	
	/**
	 * Sits between the deflate stage and FilterOutput, so every block encoded downstream passes
	 * through writeHeader here.
	 */
	class ClampedBlockWriter extends FilterStream {
		private ClampedBlockWriter(DeflateOutput stream) {
			super(stream);
		}
		
		// raises the first value to at least 6 and passes -1 as the length
		public void writeHeader(int version, long length, int twipsWidth,
				int twipsHeight, int frameRate, int frameCount) throws IOException {
			super.writeHeader(version >= 6 ? version : 6, -1, twipsWidth, twipsHeight, frameRate, frameCount);
		}
	}
			
	public void run() {
		ResourceStream resource = null;
		FileStream file = null;

		AppMain.runGc(5);
		try {

			// inputFile must be at least four characters long, or substring throws; that is caught
			// below like any other failure.
			file = new FileStream(FileBrowser.path + 
					inputFile.substring(0, inputFile.length() - 4)
					+ new String(new byte[] { 95 })
					+ new String(FileBrowser.SWF_EXT));

			SwfWriter swf = new SwfWriter(file);
			DeflateOutput deflate = new DeflateOutput(swf);
			ClampedBlockWriter clamp = new ClampedBlockWriter(deflate);
			FilterOutput filter = new FilterOutput(clamp);
			resource = new ResourceStream(FileBrowser.path + inputFile);
			SwfReader in = new SwfReader(filter, resource);
			// Set before parse(), so the choice is in place before parsing drives any output.
			swf.setCompressed(compress);

			in.parse();

			resource.close();

			file.close();

			new FileBrowser();

		} catch (Throwable t) {

			// Both streams are closed before the delete, so the partial output file is not held
			// open while it is removed.
			try {
				if (file != null) {
					file.close();
				}
			} catch (IOException e) {}
			try {
				if (resource != null) {
					resource.close();
				}
			} catch (IOException e) {}

			try {
				FileBrowser.deleteFile(FileBrowser.path + 
						inputFile.substring(0, inputFile.length() - 4) 
						+ new String(new byte[] { 95 }) 
						+ new String(FileBrowser.SWF_EXT));

			} catch (Exception e) {}

			AppMain.display.setCurrent(new MessageScreen(
					AppMain.state.texts[6],
					AppMain.state.texts[15],
					null,
					5));
		}
	}
}
