/*
 * Stand-in for the Google Play expansion-file downloader library (see IDownloaderClient).
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Starts the game's downloader service and connects a client to it. The download needs a
 * licence, and the licence check always refuses: a connected client hears
 * STATE_FAILED_UNLICENSED.
 */
public class DownloaderClientMarshaller {
    public static final int LVL_CHECK_REQUIRED = 1;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return startService(context, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return startService(context, serviceClass);
    }

    private static int startService(Context context, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        if (serviceClass == null)
            throw new PackageManager.NameNotFoundException("no downloader service class");
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
        return new IStub() {
            private final Handler handler = new Handler(Looper.getMainLooper());
            private final Messenger clientMessenger = new Messenger(handler);
            private boolean connected;

            @Override
            public Messenger getMessenger() {
                return clientMessenger;
            }

            @Override
            public void connect(Context context) {
                connected = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!connected)
                            return;
                        client.onServiceConnected(new Messenger(new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message message) {
                                // The service takes the client's messenger and abort requests;
                                // nothing is downloading, so there is nothing to stop.
                            }
                        }));
                        // the licence check refuses
                        client.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_UNLICENSED);
                    }
                });
            }

            @Override
            public void disconnect(Context context) {
                connected = false;
            }
        };
    }
}
