/*
 * A Serializable record of one download. id, source, destination and total size are fixed at
 * construction, while speed, the sizes text, status and progress are updated as the download runs.
 * status and progress are plain ints with no range kept here.
 */
package model;

import java.io.Serializable;

/**
 * A browser download: where from, where to, and how far it got. The status texts double as the
 * local-bus action DownloadServ sends and DownloadRec listens to.
 */
public class DownloadInfo implements Serializable {
    public static final String STATUS_QUEUED = "Queued";
    public static final String STATUS_DOWNLOADING = "Downloading";
    public static final String STATUS_PAUSED = "Paused";
    public static final String STATUS_COMPLETED = "Completed";
    public static final String STATUS_FAILED = "Failed";
    public static final String ACTION_QUEUED = "Wait";
    public static final String ACTION_DOWNLOADING = "Cancel";
    public static final String ACTION_PAUSED = "Stopped";
    public static final String ACTION_COMPLETED = "Done";
    /**
     * ACTION_FAILED has the same text as STATUS_FAILED, while each of the other four actions
     * differs from its status.
     */
    public static final String ACTION_FAILED = "Failed";

    /**
     * These fields are final, so a download with another url or file needs a new DownloadInfo.
     */
    private final int id;
    private final String url;
    private final String folder;
    private final String fileName;
    private final long totalSize;
    /**
     * Both start empty rather than null, so their getters return a string before the first update.
     */
    private String speed = "";
    private String sizes = "";
    private int status;
    private int progress;

    public DownloadInfo(int id, String url, String folder, String fileName, long totalSize) {
        this.id = id;
        this.url = url;
        this.folder = folder;
        this.fileName = fileName;
        this.totalSize = totalSize;
    }

    public int getId() { return id; }
    public String getUrl() { return url; }
    public String getFolder() { return folder; }
    public String getFileName() { return fileName; }
    public long getTotalSize() { return totalSize; }
    public String getSpeed() { return speed; }
    public void setSpeed(String speed) { this.speed = speed; }
    /** The "done/total" sizes that DownloadServ writes, shown as the row's progress text. */
    public String getProgressText() { return sizes; }
    /**
     * setProgressText and setSizes write the same field, so the last call of either wins.
     */
    public void setProgressText(String text) { sizes = text; }
    public void setSizes(String sizes) { this.sizes = sizes; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
}
