package app.image;

/**
 * Marker of records that carry attributes.
 */
public interface Attributed
{
}
