package com.lanmenix.RSEngine;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

// Shortens a link for a tweet through a URL-shortening service and reports the short link to the feedback

public class ShareTwitterShortenUrl extends AsyncTask<String, Void, String> {
    private static final String TAG = "RSEngine.ShareTwitterShortenUrl";

    /**
     * The shortener's address, to which the URL-encoded long link is appended, e.g.
     * http://127.0.0.1:40123/shortener/create?url= . It answers the short link as plain text.
     */
    public static final String SHORTENER_URL_PROPERTY = "rsengine.shortener.url";

    public interface IShortenUrlFeedback {
        /**
         * shortenedUrl is null when the link could not be shortened.
         */
        void onShortenUrlFinished(String url, String shortenedUrl);
    }

    private final IShortenUrlFeedback feedback;
    private String longUrl;

    public ShareTwitterShortenUrl(IShortenUrlFeedback feedback) {
        this.feedback = feedback;
    }

    @Override
    protected String doInBackground(String... urls) {
        longUrl = urls[0];
        String service = System.getProperty(SHORTENER_URL_PROPERTY);
        if (service == null || service.isEmpty()) {
            Log.w(TAG, "No URL shortener: " + SHORTENER_URL_PROPERTY + " is not set");
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(service + URLEncoder.encode(longUrl, "UTF-8")).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                String shortUrl = IOUtils.toString(in, StandardCharsets.UTF_8).trim();
                in.close();
                // Anything but a link (e.g. an error text) counts as a failure.
                return shortUrl.startsWith("http") ? shortUrl : null;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.i(TAG, "Failed to shorten " + longUrl + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String shortUrl) {
        feedback.onShortenUrlFinished(longUrl, shortUrl);
    }
}
