package app.image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Unpacks a ZIP archive: as a thread, the selected file of FileBrowser.path into the folder
 * name; or, through extract, in memory. Entries are found through the central directory, may be
 * stored or deflated, and each one's CRC-32 is checked.
 */
class ZipExtractor extends Thread
{
    private String folder;


    protected ZipExtractor(String folder)
    {
        this.folder = folder;
    }
    public void run()
    {
        try
        {
            FileInput in = new FileInput((new StringBuffer(String.valueOf(FileBrowser.path))).append(FileBrowser.selectedName).toString());
            // The whole archive is read into memory; its size must fit an int.
            byte data[] = new byte[(int)in.fileSize()];
            (new DataInputStream(in)).readFully(data);
            in.close();
            unzip(data, folder);
            new FileBrowser();
        }
        catch(Throwable t)
        {
            AppMain.display.setCurrent(new MessageScreen(AppMain.state.texts[6], AppMain.state.texts[15], null, 5));
        }
    }
    protected static Vector extract(byte data[])
    throws Exception
    {
        return unzip(data, null);
    }
    private static int int16(byte b[], int i)
    {
        return b[i] & 0xff | (b[i + 1] & 0xff) << 8;
    }
    private static int int32(byte b[], int i)
    {
        return int16(b, i) | int16(b, i + 2) << 16;
    }
    /**
     * With a folder name the entries are written into that folder under FileBrowser.path, else the
     * bytes of every entry are returned in archive order.
     */
    private static Vector unzip(byte data[], String folder)
    throws Exception
    {
        Vector entries = new Vector();
        String base = folder == null ? null : FileBrowser.createDirectories(new String[] {
            folder
        });
        // the end of central directory record is the last thing in the file, before a comment
        int p = data.length - 22;
        while(int32(data, p) != 0x06054b50)
            p--;
        // Offset 10 holds the entry count and offset 16 where the central directory starts.
        int count = int16(data, p + 10);
        p = int32(data, p + 16);
        for(int i = 0; i < count; i++)
        {
            if(int32(data, p) != 0x02014b50)
                throw new InflateException();
            int method = int16(data, p + 10);
            // Masked to unsigned so it compares with the checksum value.
            long crc = int32(data, p + 16) & 0xffffffffL;
            int nameLength = int16(data, p + 28);
            // The name is decoded in the platform default charset.
            String entry = new String(data, p + 46, nameLength);
            int localHeader = int32(data, p + 42);
            // The data follows the 30-byte local header and that header's own name and extra
            // lengths; its length is the compressed size from the central record.
            InputStream in = new ByteArrayInputStream(data, localHeader + 30 + int16(data, localHeader + 26) + int16(data, localHeader + 28), int32(data, p + 20));
            // Method 8 is deflate and 0 is stored; any other method is rejected.
            if(method == 8)
                in = new Inflater(in, false);
            else if(method != 0)
                throw new InflateException();
            // The next central record comes after 46 fixed bytes, the name, the extra field and
            // the comment.
            p += 46 + nameLength + int16(data, p + 30) + int16(data, p + 32);

            OutputStream out = new ByteArrayOutputStream();
            if(folder != null)
            {
                // sub-folders of the entry's name, parents first
                for(int k = entry.indexOf('/'); k >= 0; k = entry.indexOf('/', k + 1))
                    FileBrowser.createDirectories(new String[] {
                        folder + "/" + entry.substring(0, k)
                    });
                // A directory entry is read into a buffer that is then dropped.
                if(!entry.endsWith("/"))
                    out = new FileStream(base + entry);
            }
            CheckedInput checked = new CheckedInput(in, new Checksum());
            byte buf[] = new byte[1024];
            int r;
            while((r = checked.read(buf, 0, 1024)) > 0)
                out.write(buf, 0, r);
            out.close();
            // The CRC is checked after the whole entry has been written, so a file with a bad CRC
            // is still left on disk.
            if(checked.getChecksum().getValue() != crc)
                throw new InflateException();
            if(folder == null)
                entries.addElement(((ByteArrayOutputStream)out).toByteArray());
        }
        return entries;
    }
}
