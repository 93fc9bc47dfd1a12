package ws.teltaza;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;

public final class AppLauncher {

    /** The vault folder the old screens work in; MoveFileAct sets it to the vault's root. */
    public static String vaultPath;

    /** The typeface of the older screens' labels; none set means the system's. */
    public static Typeface typeface;

    private AppLauncher() {
    }

    /** Ads show unless premium removed them (the default prefs, which {@link Utils} reads). */
    public static boolean shouldShowAds(SharedPreferences prefs) {
        return !Utils.isAdFree();
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** An image from the app's assets, scaled to the given size; null when it cannot be read. */
    public static Bitmap loadScaledAsset(Context context, String assetPath, int width, int height) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (IOException e) {
            return null;
        }
    }
}
