/*
 * Static helper building a platform ColorSpace.Rgb whose transfer behaviour comes from two
 * DoubleUnaryOperator functions, the OETF and EOTF, with min and max bounding the component range;
 * every argument passes through unchanged.
 */
package androidx.compose.ui.graphics;

import android.graphics.ColorSpace;

import java.util.function.DoubleUnaryOperator;

public abstract class g0 {
   public static ColorSpace.Rgb a(final String name, final float[] primaries,
                                  final float[] whitePoint,
                                  final DoubleUnaryOperator oetf,
                                  final DoubleUnaryOperator eotf,
                                  final float min, final float max) {

      return new ColorSpace.Rgb(name, primaries, whitePoint, oetf, eotf, min, max);
   }
}
