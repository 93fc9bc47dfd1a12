/*
 * Stops picture downloading when its broadcast arrives: flags the current downloader as cancelled,
 * clears the picture service's notifications, calls cancelDownloads and stops that service.
 */
package ellanex.surfer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ellanex.surfer.Acts.ListDetectedPicsAct;

public class PhotoCancelRec extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadPicturesServ.instance.currentDownloader.cancelled=true;
        DownloadPicturesServ.instance.notificationManager.cancelAll();
        DownloadPicturesServ.instance.cancelDownloads();
        DownloadPicturesServ.instance.stopSelf();
        // When the detected-pictures screen is open, downloads are disabled there and its dialog
        // and list are updated; UI errors are ignored.
        try {
            if (ListDetectedPicsAct.instance != null) {
                ListDetectedPicsAct.downloadEnabled=false;
                ListDetectedPicsAct.instance.progressDialog.dismiss();
                ListDetectedPicsAct.instance.detectedList.refresh();
            }
        }catch (Exception ignored){

        }
    }
}
