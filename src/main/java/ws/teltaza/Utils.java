/*
 * Static helpers shared by the screens: the premium flag kept in DataStore, media kind and
 * placeholder icon from a file name, and formatting of sizes, dates and recycle bin days. They
 * also find a path inside a granted document tree and offer a sort picker that stores a code.
 * isPurchaseCheckNeeded and isAdFree both read the one premium flag, so setPremium changes isPro,
 * isPurchaseCheckNeeded and isAdFree together.
 */
package ws.teltaza;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import filetypes.FileType;
import ws.teltaza.videoDownloader.Utility;

/**
 * App-wide helpers; the premium state is kept in {@link DataStore}.
 */
public final class Utils {

    /** Days a deleted file stays in the recycle bin before it is purged. */
    public static final int RECYCLE_BIN_DAYS = 30;

    private static final String KEY_PREMIUM = "isPremium";

    /** An import copies the files instead of moving them (the setting "doCopy"). */
    public static boolean doCopy;

    private Utils() {
    }

    public static boolean isPro() {
        // False until setPremium(true) has been called.
        return DataStore.getBoolean(KEY_PREMIUM, false);
    }

    public static void setPremium(boolean premium) {
        DataStore.setBoolean(KEY_PREMIUM, premium);
    }

    /** Only a premium user has a purchase to check again (the vault home does, and revokes it when gone). */
    public static boolean isPurchaseCheckNeeded() {
        return isPro();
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

    public static FileType getMediaType(String name) {
        // Guessed from the name's extension alone: "a.jpg" gives image/jpeg and so PHOTO,
        // "notes.txt" gives text/plain and so FILE, and a name with an unknown or no extension
        // gives null and so UNKNOWN.
        String mime = URLConnection.guessContentTypeFromName(name);
        if (mime == null) return FileType.UNKNOWN;
        if (mime.startsWith("image/")) return FileType.PHOTO;
        if (mime.startsWith("video/")) return FileType.VIDEO;
        if (mime.startsWith("audio/")) return FileType.AUDIO;
        return FileType.FILE;
    }

    /** A plain placeholder in a colour per kind: photos green, videos red, audio blue, others grey. */
    public static Drawable getMediaIcon(FileType type) {
        switch (type) {
            case PHOTO: return new ColorDrawable(0xFF43A047);
            case VIDEO: return new ColorDrawable(0xFFE53935);
            case AUDIO: return new ColorDrawable(0xFF1E88E5);
            default: return new ColorDrawable(0xFF9E9E9E);
        }
    }

    public static String formatFileSize(long size) {
        // Uses the application as its context, so it needs MyApplication.onCreate to have run.
        return Formatter.formatShortFileSize(MyApplication.getInstance(), size);
    }

    public static String formatDate(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /** Whole days left before an item deleted at deletedAt is purged from the recycle bin. */
    public static int getDaysLeft(long deletedAt) {
        // Elapsed time is cut down to whole days: an item deleted 45 hours ago counts 1 day and
        // has 29 left. From 30 days on the result stays at 0 instead of going negative.
        long kept = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - deletedAt);
        return (int) Math.max(0, RECYCLE_BIN_DAYS - kept);
    }

    /** The root of the primary shared storage. */
    public static String getStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String getMimeTypeForMediaType(FileType type) {
        switch (type) {
            case PHOTO: return "image/*";
            case VIDEO: return "video/*";
            case AUDIO: return "audio/*";
            default: return "*/*";
        }
    }

    /**
     * The document for a file path inside the granted folder tree treeUri, made (folders, then the
     * file) when create is set; null when the path is outside the tree or missing.
     */
    public static DocumentFile findDocumentFile(String path, Uri treeUri, boolean create) {
        String root = Utility.INSTANCE.getPathFromTreeUri(treeUri);
        // The path must lie strictly below the tree's root: "root/a/b.jpg" passes, while "root"
        // itself or "rootX/b.jpg" return null.
        if (path == null || root == null || !path.startsWith(root + "/")) return null;
        DocumentFile file = DocumentFile.fromTreeUri(MyApplication.getInstance(), treeUri);
        // The rest of the path, split into names; "root/DCIM/x.jpg" gives DCIM and x.jpg, looked
        // up one level at a time.
        String[] names = path.substring(root.length() + 1).split("/");
        // The walk stops as soon as a level is null, which then becomes the result.
        for (int i = 0; file != null && i < names.length; i++) {
            DocumentFile next = file.findFile(names[i]);
            if (next == null && create) {
                next = i < names.length - 1 ? file.createDirectory(names[i]) : file.createFile("*/*", names[i]);
            }
            file = next;
        }
        return file;
    }

    /** A list's Sort item: the chosen one of names stores its code (SqlHelper's orders) under key. */
    public static void chooseSort(Activity activity, String key, int names, int... codes) {
        // which is the index of the tapped name, so codes needs one entry per name, in the same
        // order.
        new AlertDialog.Builder(activity).setTitle(R.string.menu_sort)
                .setItems(names, (dialog, which) -> DataStore.setInt(key, codes[which])).show();
    }
}
