/*
 * Both typefaces come from the system sans-serif family, with bold applied through Typeface.create
 * for headings, and no font files are loaded.
 */
package ellanex.surfer.util;

import android.content.Context;
import android.graphics.Typeface;

/** The typefaces of the dialogs: bold headings and buttons, plain body text. */
public final class FontUtil {
    private FontUtil() {
    }

    public static Typeface headingTypeface(Context context) {
        return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    public static Typeface bodyTypeface(Context context) {
        return Typeface.SANS_SERIF;
    }
}
