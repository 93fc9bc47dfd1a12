/*
 * Runs file downloads in a foreground service, with one worker thread per request. onStartCommand
 * reads a DownloadInfo from the start intent and starts a DownloadThread named after its id. That
 * thread fetches the URL over HTTP into the target folder, resuming an existing file with a Range
 * header. Each state change is written to the DownloadInfo, shown in a notification keyed by the
 * download id, sent as a local broadcast and saved through DownloadDatabase. A STOP_ACTION
 * broadcast carrying an id interrupts the matching thread and removes its record, and a timer
 * stops the service once the database lists no downloads.
 */
package ellanex.surfer.service;

import database.DownloadDatabase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.solvefen.PendingIntentFlags;

import model.DownloadInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ws.teltaza.DeviceUtil;
import ws.teltaza.R;

public class DownloadServ extends Service {

    /**
     * Assigned on each onStartCommand and read by failDownload when it recreates the notification
     * channel.
     */
    private NotificationManager notificationManager;
    /**
     * Shared service notification, rebuilt on each start and posted again by each DownloadThread
     * once its response arrives.
     */
    Notification notification;

    /**
     * A worker is matched by a name equal to the id and renamed with a CANCEL suffix before the
     * interrupt, so its IOException handler can tell a cancel from a pause. The record and
     * notification are removed here at once, and a global NOTIFY_ACTION broadcast carries the id.
     * When no thread matches, only this cleanup runs.
     */
    public void cancelDownload(Context context, int idOfService) {
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        for (Thread th : threads.keySet()) {
            if (th.getName().equals(String.valueOf(idOfService))) {
                th.setName(th.getName() + "CANCEL");
                th.interrupt();
            }
        }
        DownloadDatabase.getInstance(this.getApplicationContext()).deleteDownload(idOfService);

        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(idOfService);
        Intent intent = new Intent("NOTIFY_ACTION");
        intent.putExtra("Download_Id", idOfService);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven by start intents and broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering a receiver that was never registered throws, and that is swallowed
            // here.
            if (stopReceiver != null)
                unregisterReceiver(stopReceiver);
        } catch (Exception ignored) {

        }

