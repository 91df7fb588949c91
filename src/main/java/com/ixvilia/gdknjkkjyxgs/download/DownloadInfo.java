/*
 * Immutable snapshot of one download, created by DownloadManager after every chunk written and
 * once more when the transfer ends.
 */
package com.ixvilia.gdknjkkjyxgs.download;

/**
 * 一次下载的状态：download 下载中, over 完成, pause 暂停, error 出错
 */
public class DownloadInfo {
    public static final String DOWNLOAD = "download";
    public static final String DOWNLOAD_OVER = "over";
    public static final String DOWNLOAD_PAUSE = "pause";
    public static final String DOWNLOAD_ERROR = "error";

    private final String fileName;
    /**
     * Expected size in bytes: for a resumed transfer this is the resume offset plus the remaining
     * length the server announced, e.g. 150000 + 150000.
     */
    private final long total;
    /**
     * Bytes in the file so far, counting the offset that a resumed transfer began at.
     */
    private final long progress;
    private final String downloadStatus;

    public DownloadInfo(String fileName, long total, long progress, String downloadStatus) {
        this.fileName = fileName;
        this.total = total;
        this.progress = progress;
        this.downloadStatus = downloadStatus;
    }

    public String getFileName() {
        return fileName;
    }

    public long getTotal() {
        return total;
    }

    public long getProgress() {
        return progress;
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }
}
