/*
 * Stand-in for the Google Play expansion-file downloader library (see IDownloaderClient).
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** Turns the service's messenger into the calls a client makes on it. */
public class DownloaderServiceMarshaller {
    static final int MSG_REQUEST_ABORT_DOWNLOAD = 1;
    static final int MSG_REQUEST_CLIENT_UPDATE = 2;

    public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
        return new IDownloaderService() {
            @Override
            public void requestAbortDownload() {
                send(Message.obtain(null, MSG_REQUEST_ABORT_DOWNLOAD));
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                // The client's messenger goes in replyTo here, whereas the library's proxy puts it
                // in the message's data bundle.
                Message message = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                message.replyTo = clientMessenger;
                send(message);
            }

            private void send(Message message) {
                try {
                    serviceMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
