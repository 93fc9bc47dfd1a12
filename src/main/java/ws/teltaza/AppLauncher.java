package ws.teltaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class AppLauncher {

    /** The vault folder the old screens work in; MoveFileAct sets it to the vault's root. */
    public static String vaultPath;

    private AppLauncher() {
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
