/*
 * Foreground service that downloads a list of DetectedPicture URLs one at a time into the app's
 * private lockerVault/Downloads directory. onStartCommand reads the list from the "DownloadInfo"
 * extra, posts a progress notification and creates the first PictureDownloader. Each downloader
 * copies its file on a background thread, then posts onFileDone to the main thread, which updates
 * progress and either creates the next downloader or finishes. currentIndex, completedCount and
 * pictures carry the shared state between steps. Cancellation is signalled by the current
 * downloader's cancelled flag or by ListDetectedPicsAct.downloadEnabled. UI work runs through
 * ListDetectedPicsAct.instance, which has to be non-null while downloads run.
 */
package ellanex.surfer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.solvefen.PendingIntentFlags;

import model.DetectedPicture;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import ellanex.surfer.Acts.ListDetectedPicsAct;

import ws.teltaza.MainAct;
import ws.teltaza.R;
import ws.teltaza.DeviceUtil;
import ws.teltaza.AppLauncher;

public class DownloadPicturesServ extends Service {


    public static DownloadPicturesServ instance;
    public NotificationManager notificationManager;
    /**
     * Incremented for every file saved; a picture that failed to load is not counted.
     */
    public int completedCount;

    Notification runningNotification;
    /**
     * Kept apart from the foreground notification id 1007, so progress updates don't replace it.
     */
    int progressNotificationId = 177;
    NotificationCompat.Builder progressBuilder;
    Notification progressNotification;
    Intent userActionIntent;
    PendingIntent userActionPending;
    /**
     * Index into pictures of the picture currently being downloaded.
     */
    int currentIndex = 0;

    ArrayList<DetectedPicture> pictures = new ArrayList<>();
    public PictureDownloader currentDownloader;

    /**
     * Runs on the UI thread through the activity. onFileDone passes the index of the next file,
     * not the one just finished.
     */
    private void postProgressUpdate(int fileIndex) {
        ListDetectedPicsAct.instance.runOnUiThread(() -> updateProgressNotification(fileIndex));
    }

    /**
     * -1 means nothing to start. The PictureDownloader constructor starts the download at once, so
     * assigning currentDownloader is all that is needed.
     */
    private void startDownloader(int fileIndex) {
        if (fileIndex != -1) {
            DetectedPicture detectedPicture = pictures.get(fileIndex);
            currentDownloader = new PictureDownloader(detectedPicture.url,
                    fileIndex,
                    detectedPicture.name);
        }
    }

    /**
     * Example with 5 pictures: after the first file, onFileDone passes 1, so the bar shows 1 of 5,
     * the text reads "(2/5)" and the activity gets updateProgress(2, 5).
     */
    private void updateProgressNotification(int fileIndex) {
        progressBuilder.setProgress(pictures.size(), fileIndex, false)
                .setContentText(getString(R.string.downloading_photos) + "(" + (fileIndex + 1) + "/" + pictures.size() + ")")
                .setOngoing(true).setAutoCancel(false);

        progressNotification = progressBuilder.build();
        notificationManager.notify(progressNotificationId, progressNotification);
        ListDetectedPicsAct.instance.updateProgress(fileIndex + 1, pictures.size());
    }

    /**
     * Final step of a normal run, posted from stopAndDismiss. It shows the saved message and makes
     * sure the Downloads directory exists, telling MainAct when it creates it.
     */
    private void announceSaved() {
        // The saved message appears only if at least one file was saved.
        if (completedCount >= 1)
            AppLauncher.showMessage(ListDetectedPicsAct.instance, getString(R.string.photo_saved_to_vault));
        String downloadMainPath = getFilesDir().getAbsolutePath() + "/lockerVault/Downloads/";
        if (!new File(downloadMainPath).exists()) {
            new File(downloadMainPath).mkdirs();
            MainAct mainAct = MainAct.instance;
            if (mainAct != null) mainAct.onFolderCreated(downloadMainPath);
        }
    }

