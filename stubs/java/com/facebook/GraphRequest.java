// Stand-in for the Facebook SDK, which no registry serves as a plain jar: one Graph API call made
// over HTTP to the address in the system property facebook.graph.url (a loopback stand-in server in
// runs and tests), e.g. GET <facebook.graph.url>/me?fields=..&access_token=.. . The reply is handed
// to the callback on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls go to the address in the facebook.graph.url system property, not to the Facebook Graph
 * host the SDK uses, and fail with a ClientException error when that property is unset or empty.
 */
public class GraphRequest {
    private static final String GRAPH_URL_PROPERTY = "facebook.graph.url";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = (parameters != null) ? new Bundle(parameters) : new Bundle();
        this.httpMethod = (httpMethod != null) ? httpMethod : HttpMethod.GET;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Here this returns nothing and starts a plain thread, unlike the Facebook SDK, whose
     * executeAsync returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final GraphResponse response = execute();
                if (callback != null) {
                    mainThread.post(new Runnable() {
                        public void run() {
                            callback.onCompleted(response);
                        }
                    });
                }
            }
        }, "GraphRequest " + graphPath).start();
    }

    private GraphResponse execute() {
        String base = System.getProperty(GRAPH_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            return new GraphResponse(null, null, new FacebookRequestError(-1, "ClientException", "No Graph address: " + GRAPH_URL_PROPERTY + " is not set"));
        }
        try {
            boolean multipart = false;
            StringBuilder form = new StringBuilder();
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                if (value instanceof byte[]) {
                    multipart = true;
                } else if (value != null) {
                    appendParam(form, key, String.valueOf(value));
                }
            }
            if (accessToken != null) {
                appendParam(form, "access_token", accessToken.getToken());
            }

            String address = base + "/" + graphPath;
            boolean hasBody = (httpMethod == HttpMethod.POST);
            if (!hasBody && form.length() > 0) {
                address += "?" + form;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(httpMethod.name());
            if (hasBody) {
                connection.setDoOutput(true);
                byte[] body;
                if (multipart) {
                    String boundary = "graph" + Long.toHexString(System.nanoTime());
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    body = multipartBody(boundary);
                } else {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    body = form.toString().getBytes(StandardCharsets.UTF_8);
                }
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
            String text = (in != null) ? readAll(in) : "";
            connection.disconnect();
            return parse(text.trim(), status);
        } catch (IOException e) {
            return new GraphResponse(null, null, new FacebookRequestError(-1, "IOException", String.valueOf(e.getMessage())));
        }
    }

    private static GraphResponse parse(String text, int status) {
        try {
            if (text.startsWith("[")) {
                return new GraphResponse(null, new JSONArray(text), null);
            }
            JSONObject json = new JSONObject(text);
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                return new GraphResponse(null, null, new FacebookRequestError(error.optInt("code", -1), error.optString("type"), error.optString("message")));
            }
            return new GraphResponse(json, null, null);
        } catch (JSONException e) {
            return new GraphResponse(null, null, new FacebookRequestError(-1, "ParseException", "HTTP " + status + ": not a Graph reply"));
        }
    }

    // Form fields as text, byte[] values as file parts (as me/photos takes its picture).
    private byte[] multipartBody(String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (value == null) {
                continue;
            }
            out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            if (value instanceof byte[]) {
                out.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write((byte[]) value);
            } else {
                out.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + value).getBytes(StandardCharsets.UTF_8));
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        if (accessToken != null) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"access_token\"\r\n\r\n"
                    + accessToken.getToken() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static void appendParam(StringBuilder form, String key, String value) throws IOException {
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String readAll(InputStream in) throws IOException {
        String text = IOUtils.toString(in, StandardCharsets.UTF_8);
        in.close();
        return text;
    }
}
