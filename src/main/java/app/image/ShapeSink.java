/*
 * Receives a path as moveTo, lineTo and curveTo steps, ending with done.
 */
package app.image;

import java.io.IOException;

public interface ShapeSink {
	
	void done() throws IOException;
	
	void lineTo(int dx, int dy) throws IOException;
	
	void curveTo(int cx, int cy, int x, int y) throws IOException;
	
	void moveTo(int x, int y) throws IOException;
	
}
