/*
 * Hands every download state to the default EventBus, posting from whichever thread calls onNext.
 */
package com.ixvilia.gdknjkkjyxgs.download;

import org.greenrobot.eventbus.EventBus;

/**
 * 把下载状态发到 EventBus，由订阅者 (cloudGameUpdate) 在主线程处理
 */
public class DownloadObserver {

    public void onNext(DownloadInfo downloadInfo) {
        EventBus.getDefault().post(downloadInfo);
    }
}
