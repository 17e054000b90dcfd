package app.image;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Displayable;

/**
 * Writes one file on its own thread, then returns to returnScreen, or to a file browser when
 * returnScreen is null.
 */
abstract class FileWriteThread extends Thread {
	
	private String[] pathParts;

	protected String name;
	
	private String type;
	private Displayable returnScreen;
	
	protected FileWriteThread(String[] pathParts, String name, String type, Displayable returnScreen) {
	
		this.pathParts = pathParts;
		this.name = name;
		this.type = type;
		this.returnScreen = returnScreen;
	}
	
	public void run() {

		FileStream output = null;
	
		AppMain.runGc(5);
		
		String root = null; 
		
		try {

			if (pathParts != null) {
				// Without pathParts the file goes straight into the current FileBrowser.path.
				root = FileBrowser.createDirectories(pathParts);
			} else {
				root = FileBrowser.path;
			}

			output = new FileStream(root + name + type);
			write(output);
			
			try {
				output.close();
			} catch (IOException e) { 
			}
			
			if (returnScreen != null) {
				AppMain.display.setCurrent(returnScreen);
			} else {
				new FileBrowser();
			}
		
		} catch (Throwable t) {
			
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
			}
			
			// remove the partially written file
			try {
				if (root != null) {
					FileBrowser.deleteFile(root + name + type);
				}
			} catch (Exception e) { 
			}
			
			// When a return screen exists, the error message screen is given it to go back to. Otherwise
			// the message screen gets null.
			if (returnScreen != null) {
				AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[6], AppMain.state.texts[15], returnScreen, 2));
			} else {
				AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[6], AppMain.state.texts[15], null, 5));
			}
		}
		
		AppMain.runGc(5);
	}
	
	protected abstract void write(OutputStream stream) throws Throwable;
}
