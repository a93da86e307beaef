package com.evsavio.android.webkit;

import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A web view client that runs an initializer script on every finished page and takes control of
 * "native://method?args" urls: they are not loaded, but call the method of the same name on the
 * Javascript interface object, the same methods that Javascript could call through
 * addJavascriptInterface. The args are a url-encoded JSON array, e.g.
 * native://setSupportsJNI?%5Bfalse%5D calls setSupportsJNI(false). This is the way back from the
 * page when Javascript interfaces can't be called.
 */
public class WebViewClientWithJSInterfaceAndControl extends WebViewClient {

    private static final String TAG = "PCWebViewClient";
    private static final String NATIVE_URL_PREFIX = "native://";

    private final Object jsInterface;
    private final String initializerScript;

    /**
     * @param jsInterface the object whose @JavascriptInterface methods native:// urls call
     * @param initializerScript script run when a page finishes loading, or null
     */
    public WebViewClientWithJSInterfaceAndControl(Object jsInterface, String initializerScript) {
        this.jsInterface = jsInterface;
        this.initializerScript = initializerScript;
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);
        if (initializerScript != null) {
            JsWebView.executeStatementWithErrorLogging(view, initializerScript, "initializer");
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        if (url == null || !url.startsWith(NATIVE_URL_PREFIX)) {
            return false;
        }

        String call = url.substring(NATIVE_URL_PREFIX.length());
        int queryStart = call.indexOf('?');
        String methodName = (queryStart == -1) ? call : call.substring(0, queryStart);
        if (methodName.endsWith("/")) {
            methodName = methodName.substring(0, methodName.length() - 1);
        }
        String query = (queryStart == -1) ? "" : call.substring(queryStart + 1);

        try {
            // Uri.decode leaves '+' as it is, unlike URLDecoder.
            JSONArray arguments = query.length() == 0 ? new JSONArray() : new JSONArray(Uri.decode(query));
            callJsInterface(methodName, arguments);
        } catch (Throwable t) {
            Log.e(TAG, "Error calling [" + methodName + "] for url [" + url + "]", t);
        }
        return true;
    }

    private void callJsInterface(String methodName, JSONArray arguments) throws Exception {
        if (jsInterface == null) {
            throw new IllegalStateException("No Javascript interface");
        }
        for (Method method : jsInterface.getClass().getMethods()) {
            if (method.getName().equalsIgnoreCase(methodName)
                    && method.getParameterTypes().length == arguments.length()
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(arguments.get(i), types[i]);
                }
                // The interface class may be private, its public methods still need this.
                method.setAccessible(true);
                method.invoke(jsInterface, values);
                return;
            }
        }
        throw new NoSuchMethodException(methodName + " with " + arguments.length() + " argument(s)");
    }

    /**
     * A JSON value as the type of a method parameter, as the Javascript bridge would pass it.
     */
    private static Object convert(Object value, Class<?> type) throws JSONException {
        if (value == org.json.JSONObject.NULL) {
            value = null;
        }
        if (type == String.class) {
            return value == null ? null : value.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value));
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        if (value == null || type.isInstance(value)) {
            return value;
        }
        throw new JSONException("Can't pass [" + value + "] as " + type.getName());
    }
}
