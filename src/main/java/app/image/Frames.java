package app.image;

/**
 * Receives the glyph outlines of a font, one glyph per done().
 */
public interface Frames extends ShapeSink
{
}
