package ws.teltaza;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * App-wide helpers; the premium state is kept in {@link DataStore}.
 */
public final class Utils {

    private static final String KEY_PREMIUM = "isPremium";

    private Utils() {
    }

    public static boolean isPro() {
        return DataStore.getBoolean(KEY_PREMIUM, false);
    }

    public static void setPremium(boolean premium) {
        DataStore.setBoolean(KEY_PREMIUM, premium);
    }

    /** Premium removes the ads. */
    public static boolean isAdFree() {
        return isPro();
    }

    public static void openWebUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // no browser: the tap does nothing
        }
    }
}
