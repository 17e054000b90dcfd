/*
 * Converts model data for rendering: toAffine builds a transform from a matrix, toArgb and
 * applyToRgb pass a colour through an optional multiply-and-add channel transform, isIdentity
 * tells whether that transform changes anything, and describe turns fill and line styles into
 * text. toArgb and applyToRgb share the same clamped channel arithmetic, and toArgb also handles
 * alpha and packs the result.
 */
package app.image;

public class ColorUtil {

	public static AffineTransform toAffine(Style matrix) {

		// Scale and rotate/skew terms are divided by 20 and translations pass through unchanged,
		// so a scaleX of 20 gives 1.0; they reach the constructor as scaleX, rotateSkew0,
		// rotateSkew1, scaleY, translateX, translateY.
		double m00 = matrix.getRotateSkew0() / 20.0;
		double m01 = matrix.getRotateSkew1() / 20.0;
		double m10 = matrix.getScaleX() / 20.0;
		double m11 = matrix.getScaleY() / 20.0;
		double m12 = matrix.getTranslateX();
		double m13 = matrix.getTranslateY();
		return new AffineTransform(m10, m00, m01, m11, m12, m13);
	}

	public static int toArgb(Item2 colorRGB,
			Target source) {

		int a = 0xff;
		int r = colorRGB.getRed();
		int g = colorRGB.getGreen();
		int b = colorRGB.getBlue();

		// Each channel becomes channel*mult+add, truncated to int and clamped to 0..255; red 200
		// with mult 1.5 and add 10 gives 310, stored as 255.
		if (source != null) {
			
			double s = source.getRedMult();
			int o = source.getRedAdd();
			r = max(0, min((int) (r * s + o), 255));
			s = source.getGreenMult();
			o = source.getGreenAdd();
			g = max(0, min((int) (g * s + o), 255));
			s = source.getBlueMult();
			o = source.getBlueAdd();
			b = max(0, min((int) (b * s + o), 255));
		}
		long rgb;

		// Alpha stays at opaque 0xff unless the colour has its own alpha or the transform is a
		// Props with alpha terms.
		if (colorRGB instanceof AlphaColor
				|| source instanceof Props) {
			
			if (colorRGB instanceof AlphaColor) {
				
				AlphaColor alphaColor = (AlphaColor) colorRGB;
				a = alphaColor.getAlpha();
			}
			if (source != null) {
				
				if (source instanceof Props) {
					
					Props combinedSource = (Props) source;
					double s = combinedSource.getAlphaMult();
					int o = combinedSource.getAlphaAdd();
					a = max(0, min((int) (a * s + o), 255));
				}
			}
			
			// a<<24 is an int shift, so alpha 255 makes a negative int; widening to long and the
			// final (int) cast keep the same 32 bits.
			rgb = (a << 24) | (r << 16) | (g << 8) | b;
		} else {
			
			rgb = 0xff000000 | (r << 16) | (g << 8) | b;
		}
		
		return (int) rgb;
	}

	/**
	 * Null counts as identity; otherwise every add must be exactly 0 and every mult exactly 1.0,
	 * and for a Props the alpha terms too.
	 */
	public static boolean isIdentity(Target source) {
		
		if (source == null)
			return true;
		
		if (source.getRedAdd() == 0 && source.getGreenAdd() == 0 &&
				source.getBlueAdd() == 0 &&
				source.getRedMult() == 1.0 &&
				source.getGreenMult() == 1.0 &&
				source.getBlueMult() == 1.0)
		{
			if (source instanceof Props) {
				
				Props combinedSource = (Props) source;
				
				return (combinedSource.getAlphaAdd() == 0 && combinedSource.getAlphaMult() == 1.0);
			} else {
				
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the same clamped arithmetic as toArgb and returns {r, g, b}, with no alpha.
	 */
	public static int[] applyToRgb(Item2 colorRGB,
			Target source) {

		int r = colorRGB.getRed();
		int g = colorRGB.getGreen();
		int b = colorRGB.getBlue();

		if (source != null) 
		{
			double s = source.getRedMult();
			int o = source.getRedAdd();
			r = max(0, min((int) (r * s + o), 255));
			s = source.getGreenMult();
			o = source.getGreenAdd();
			g = max(0, min((int) (g * s + o), 255));
			s = source.getBlueMult();
			o = source.getBlueAdd();
			b = max(0, min((int) (b * s + o), 255));
		}

		return new int[] { r, g, b };
	}

	private static int min(int a, int b) {
		if (a < b) {
			return a;
		}
		return b;
	}

	private static int max(int a, int b) {
		if (a > b)
			return a;
		return b;
	}

	public static String bitDepthName(int bitDepth) {
		
		switch (bitDepth) {
		
			case 3: return "8-bits";
			case 4: return "16-bits";
			case 5: return "32-bits";
			default: return "unknown";
		}
	}

	public static String describe(Shape.ShapeElement paintingElement) {
		
		String descr = "";
		// Null gives "null", and an element of none of the four handled types gives an empty
		// string.
		if (paintingElement == null) {
			
			return "null";
		}
		
		if (paintingElement instanceof Shape.ColorFill) {
			
			Shape.ColorFill myPart = (Shape.ColorFill) paintingElement;
			Item2 color = myPart.getColor();
			descr += "ColorFill( color=" + color + ")";
		} else if (paintingElement instanceof Shape.ImageFill) {
			
			Shape.ImageFill myPart = (Shape.ImageFill) paintingElement;
			PaintSource fill = myPart.getPaintSource();
			if (fill instanceof PaintSource.JpegImage) 
			{
				PaintSource.JpegImage image = (PaintSource.JpegImage) fill;
				descr += "JPEGImage( size=" + image.getImageData().length;
			} else {
				
				// Any paint source that is not a JpegImage is treated as a LosslessImage.
				PaintSource.LosslessImage image = (PaintSource.LosslessImage) fill;
				descr += "LosslessImage(width=" + image.getWidth()
						+ ", height=" + image.getHeight() + ", size=" + image
						.getImageData().length + ", hasAlpha = "
						+ image.hasAlpha() + ", format=" + bitDepthName(image
						.getFormat()) + ")";
			}
		} else if (paintingElement instanceof Shape.GradientFill) {
			
			Shape.GradientFill myPart = (Shape.GradientFill) paintingElement;
			if (myPart.isRadial()) {
				
				descr += "RadialGradientFill(";
			} else {
				
				descr += "StraightGradientFill(";
			}
			
			Item2[] colors = myPart.getColors();
			// Ratios are read by colour index, so this array needs at least as many entries as
			// colors.
			int[] steps = myPart.getRatios();

			descr += "transform=" + myPart.getMatrix();

			descr += ",color/ratios=";
			
			for (int i = 0; i < colors.length; i++) {
				
				descr += "[" + steps[i] + "," + colors[i] + "] ";
			}
			descr += ")";
		} else if (paintingElement instanceof Shape.LineStyle) {
			
			Shape.LineStyle myPart = (Shape.LineStyle) paintingElement;
			descr += "LineStyle(width=" + myPart.getWidth() + ", color="
					+ myPart.getColor() + ")";
		}
		return descr;
	}
}
