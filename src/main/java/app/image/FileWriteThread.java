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

		FileOutput output = null;
	
		Main.runGc(5);
		
		String root = null; 
		
		try {

			if (pathParts != null) {
				// Without pathParts the file goes straight into the current FileStore.path.
				root = FileStore.createDirectories(pathParts);
			} else {
				root = FileStore.path;
			}

			output = new FileOutput(root + name + type);
			write(output);
			
			try {
				output.close();
			} catch (IOException e) { 
			}
			
			if (returnScreen != null) {
				Main.display.setCurrent(returnScreen);
			} else {
				new FileStore();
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
					FileStore.deleteFile(root + name + type);
				}
			} catch (Exception e) { 
			}
			
			// When a return screen exists, the error Sprite is given it to go back to. Otherwise
			// the Sprite gets null.
			if (returnScreen != null) {
				Main.display.setCurrent(new Sprite(Main.state.strings[6], Main.state.strings[15], returnScreen, 2));
			} else {
				Main.display.setCurrent(new Sprite(Main.state.strings[6], Main.state.strings[15], null, 5));
			}
		}
		
		Main.runGc(5);
	}
	
	protected abstract void write(OutputStream stream) throws Throwable;
}
