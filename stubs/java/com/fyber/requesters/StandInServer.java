/*
 * Stand-in for the Fyber SDK, which no registry serves: how its requesters reach the Fyber
 * stand-in server. The base address comes from the system property fyber.url (e.g.
 * http://127.0.0.1:PORT/fyber, see stubs.server.FyberServer); each request is a GET of
 * <fyber.url>/<path>?appid=..&token=.. made on a worker thread, and its callback runs on the main
 * thread.
 */
package com.fyber.requesters;

import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.utils.FyberLogger;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class StandInServer {
    static final String URL_PROPERTY = "fyber.url";

    /** An HTTP answer: status and body text. */
    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private StandInServer() {
    }

    /** Runs work on a new worker thread. */
    static void inBackground(Runnable work) {
        new Thread(work, "fyber-request").start();
    }

    static void onMainThread(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** GETs <fyber.url>/<path>; throws IOException when no answer can be had. */
    static Reply get(String path) throws IOException {
        Fyber fyber = Fyber.started();
        if (fyber == null) {
            throw new IOException("Fyber SDK is not started");
        }
        String base = System.getProperty(URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            throw new IOException("system property " + URL_PROPERTY + " is not set");
        }
        String address = base + "/" + path + "?appid=" + URLEncoder.encode(fyber.appId(), "UTF-8");
        if (fyber.securityToken() != null) {
            address += "&token=" + URLEncoder.encode(fyber.securityToken(), "UTF-8");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = "";
            if (in != null) {
                body = IOUtils.toString(in, StandardCharsets.UTF_8);
                in.close();
            }
            FyberLogger.log(FyberLogger.Level.DEBUG, "StandInServer", "GET " + path + " -> " + status, null);
            return new Reply(status, body);
        } finally {
            connection.disconnect();
        }
    }
}
