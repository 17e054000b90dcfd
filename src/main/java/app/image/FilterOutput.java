/*
 * Decodes each tag's body with DataInput into the arguments of the matching session call, reading
 * the fields in tag order. The header call goes through unchanged.
 */
package app.image;

import java.io.IOException;

/**
 * Turns the tags SwfReader reads into calls on a session: the header, DefineSound, DefineBits,
 * DefineBitsJPEG2/3 and DefineBitsLossless/2 become their calls, every other tag (JPEGTables and
 * shapes among them) is passed on as it is.
 */
public class FilterOutput implements DataSink {

    protected RemoteSession session;

    public FilterOutput(RemoteSession session) {
        this.session = session;
    }

    public void writeHeader(int version, long length, int twipsWidth, int twipsHeight, int frameRate, int frameCount) throws IOException {
        session.writeHeader(version, length, twipsWidth, twipsHeight, frameRate, frameCount);
    }

    public void write(int type, boolean longTag, byte[] b) throws IOException {
        DataInput in = new DataInput(b);
        // Character tags begin with a two-byte id. Other types get 0, which goes unused because
        // those tags are passed on as raw bytes.
        int id = type == 14 || type == 6 || type == 21 || type == 35 || type == 20 || type == 36 ? in.readUnsignedShort() : 0;
        if (type == 14) {
            int f = in.readUnsignedByte();
            int count = (int) in.readUnsignedInt();
            // The flags byte holds the format in its top four bits, the rate in the next two, then
            // the 16-bit and stereo bits. Id, flags and count take the 7 bytes before the data.
            session.defineSound(id, f >> 4, f >> 2 & 3, (f & 2) != 0, (f & 1) != 0, count, in.readBytes(b.length - 7));
        } else if (type == 6) {
            session.defineBits(id, in.readBytes(b.length - 2));
        } else if (type == 21) {
            session.defineBitsJpeg2(id, in.readBytes(b.length - 2));
        } else if (type == 35) {
            int size = (int) in.readUnsignedInt();
            // The 4-byte size separates the JPEG data from the alpha data after it; 6 is the id
            // plus the size field.
            session.defineBitsJpeg3(id, in.readBytes(size), in.readBytes(b.length - 6 - size));
        } else if (type == 20 || type == 36) {
            int format = in.readUnsignedByte();
            int width = in.readUnsignedShort();
            int height = in.readUnsignedShort();
            int colors = format == 3 ? in.readUnsignedByte() : 0;
            // Id, format, width and height take 7 bytes, and format 3 adds a colour-table byte.
            byte[] data = in.readBytes(b.length - (format == 3 ? 8 : 7));
            if (type == 20) {
                session.defineBitsLossless(id, format, width, height, colors, data);
            } else {
                session.defineBitsLossless2(id, format, width, height, colors, data);
            }
        } else {
            session.write(type, longTag, b);
        }
    }
}
