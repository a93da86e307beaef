package com.evsavio.android.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Parameters and schemes of the SDK's HTTP client.
 */
public class HttpClientFactory {

    /**
     * Plain sockets for "http", set up only with the timeouts. (PlainSocketFactory also reads
     * SO_REUSEADDR through HttpConnectionParams.getSoReuseaddr, which the platform's own copy of
     * HttpConnectionParams does not have.)
     */
    private static class PlainSchemeSocketFactory implements SchemeSocketFactory {

        @Override
        public Socket createSocket(HttpParams params) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpParams params) throws IOException {
            Socket sock = (socket != null) ? socket : createSocket(params);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            try {
                sock.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
            } catch (SocketTimeoutException e) {
                throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
            }
            return sock;
        }

        @Override
        public boolean isSecure(Socket socket) {
            return false;
        }
    }

    /**
     * HTTP/1.1, UTF-8 content.
     */
    public static HttpParams createClientParams() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        return params;
    }

    /**
     * "http" on port 80 and "https" on port 443.
     */
    @SuppressWarnings("deprecation")
    public static SchemeRegistry createSchemeRegistry() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, new PlainSchemeSocketFactory()));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return registry;
    }
}
