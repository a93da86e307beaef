/*
 * Stand-in for the Google Play expansion-file downloader library (see IDownloaderClient).
 */
package com.google.android.vending.expansion.downloader;

/** Download progress in bytes. */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
