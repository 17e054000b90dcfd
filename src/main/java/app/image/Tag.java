/*
 * Collects each block's data in a DataCollector for the stream's version and writes its bytes to
 * the stream's output when that block ends; done completes the tag. openBlock passes only length
 * on, and newBlock builds the collector without it.
 */
package app.image;

import java.io.IOException;

public class Tag implements Layer {
	
	protected DeflateOutput stream;
	protected int version;
	
	public Tag(DeflateOutput outputStream, int version) {
		this.stream = outputStream;
		this.version = version;
	}

	public ActionHandler newBlock(int length) throws IOException {
		
		return new DataCollector(version) {
			public void end() throws IOException {
				
				super.end();
				byte[] bytes = toByteArray();
				Tag.this.writeBytes(bytes);
			}
		};
	}
	
	public ActionHandler openBlock(int length, int headerLength) throws IOException {
		
		return newBlock(length);
	}

	public void done() throws IOException {
		
		stream.completeTag();
	}
	
	protected void writeBytes(byte[] bytes) throws IOException {
		
		stream.getOutputStream().write(bytes);
	}
}
