/*
 * Keeps static state and helpers shared by the older screens. The SD-card helpers work together.
 * isValidTreeUri accepts a granted tree only when it is a volume root, and records that volume's
 * /storage path in extSdCardPath. isPathInTree and grantTreeUri then use that path to tell whether
 * a file lies on the card, and to walk or build the matching folder chain inside the tree.
 */
package ws.teltaza;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class AppLauncher {

    /** The vault folder the old screens work in; MoveFileAct sets it to the vault's root. */
    public static String vaultPath;

    /** The typeface of the older screens' labels; none set means the system's. */
    public static Typeface typeface;

    /** The SD card's root, "/storage/XXXX-XXXX", known once a tree of it was granted. */
    public static String extSdCardPath;

    /** Whether the device has an SD card that the vault may write to. */
    public static boolean hasSdCardAccess;

    /** The files chosen in the old video grid, handed to the screen that started the album list. */
    public static ArrayList<String> selectedPaths;

    private AppLauncher() {
    }

    /** Ads show unless premium removed them (the default prefs, which {@link Utils} reads). */
    public static boolean shouldShowAds(SharedPreferences prefs) {
        return !Utils.isAdFree();
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds dp times density: 10 dp at density 2.75 is 27.5, which rounds to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** An image from the app's assets, scaled to the given size; null when it cannot be read. */
    public static Bitmap loadScaledAsset(Context context, String assetPath, int width, int height) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // When decodeStream cannot decode the stream it returns null, which is passed on
            // instead of being scaled.
            return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isFileAvailable(Context context, String path) {
        // Only an existing regular file counts; a folder or a null path gives false.
        return path != null && new File(path).isFile();
    }

    /** A granted tree is valid only as the root of a removable volume; it sets extSdCardPath. */
    public static boolean isValidTreeUri(Uri treeUri) {
        // A null tree gives an empty id, which fails the check below. A tree id such as
        // "ABCD-1234:" is accepted and gives /storage/ABCD-1234. "primary:" (internal storage) and
        // "ABCD-1234:Music" (a subfolder) are rejected.
        String id = treeUri == null ? "" : DocumentsContract.getTreeDocumentId(treeUri);
        if (!id.endsWith(":") || id.startsWith("primary")) return false;
        extSdCardPath = "/storage/" + id.substring(0, id.length() - 1);
        return true;
    }

    /** The file at path lies on the volume whose root tree was granted. */
    public static boolean isPathInTree(String path, Uri treeUri) {
        // This also refreshes extSdCardPath from treeUri. The trailing slash keeps
        // /storage/ABCD-12345 from matching the volume /storage/ABCD-1234.
        return isValidTreeUri(treeUri) && path.startsWith(extSdCardPath + "/");
    }

    /** The folder under the SD card's root, made inside the granted tree where missing. */
    public static DocumentFile grantTreeUri(Context context, File folder, Uri treeUri) {
        // Only a missing root is filled in from treeUri; a root recorded earlier is kept as it is.
        if (extSdCardPath == null) isValidTreeUri(treeUri);
        DocumentFile dir = DocumentFile.fromTreeUri(context, treeUri);
        // Takes the part of the folder's path below the root, so /storage/ABCD-1234/Vault/Pics
        // yields "/Vault/Pics". Splitting it gives an empty first name, which the loop skips.
        String relative = folder.getAbsolutePath().substring(extSdCardPath.length());
        for (String name : relative.split("/")) {
            if (name.isEmpty()) continue;
            DocumentFile child = dir.findFile(name);
            // Reusing an existing child keeps repeated calls from creating duplicate folders.
            dir = child != null ? child : dir.createDirectory(name);
        }
        return dir;
    }

    /** A short message over the given screen. */
    public static void showMessage(Activity activity, String message) {
        android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_SHORT).show();
    }
}
