/*
 * Converts dp and sp sizes into whole screen pixels using the display metrics of the given
 * resources, and reports whether the layout runs right to left.
 */
package utils;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

/** Sizes in screen pixels and the layout direction, for the fast-scroll popup. */
public final class DisplayUtil {
    private DisplayUtil() {
    }

    public static int dpToPx(Resources res, float dp) {
        // Rounds to the nearest pixel: 4 dp at density 2.625 is 10.5, which rounds to 11.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }

    public static int spToPx(Resources res, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics()));
    }

    public static boolean isRtl(Resources res) {
        return res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
