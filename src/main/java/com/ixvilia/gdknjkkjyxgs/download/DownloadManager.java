/*
 * Downloads each url on its own thread into the shared download folder and reports every written
 * chunk and one final status to a DownloadObserver. The running map blocks duplicate starts and
 * carries a pause request from pauseDownload into the copy loop. The paused set remembers which
 * urls may resume from their partial file, so calling download again after a pause continues from
 * the current file length.
 */
package com.ixvilia.gdknjkkjyxgs.download;

import android.net.Uri;

import com.ixvilia.gdknjkkjyxgs.utils.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载管理：后台线程下载到 Constant.FILE_PATH，可暂停，暂停后再下载从断点继续
 */
public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    /** 正在下载的 url，值为是否已请求暂停 */
    private final Map<String, Boolean> running = new ConcurrentHashMap<>();
    /** 暂停过、留有部分文件的 url */
    private final Set<String> paused = ConcurrentHashMap.newKeySet();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public void download(String url, DownloadObserver observer) {
        // A second call for a url that is still in progress returns without effect; the value
        // false means no pause has been asked for.
        if (running.putIfAbsent(url, false) != null) {
            return;
        }
        new Thread(() -> transfer(url, observer), "download").start();
    }

    public void pauseDownload(String url) {
        // replace only changes an existing entry, so pausing a url that is not downloading does
        // nothing.
        running.replace(url, true);
    }

    private void transfer(String url, DownloadObserver observer) {
        String fileName = Uri.parse(url).getLastPathSegment();
        long total = 0;
        long progress = 0;
        String status = DownloadInfo.DOWNLOAD_OVER;
        try {
            File file = new File(Constant.FILE_PATH, fileName);
            file.getParentFile().mkdirs();
            // remove both tests and clears the mark, so only the first retry after a pause
            // resumes; e.g. a file paused at 150000 bytes asks for bytes=150000-.
            long start = paused.remove(url) && file.isFile() ? file.length() : 0;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (start > 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            // A server that ignores Range answers 200, so the file is rewritten from its start and
            // progress restarts at 0.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            progress = append ? start : 0;
            total = progress + connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The flag is checked before writing, so the chunk read after a pause is
                    // dropped and the file length stays an exact resume point.
                    if (running.get(url)) {
                        paused.add(url);
                        status = DownloadInfo.DOWNLOAD_PAUSE;
                        break;
                    }
                    out.write(buffer, 0, read);
                    progress += read;
                    observer.onNext(new DownloadInfo(fileName, total, progress, DownloadInfo.DOWNLOAD));
                }
            }
        } catch (Exception e) {
            // total and progress keep whatever values they had reached.
            status = DownloadInfo.DOWNLOAD_ERROR;
        }
        // free the url first, so that whoever hears of the end may download it again
        running.remove(url);
        observer.onNext(new DownloadInfo(fileName, total, progress, status));
    }
}
