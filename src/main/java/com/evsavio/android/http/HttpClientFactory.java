/*
 * Builds the two settings objects an Apache HttpClient needs: protocol parameters that fix
 * HTTP/1.1 and UTF-8 content, and a scheme registry that maps http and https to their socket
 * factories and default ports. Each call returns new objects, and the two share no state.
 */
package com.evsavio.android.http;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Parameters and schemes of the SDK's HTTP client.
 */
public class HttpClientFactory {

    /**
     * HTTP/1.1, UTF-8 content.
     */
    public static HttpParams createClientParams() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Sets the charset used for request and response content that names none.
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        return params;
    }

    /**
     * "http" on port 80 and "https" on port 443.
     */
    @SuppressWarnings("deprecation")
    public static SchemeRegistry createSchemeRegistry() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        // This older Scheme constructor takes the port last, unlike the one above; the deprecation
        // warning it draws is what the annotation silences.
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return registry;
    }
}
