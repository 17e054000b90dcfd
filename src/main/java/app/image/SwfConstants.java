package app.image;

/**
 * Marker of the classes that follow the SWF format.
 */
public interface SwfConstants
{
}