    /**
     * The cancel action broadcasts "ws.teltaza.USER_ACTION" to PhotoCancelRec. FLAG_ONE_SHOT lets
     * the PendingIntent be used once. The initial text counts the first file as "(1/N)".
     */
    private void showStartNotification() {
        userActionIntent = new Intent("ws.teltaza.USER_ACTION", null, this, PhotoCancelRec.class);
        userActionPending = PendingIntent.getBroadcast(getApplicationContext(), 365215, userActionIntent, PendingIntentFlags.immutableFlags(PendingIntent.FLAG_ONE_SHOT));
        progressBuilder = new NotificationCompat.Builder(DownloadPicturesServ.this
                , "7174");
        progressBuilder.setTicker(getString(R.string.saving))
                .setSmallIcon(R.drawable.image_download)
                .setContentTitle(getString(R.string.browser))
                .setProgress(pictures.size(), 0, false)
                .setContentText(getString(R.string.downloading_photos) + "(" + (0 + 1) + "/" + pictures.size() + ")")
                .setOngoing(true)
                .addAction(R.drawable.ic_close_black_24dp, getString(R.string.cancel), userActionPending)
                .setAutoCancel(false);
        progressNotification = progressBuilder.build();
        notificationManager.notify(progressNotificationId, progressNotification);
    }

    private void postStartNotification() {
        ListDetectedPicsAct.instance.runOnUiThread(() -> showStartNotification());
    }

