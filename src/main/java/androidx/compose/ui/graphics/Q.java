/*
 * Wraps the platform constructor of ColorSpace.Rgb.TransferParameters in a static helper, passing
 * the seven coefficients a through g straight through in the order the platform's parametric
 * transfer function takes them.
 */
package androidx.compose.ui.graphics;

import android.graphics.ColorSpace;

public abstract class Q {

   public static ColorSpace.Rgb.TransferParameters a(final double a,
                                                     final double b,
                                                     final double c,
                                                     final double d,
                                                     final double e,
                                                     final double f,
                                                     final double g) {
      return new ColorSpace.Rgb.TransferParameters(a, b, c, d, e, f, g);
   }

}
