/*
 * Static helper that builds a platform ColorSpace.Rgb from a name, primaries, white point and
 * parametric transfer parameters, forwarding each unchanged.
 */
package androidx.compose.ui.graphics;

import android.graphics.ColorSpace;

public abstract class c0 {

   public static ColorSpace.Rgb a(final String name, final float[] primaries,
                                  final float[] whitePoint,
                                  final ColorSpace.Rgb.TransferParameters transfer) {
      return new ColorSpace.Rgb(name, primaries, whitePoint, transfer);
   }

}