        super.onDestroy();
    }

    /**
     * Every STOP_ACTION first drops the foreground state and its notification. Only an intent
     * carrying Download_Id, as the per-download button sends, also cancels that download; the
     * service notification's button sends none, so -20 is read and nothing more happens.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("STOP_ACTION")) {
                stopForeground(true);
                try {
                    int idOfService = intent.getIntExtra("Download_Id", -20);
                    if (idOfService != -20) {
                        cancelDownload(context, idOfService);
                    }
                } catch (Exception ignored) {

                }
            }
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent stopIntent = new Intent("STOP_ACTION");
        PendingIntent piStopSelf = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntentFlags.immutableFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        DeviceUtil.createNotificationChannel(getApplicationContext(), notificationManager);

        notification = new NotificationCompat.Builder(getApplicationContext(), "7174")
                .setTicker(getString(R.string.download_task_running))
                .setContentTitle(getString(R.string.browser))
                .setPriority(Notification.PRIORITY_MIN)
                .setContentText(getString(R.string.download_task_running))
                .setSmallIcon(R.drawable.browser_globe)
                .setOngoing(true)
                .addAction(new NotificationCompat.Action(R.drawable.cancel, getString(R.string.cancel), piStopSelf))
                .build();

        // Id 1001 keeps a single service notification however many downloads are started.
        startForeground(1001, notification);

        // Each start schedules its own timer, first after 2 s and then every 2 s, that stops the
        // service once getDownloads(true) is empty; a database error just waits for the next tick.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (DownloadDatabase.getInstance(
                            DownloadServ.this.getApplicationContext()).getDownloads(true).size() == 0) {
                        timer.cancel();
                        stopSelf();
                    }
                } catch (Exception ignored) {

                }
            }
        }, 2000, 2000);
        // A missing DownloadInfo extra throws NullPointerException here, which is swallowed so
        // that no thread starts.
        try {
            DownloadInfo downloadInfo = (DownloadInfo)
                    intent.getSerializableExtra("DownloadInfo");
            Thread downloadThread;
            downloadThread = new DownloadThread(
                    getApplicationContext(), downloadInfo);
            // The download id as text, which cancelDownload compares exactly to find this thread.
            downloadThread.setName(String.valueOf(downloadInfo.getId()));

            downloadThread.start();

        } catch (NullPointerException ignored) {
        }

        // Not exported, so only broadcasts from this app reach stopReceiver.
        IntentFilter filter = new IntentFilter("STOP_ACTION");
        ContextCompat.registerReceiver(this, stopReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // START_STICKY lets the system restart the service with a null intent, which the
        // NullPointerException catch above absorbs.
        return START_STICKY;
    }


    /**
     * Performs one download. Each state method updates the DownloadInfo and notification builder,
     * then notifies, broadcasts and saves in that order. Status codes: 7 from startDownload, 2
     * from updateProgress, 3 from showError, 6 from failDownload, 4 from finishDownload.
     */
    class DownloadThread extends Thread {
        private final DecimalFormat decimalFormat;
        private final DownloadInfo downloadInfo;
        Context context;
        private final LocalBroadcastManager localBroadcaster;
        public NotificationManager notificationManager;
        /**
         * Created by startDownload and replaced by failDownload; finishDownload, showError and
         * updateProgress expect it to exist, so startDownload must run first.
         */
        NotificationCompat.Builder builder;

        DownloadThread(Context context, DownloadInfo downloadInfo) {
            this.decimalFormat = new DecimalFormat("0.00");
            this.downloadInfo = downloadInfo;
            this.context = context;
            this.localBroadcaster = LocalBroadcastManager.getInstance(context);
            this.notificationManager = (
                    NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        }

        /**
         * Hides the progress bar, drops the cancel action and switches to the tick icon before
         * posting, broadcasting and saving.
         */
        private void finishDownload() {

            downloadInfo.setSpeed("");
            downloadInfo.setSizes("");
            downloadInfo.setStatus(4);
            downloadInfo.setProgress(100);
            builder.setContentText(DownloadServ.this.getString(R.string.download_complete));
            builder.setProgress(0, 0, false);
            builder.clearActions();
            builder.setSmallIcon(R.drawable.downloads_tick);
            builder.setTicker(downloadInfo.getFileName() + " " +
                    DownloadServ.this.getString(R.string.download_complete));
            builder.setContentInfo("");
            notifyProgress();
            broadcastInfo(downloadInfo);
            saveInfo(downloadInfo);
        }


        /**
         * The cancel action is added after the first notify, so it shows from the next update on.
         * Its PendingIntent uses the download id as request code, giving each download its own
         * one-shot intent that carries the id to stopReceiver.
         */
        private void startDownload() {
            downloadInfo.setStatus(7);
            builder = new NotificationCompat.Builder(this.context, "7174");
            builder.setContentTitle(downloadInfo.getFileName())
                    .setSmallIcon(R.drawable.image_download).setProgress(100, 0, true)
                    .setContentText(DownloadServ.this.getString(R.string.connecting)).setContentInfo("0.00/0 MB")
                    .setTicker(DownloadServ.this.getString(R.string.start_download)+downloadInfo.getFileName());
            notifyProgress();
            broadcastInfo(downloadInfo);
            saveInfo(downloadInfo);
            Intent cancel_intent = new Intent();
            cancel_intent.putExtra("Download_Id", downloadInfo.getId());
            cancel_intent.setAction("STOP_ACTION");

            PendingIntent pending_intent =
                    PendingIntent.getBroadcast(DownloadServ.this.getApplicationContext(),
                            downloadInfo.getId(),
                            cancel_intent, PendingIntentFlags.immutableFlags(PendingIntent.FLAG_ONE_SHOT));
            builder.addAction(R.drawable.ic_close_black_24dp, DownloadServ.this.getString(R.string.cancel), pending_intent);
        }

        /**
         * The row is saved with status 6 and then deleted, so listeners still receive the failure
         * while the database no longer lists the download. A fresh builder drops any progress bar
         * and cancel action.
         */
        private void failDownload() {
            downloadInfo.setStatus(6);
            DeviceUtil.createNotificationChannel(
                    DownloadServ.this.getApplicationContext(), DownloadServ.this.notificationManager);
            builder = new NotificationCompat.Builder(this.context, "7174");
            builder.setContentTitle(downloadInfo.getFileName())
                    .setSmallIcon(R.drawable.image_download).setProgress(0, 0, false)
                    .setContentText(DownloadInfo.STATUS_FAILED)
                    .setTicker(DownloadServ.this.getString(R.string.fail_download)+" "+downloadInfo.getFileName());
            notifyProgress();
            broadcastInfo(downloadInfo);
            saveInfo(downloadInfo);

            DownloadDatabase.getInstance(
                    DownloadServ.this.getApplicationContext()).deleteDownload(downloadInfo.getId());
        }

        /**
         * Records a paused state at the last computed progress and sizes; the speed from the last
         * update is kept.
         */
        private void showError(int progress, String sizes) {
            downloadInfo.setStatus(3);
            downloadInfo.setProgress(progress);

            downloadInfo.setSizes(sizes);
            builder.setProgress(100, progress, false);
            builder.setContentText(DownloadInfo.STATUS_PAUSED + "    " + progress + "%");

            builder.setContentInfo(sizes);
            notifyProgress();
            broadcastInfo(downloadInfo);
            saveInfo(downloadInfo);
        }

        private void updateProgress(int progress, String sizes, String speed) {
            downloadInfo.setSizes(sizes);
            downloadInfo.setSpeed(speed);
            downloadInfo.setProgress(progress);
            downloadInfo.setStatus(2);
            builder.setProgress(100, progress, false);
            builder.setContentText(DownloadInfo.STATUS_DOWNLOADING + "    " + progress + "%    " + speed);
            builder.setContentInfo(sizes);
            builder.setTicker("");
            notifyProgress();
            broadcastInfo(downloadInfo);
            saveInfo(downloadInfo);

        }

        private void saveInfo(DownloadInfo downloadInfo) {
            DownloadDatabase.getInstance(
                    DownloadServ.this.getApplicationContext()).saveDownload(downloadInfo);
        }

        /**
         * Bytes to mebibytes with two decimals: 5,242,880 of 10,485,760 bytes gives
         * "5.00M/10.00M".
         */
        private String formatSizes(long downloadByteSize, long totalByteSize) {
            return decimalFormat.format((float) downloadByteSize / (1024 * 1024)) + "M/" +
                    decimalFormat.format((float) totalByteSize / (1024 * 1024)) + "M";
        }

        /**
         * The download id is the notification id, so each download has its own entry and later
         * calls replace it.
         */
        private void notifyProgress() {
            notificationManager.notify(downloadInfo.getId(), builder.build());
        }

        /**
         * Sent in-process only, always under the STATUS_DOWNLOADING action; receivers read the
         * actual status from the DownloadInfo extra.
         */
        public void broadcastInfo(DownloadInfo downloadInfo) {
            Intent intent = new Intent();
            intent.setAction(DownloadInfo.STATUS_DOWNLOADING);
            intent.putExtra("object of info", downloadInfo);
            localBroadcaster.sendBroadcast(intent);
        }

        @Override
        public void run() {
            startDownload();
            downloadInfo.setStatus(7);
            broadcastInfo(downloadInfo);
            HttpURLConnection urlConnection = null;
            BufferedInputStream readBufferedStream = null;
            FileOutputStream outputFileStream = null;
            URL url;
            String sizes = "";
            long progress = 0;
            File file = null;
            long dividedTime = 0;
            long lastDownloadFileSize = 0;
            boolean firstInterval = true;

            try {
                url = new URL(downloadInfo.getUrl());
                urlConnection = (HttpURLConnection) url.openConnection();
                // Only the connection wait is bounded, to 3 seconds.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setRequestMethod("GET");

                file = new File(
                        downloadInfo.getFolder(), downloadInfo.getFileName());

                // The existence check must come before the FileOutputStream, which creates the
                // file. An existing file is resumed from its length via Range; the part a server
                // answers (206) is appended to it, a whole file (200) replaces it.
                if (file.exists()) {
                    long downloadSize = file.length();
                    urlConnection.setRequestProperty("Range", "bytes=" + downloadSize + "-");
                }
                // An error answer (400 or more) fails the download before a file is created.
                if (urlConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
                    throw new IllegalStateException(urlConnection.getResponseMessage());
                outputFileStream = new FileOutputStream(file, urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
                readBufferedStream = new BufferedInputStream(urlConnection.getInputStream());
                byte[] buffer = new byte[1024];
                int readBytesInt;
                // Promotes the service again, since another download's end or a stop broadcast may
                // have called stopForeground(true) meanwhile.
                startForeground(1001, notification);
                // FileOutputStream is unbuffered, so file.length() below counts every byte written
                // so far, including a resumed prefix.
                while ((readBytesInt = readBufferedStream.read(buffer, 0, buffer.length)) != -1) {
                    outputFileStream.write(buffer, 0, readBytesInt);

                    if (dividedTime == 0) {
                        dividedTime = System.currentTimeMillis();
                    }
                    long currentDividedTime = System.currentTimeMillis();
                    // Stats refresh at most about once a second. Example: the file grew from
                    // 2,097,152 to 2,621,440 bytes of 10,485,760, so speed is 524,288/1024 = 512
                    // and progress is 100*2,621,440/10,485,760 = 25.
                    if (currentDividedTime - dividedTime > 1000) {

                        long downloadByteSize = file.length();
                        long readBytes = (((downloadByteSize - lastDownloadFileSize) / 1024));
                        // A total of 0 reports 0% instead of dividing by zero.
                        if (downloadInfo.getTotalSize() != 0)
                            progress = 100L * downloadByteSize / downloadInfo.getTotalSize();
                        else
                            progress = 0;
                        // the first interval only sets the baseline for the speed
                        if (firstInterval) {
                            firstInterval = false;
                        } else {
                            sizes = formatSizes(downloadByteSize, downloadInfo.getTotalSize()
                            );
                            updateProgress((int) progress, sizes, readBytes + "/kbps");
                        }
                        lastDownloadFileSize = downloadByteSize;
                        dividedTime = currentDividedTime;
                    }
                }
                outputFileStream.close();
                readBufferedStream.close();
                urlConnection.disconnect();
                // Completion is reported when the file length equals the expected total, or when the
                // stream ended and no total was known; a stream that ended at another length fails.
                if (file.length() == downloadInfo.getTotalSize() || downloadInfo.getTotalSize() <= 0) {
                    finishDownload();
                    stopForeground(true);
                } else {
                    stopForeground(true);
                    failDownload();
                }
            } catch (IOException networkError) {
                networkError.getMessage();
                // Bytes all written before the error still count as complete; with a total of 0
                // and an empty or absent file this also finishes.
                if (file != null && file.length() == downloadInfo.getTotalSize())
                    finishDownload();

                else if (networkError.getMessage() == null || networkError.getMessage().equals("thread interrupted")) {
                    // A null message or "thread interrupted" is treated as a stop, not a failure.
                    // A thread renamed by cancelDownload also loses its partial file, its
                    // notification and the row that showError saved again after cancelDownload
                    // deleted it.
                    showError((int) progress, sizes);
                    if (Thread.currentThread().getName().contains("CANCEL")) {
                        file.delete();
                        notificationManager.cancel(downloadInfo.getId());
                        DownloadDatabase.getInstance(
                                DownloadServ.this.getApplicationContext()).deleteDownload(downloadInfo.getId());
                    }
                } else
                    failDownload();

                stopForeground(true);
            } catch (Exception ex) {
                stopForeground(true);
                failDownload();
            } finally {
                // An error or a cancel skips the closing above.
                try {
                    if (outputFileStream != null) outputFileStream.close();
                    if (readBufferedStream != null) readBufferedStream.close();
                } catch (IOException ignored) {
                }
                if (urlConnection != null) urlConnection.disconnect();
            }

        }
    }
}
