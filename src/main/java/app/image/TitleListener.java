package app.image;

/**
 * Receives the file signature, FWS or CWS.
 */
public interface TitleListener
{
    /**
     * FWS marks an uncompressed file, CWS a zlib-compressed one.
     */
    public void setSignature(String signature);

    /**
     * Tells whether the data after the header is compressed.
     */
    public void setCompressed(boolean value);
}
