/*
 * Static helpers for file and media lookups, lifecycle hooks and SDK checks. findMediaUri maps a
 * file path to a MediaStore content URI. It uses getMimeType to pick which collection to search,
 * and getMimeType relies on checkNotNull to turn a missing type into an exception that it maps to
 * a wildcard. getDownloadDirectory builds a folder under public Downloads named by the shared
 * folderName field. withMutableFlag builds on isSdkAtLeast.
 */
package com.solvefen;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.lifecycle.c_2;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import fileutil.FileNames;

import java.io.File;
import java.util.Objects;

public class NewUtil {

    /**
     * Mutable and shared: getDownloadDirectory reads it on each call, so a change affects later
     * calls.
     */
    public static String folderName = "Vault";

    public static <T> T checkNotNull(T t) {
        return Objects.requireNonNull(t);
    }


    /**
     * Returns the path of the app folder inside the public Downloads directory,
     * creating the folder if it does not exist yet.
     */
    public static String getDownloadDirectory() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir = new File(dir, folderName);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir.getPath();
    }

    public static void bindToLifecycle(LifecycleOwner lifecycleOwner, LifecycleCallback action) {
        // Of the observer's methods, only f runs the caller's action; the others pass this
        // observer and the owner on to c_2.
        lifecycleOwner.getLifecycle().a(new DefaultLifecycleObserver() {
            @Override
            public void a(LifecycleOwner source) {
                c_2.d(this, source);
            }

            @Override
            public void b(LifecycleOwner source) {
                c_2.a(this, source);
            }

            @Override
            public void d(LifecycleOwner source) {
                c_2.c(this, source);
            }

            @Override
            public void e(LifecycleOwner source) {
                c_2.f(this, source);
            }

            @Override
            public void f(LifecycleOwner owner) {
                action.invoke();
            }

            @Override
            public void g(LifecycleOwner source) {
                c_2.e(this, source);
            }
        });
    }

    public static Uri findMediaUri(Context context, String file){
        try {
            Uri mediaUri;
            ContentResolver resolver = context.getContentResolver();
            String mimeType = getMimeType(resolver, file);
            String []projection = new String[]{MediaStore.Images.ImageColumns._ID};
            String []selectionArgs = new String[]{file};
            // The Images DATA and _ID column names are used for every collection, including Video,
            // Audio and Files.
            String selection = MediaStore.Images.ImageColumns.DATA + "=? ";
            // external
            if(mimeType.contains("image"))
                mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            else if(mimeType.contains("video"))
                mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            else if(mimeType.contains("audio"))
                mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            else
                mediaUri= MediaStore.Files.getContentUri("external");

            Cursor cursor = resolver.query(mediaUri, projection, selection, selectionArgs, null );
            if( cursor != null ) {
                try {
                    if( cursor.moveToFirst() ) {
                        int idColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID );
                        int id = cursor.getInt(idColumn);
                        if (id != -1) {
                            return Uri.withAppendedPath(mediaUri, String.valueOf(id));
                        }
                    }
                } finally {
                    // Closed in finally, so the cursor is released even when the return above
                    // exits early.
                    cursor.close();
                }
            }
            // internal
            if(mimeType.contains("image"))
                mediaUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            else if(mimeType.contains("video"))
                mediaUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
            else if(mimeType.contains("audio"))
                mediaUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            else
                mediaUri = MediaStore.Files.getContentUri("internal");

            cursor = context.getContentResolver().query( mediaUri, projection, selection, selectionArgs, null );

            if( cursor != null ) {
                try {
                    if( cursor.moveToFirst() ) {
                        int idColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                        int id = cursor.getInt(idColumn);
                        if (id != -1) {
                            return Uri.withAppendedPath(mediaUri, String.valueOf(id));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }catch (Exception e){

        }
        return null;
    }

    public static String getMimeType(ContentResolver contentResolver, String url) {
        String mimeType;
        try {
            Uri uri = Uri.parse(url);
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                // A content URI asks the resolver for its type; any other string is typed from its
                // lowercased extension via MimeTypeMap.
                mimeType = checkNotNull(contentResolver.getType(uri));
            } else {
                String fileExtension = FileNames.getExtension(url);
                mimeType = checkNotNull(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase()));
            }
        } catch (Exception e) {
            // A null lookup (through checkNotNull) or a parse failure ends here, so callers never
            // receive null.
            mimeType = "*/*";
        }
        return mimeType;
    }

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    // Android 12+ requires PendingIntent flags to state mutability explicitly
    public static int withMutableFlag(int flags) {
        // Below API 31 the flags come back unchanged; from 31 on, FLAG_MUTABLE is ORed in, keeping
        // any bits the caller passed.
        return isSdkAtLeast(Build.VERSION_CODES.S) ? flags|PendingIntent.FLAG_MUTABLE : flags;
    }

    public static boolean isLifecycleAlive(LifecycleOwner lifecycleOwner) {
        Lifecycle.State state = lifecycleOwner.getLifecycle().b();// if the owner has already been destroyed
        // Any state other than DESTROYED counts as alive, including INITIALIZED before the owner
        // is created.
        return state != Lifecycle.State.DESTROYED;
    }
}
