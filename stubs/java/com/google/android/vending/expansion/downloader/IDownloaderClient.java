/*
 * Stand-in for the Google Play expansion-file downloader library, which no registry serves (see
 * README): what the game's resource wizard calls, and no more. Its licence check always refuses,
 * so no download can start; expansion files already in place are used.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** What the downloader reports to its client. */
public interface IDownloaderClient {
    int STATE_DOWNLOADING = 1;
    int STATE_COMPLETED = 2;
    int STATE_FAILED_UNLICENSED = 3;
    int STATE_FAILED_FETCHING_URL = 4;
    int STATE_FAILED_SDCARD_FULL = 5;
    int STATE_FAILED_CANCELED = 6;
    int STATE_FAILED = 7;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