    /**
     * Started only, never bound.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();

    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Goes to the foreground first with notification 1007, then publishes instance, then reads the
     * list. START_STICKY asks the system to restart the service after it is killed, and a restart
     * delivers a null intent.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        DeviceUtil.createNotificationChannel(getApplicationContext(), notificationManager);
        startForeground(1007, runningNotification = new NotificationCompat.Builder(DownloadPicturesServ.this, "7174")
                .setTicker(getString(R.string.download_task_running))
                .setContentTitle(getString(R.string.vault))
                .setContentText(getString(R.string.download_task_running))
                .setSmallIcon(R.drawable.notification_circle)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MIN)
                .build());
        instance = this;
        try {
            // A null intent on a sticky restart, or a missing extra, throws NullPointerException.
            // It is caught below: no download starts and the service stops.
            pictures = intent.getParcelableArrayListExtra("DownloadInfo");

            // An empty list starts no downloader.
            if (pictures.size() != 0) {
                // Show the download progress notification
                postStartNotification();
                // Start downloading the first picture
                startDownloader(currentIndex);
            }

        } catch (NullPointerException ignored) {
            stopSelf();
        }

        return Service.START_STICKY;
    }


    /**
     * Posts saveOnStop to the UI thread, then marks the current downloader cancelled so its
     * pending onFileDone returns without starting the next picture. After that it stops the
     * service, clears all notifications, dismisses the dialog and refreshes the list.
     */
    public void cancelDownloads() {
        ListDetectedPicsAct.instance.runOnUiThread(() -> saveOnStop());
        this.currentDownloader.cancelled = true;
// Remove the Service's notification from the status bar.
        stopSelf();
        notificationManager.cancelAll();


        try {
            if (ListDetectedPicsAct.instance != null) {
                ListDetectedPicsAct.instance.progressDialog.dismiss();
                ListDetectedPicsAct.instance.detectedList.refresh();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same steps as announceSaved, used on the cancel path.
     */
    private void saveOnStop() {
        if (completedCount >= 1)
            AppLauncher.showMessage(ListDetectedPicsAct.instance, getString(R.string.photo_saved_to_vault));
        String downloadMainPath = getFilesDir().getAbsolutePath() + "/lockerVault/Downloads/";
        if (!new File(downloadMainPath).exists()) {
            new File(downloadMainPath).mkdirs();
            MainAct mainAct = MainAct.instance;
            if (mainAct != null) mainAct.onFolderCreated(downloadMainPath);
        }
    }

    /**
     * Normal completion path, reached from onFileDone after the last index.
     */
    private void stopAndDismiss() {
        ListDetectedPicsAct.instance.runOnUiThread(() -> announceSaved());
        stopSelf();
        notificationManager.cancelAll();
        try {
            if (ListDetectedPicsAct.instance != null) {
                ListDetectedPicsAct.instance.progressDialog.dismiss();
                ListDetectedPicsAct.instance.detectedList.refresh();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * One instance per picture. Its constructor starts the background copy, and onFileDone hands
     * over to the next instance.
     */
    public class PictureDownloader {
        public boolean cancelled;
        /**
         * Also becomes true after a cancel break, because the loop exits normally. onFileDone
         * checks the same cancel flags before counting, so such a file is not counted.
         */
        boolean saved;
        /**
         * Byte count of the latest read, or -1 at end of stream.
         */
        int lastRead;
        String url;
        int fileIndex;
        String name;

        PictureDownloader(String url, int fileIndex, String name) {
            this.url = url;
            this.fileIndex = fileIndex;
            this.name = name;
            // Each downloader runs on its own new single-thread executor, shut down once its one
            // task is in. The next downloader is created from onFileDone on the main thread.
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.execute(() -> downloadFile(name));
            executor.shutdown();
        }

        private static void ensureDirectory(String dir) {
            if (!new File(dir).exists()) {
                new File(dir).mkdirs();
                MainAct mainAct = MainAct.instance;
                if (mainAct != null) mainAct.onFolderCreated(dir);
            }
        }

        /**
         * Canonical paths resolve ".." and symlinks, and the trailing separator keeps a sibling
         * such as "Downloads2" from matching. Example: a name of "../x.jpg" resolves to
         * .../lockerVault/x.jpg, which fails the prefix check and triggers the fallback name.
         */
        private boolean isInsideDirectory(File dir, File file) throws IOException {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        }

        /**
         * Runs on the main thread. Example with 3 pictures: at currentIndex 0 and 1 it starts the
         * next download, and at 2, which equals size - 1, it stops the service.
         */
        private void onFileDone() {
            try {
                if (cancelled || !ListDetectedPicsAct.downloadEnabled) return;
                postProgressUpdate(fileIndex + 1);
                if (saved) completedCount++;

                // The last index stops the service; any other index starts the next one.
                if (currentIndex == pictures.size() - 1) {
                    stopAndDismiss();
                } else {
                    startDownloader(++currentIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Downloads the file at url into the Downloads directory, saving it
         * under the given name or the name taken from the url.
         */
        private void downloadFile(String name) {
            InputStream input = null;
            OutputStream output = null;
            try {
                String downloadMainPath = DownloadPicturesServ.this.getFilesDir().getAbsolutePath() + "/lockerVault/Downloads/";

                if (ListDetectedPicsAct.instance != null)
                    ListDetectedPicsAct.instance.runOnUiThread(() -> ensureDirectory(downloadMainPath));


                String fileName = name == null ?
                        new File(url).getName() : name;

                // Construct the path to the download directory + fileName.

                String fileDownloaded = downloadMainPath + fileName;

                File file = new File(fileDownloaded);
                // An existing file or a name that escapes the directory falls back to
                // image_<current millis>.jpg, so no file is overwritten or written outside
                // Downloads.
                if (file.exists() || !isInsideDirectory(new File(downloadMainPath), file))
                    file = new File(downloadMainPath + "image_" + System.currentTimeMillis() + ".jpg");

                // Make a direct connection to download the file.
                URL downloadURL = new URL(url);
                downloadURL.openConnection().connect();
                // openStream supplies the bytes, read through an 8192-byte buffer.
                input = new BufferedInputStream(downloadURL.openStream(), 8192);
                output = new FileOutputStream(file);

                byte[] data = new byte[1024];

                // Copies in 1 KB chunks and checks both cancel signals between chunks, so a cancel
                // takes effect within one chunk.
                while ((lastRead = input.read(data)) != -1) {
                    // Runs on the executor thread. It deletes the partial file, then stops the
                    // service and clears its notifications through cancelDownloads.
                    if (cancelled) {
                        try {
                            if (file.exists()) {
                                file.delete();
                            }
                        } catch (Exception ignored) {

                        }
                        stopSelf();
                        notificationManager.cancelAll();
                        cancelDownloads();
                        break;
                    }
                    // The activity turned downloads off. The partial file is deleted and the same
                    // cancel sequence runs.
                    if (!ListDetectedPicsAct.downloadEnabled) {
                        try {
                            if (file.exists()) {
                                file.delete();
                            }
                        } catch (Exception ignored) {

                        }
                        cancelDownloads();
                        break;
                    }
                    output.write(data, 0, lastRead);
                }
                // Flush the data and close the streams.
                output.flush();
                output.close();
                input.close();
                saved = true;
            } catch (Exception ignored) {
                // A failed read skips the closing above.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException closeError) {
                }
            }

            // Reached on success, cancel and failure alike, so a picture that failed to load still
            // advances the queue.
            new Handler(Looper.getMainLooper()).post(this::onFileDone);
        }
    }
}
