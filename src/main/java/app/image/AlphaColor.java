/*
 * Extends Item2 with an alpha value. It can be built from four components, from an existing Item2
 * plus alpha, or from a DataInput. The stream form is the inherited fields followed by one
 * unsigned alpha byte, and writeTo writes back in that same order.
 */
package app.image;

import java.io.IOException;

public class AlphaColor extends Item2 {

  protected int alpha;

  public AlphaColor(int red, int green, int blue, int alpha) {
    super(red, green, blue);
    this.alpha = alpha;
  }

  public AlphaColor(Item2 noAlpha, int alpha) {
    this(noAlpha.getRed(), noAlpha.getGreen(), noAlpha.getBlue(), alpha);
  }

  public AlphaColor(DataInput input) throws IOException {
    super(input);
    alpha = input.readUnsignedByte();
  }

  public int getAlpha() {
    return alpha;
  }

  /**
   * Sets alpha
   * @param alpha new value
   */
  public void setAlpha(int alpha) {
    this.alpha = alpha;
  }

  /**
   * Writes the inherited part first and alpha last, as one byte, mirroring the order the DataInput
   * constructor reads.
   */
  public void writeTo(DataOutput output) throws IOException {
    writeBody(output);
    output.writeUI8(alpha);
  }

  /**
   * Delegates to writeTo, so alpha is always written here.
   */
  public void writeWithAlpha(DataOutput output) throws IOException {
    writeTo(output);
  }

  /**
   * Equal only when the inherited matches check passes and alpha is also identical.
   */
  public boolean isSameAs(AlphaColor itemColor) {
    return
        super.matches(itemColor) &&
        alpha == itemColor.getAlpha();
  }

  public String toString() {
    return "RGBA("
        + red + ","
        + green + ","
        + blue + ","
        + alpha + ")";
  }

}
