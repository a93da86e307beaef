/*
 * Stand-in for the Google Play expansion-file downloader library (see IDownloaderClient).
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** What the client asks of the downloader service. */
public interface IDownloaderService {
    void requestAbortDownload();

    void onClientUpdated(Messenger clientMessenger);
}
