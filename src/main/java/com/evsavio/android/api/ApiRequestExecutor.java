/*
 * Builds and runs HTTP requests against a JSON API, and leaves the choice of thread to subclasses
 * through submitTask. Callers gather the standard parameters with addParams or addStandardParams
 * and turn them into a request with constructAPIRequest. They then pass a RequestBuilder to
 * submitAPIRequest, which builds the request inside one submitted task and, through
 * submitHTTPRequest, sends it in a second task. ApiHttpResponseHandler reads the body and parses
 * it as JSON, turns any status other than 200 into an HttpResponseException, and passes the JSON
 * to the caller's handler. One HttpClient serves every request of an executor, and shutdown closes
 * it.
 */
package com.evsavio.android.api;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evsavio.android.Util;
import com.evsavio.android.content.ContextUtils;
import com.evsavio.android.http.HttpClientFactory;
import com.evsavio.android.net.UriUtils;
import com.evsavio.android.util.Base64Coder;
import com.evsavio.android.util.CollectionUtils;
import com.evsavio.android.util.IoUtils;
import com.evsavio.android.util.TelephonyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Executes requests to the EvsaVio API
 */
public abstract class ApiRequestExecutor {

    /**
     * Supplies the request lazily and is called on the task thread, not the caller's. It may throw
     * RequestGenerationException to abandon the request, which is then logged quietly.
     */
    public static interface RequestBuilder {
        HttpUriRequest buildRequest() throws RequestGenerationException;
    }

    /**
     * Picks the HTTP verb in constructAPIRequest. DELETE and GET carry parameters in the query
     * string, while POST and PUT carry them in a form body.
     */
    public static enum RequestMethod {
        DELETE,
        GET,
        POST,
        PUT
    }

    /**
     * Adapts a raw HttpResponse to the JSON callback. It reads the whole body and closes it before
     * checking the status, so a failure message can include the server's "message" field.
     */
    protected static class ApiHttpResponseHandler implements HttpResponseHandler {
        private final String url;
        private final JsonResponseHandler jsonResponseHandler;
        private final boolean debug;

        protected ApiHttpResponseHandler(String url,
                                         JsonResponseHandler jsonResponseHandler,
                                         boolean debug) {
            this.url = url;
            this.jsonResponseHandler = jsonResponseHandler;
            this.debug = debug;
        }

        protected boolean getDebug() {
            return this.debug;
        }

        protected JsonResponseHandler getJsonResponseHandler() {
            return jsonResponseHandler;
        }

        protected String getURL() {
            return url;
        }

        /**
         * An empty or missing body, or one that is not valid JSON, leaves jsonResponse null. Any
         * status other than 200, including 201 or 204, throws HttpResponseException, which
         * submitHTTPRequest catches as an IOException and forwards to the ExceptionHandler.
         * Otherwise the handler receives the parsed object or null. For example, a 401 whose body
         * is {"message":"x"} yields "REQUEST FOR URL [u] FAILED WITH STATUS: 401 (MISSING APP ID).
         * SERVER MESSAGE: x".
         */
        @Override
        public void handleResponse(HttpResponse response) throws IOException {
            try {
                HttpEntity httpEntity = response.getEntity();

                InputStream contentStream = (httpEntity == null) ? null : httpEntity.getContent();
                String rawResponse = null;
                JSONObject jsonResponse = null;
                if (contentStream != null) {
                    try {
                        String charSet = null;
                        try {
                            // A failure here is only logged, and the body is then decoded as
                            // UTF-8, the same as a response that names no character set.
                            charSet = EntityUtils.getContentCharSet(httpEntity);
                        } catch (Throwable t) {
                            Log.w(TAG, "Error determining character set from response for URL [" + url + "]", t);
                        }

                        rawResponse = IoUtils.inputStreamToString(contentStream,
                                (charSet == null || charSet.equals("")) ? "UTF-8" : charSet);

                        if (!rawResponse.equals("")) {
                            try {
                                jsonResponse = new JSONObject(new JSONTokener(rawResponse));
                                if (debug) {
                                    Log.d(TAG, "JSON response for URL [" + url + "]: " + jsonResponse);
                                }
                            } catch (JSONException e) {
                                // Not fatal: the response is handled as having no JSON body
                                Log.e(TAG, "Server returned invalid JSON for URL [" + url + "]", e);
                            }
                        } else {
                            // An empty body is set to null so that the debug check below treats it
                            // like a missing entity.
                            rawResponse = null;
                        }
                    } finally {
                        // The stream is closed before the status check, so it is released even
                        // when a failed status throws below.
                        contentStream.close();
                    }
                }

                if (debug && rawResponse == null) {
                    Log.d(TAG, "Server returned empty response for URL [" + url + "]");
                }

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    String exceptionMessage = "REQUEST FOR URL [" + url + "] FAILED WITH STATUS: " + statusCode;
                    switch (statusCode) {
                        case HttpStatus.SC_UNAUTHORIZED:
                            exceptionMessage += " (MISSING APP ID)";
                            break;
                        case HttpStatus.SC_BAD_REQUEST:
                            exceptionMessage += " (MISSING REQUIRED PARAM)";
                            break;
                    }

                    if (jsonResponse != null && jsonResponse.has("message")) {
                        exceptionMessage += ". SERVER MESSAGE: " + jsonResponse.getString("message");
                    }

                    throw new HttpResponseException(statusCode, exceptionMessage);
                }

                if (jsonResponseHandler != null) {
                    // jsonResponse may be null here, so handlers must accept a null argument.
                    jsonResponseHandler.handleResponse(jsonResponse);
                }
            } catch (JSONException e) {
                // Catches JSONExceptions from getString above and from the caller's handler. These
                // are only logged and never reach the ExceptionHandler.
                Log.e(TAG, "Unexpected error processing JSON for URL [" + url + "]", e);
            }
        }
    }

    /**
     * Unchecked, so RequestBuilder.buildRequest can throw it freely. submitAPIRequest logs it at
     * info level and only in debug mode, unlike other build errors.
     */
    public static class RequestGenerationException extends RuntimeException {
        public RequestGenerationException(String message) {
            this(message, null);
        }

        public RequestGenerationException(String message, Throwable throwable) {
            super(message, throwable);
        }

        public RequestGenerationException(Throwable throwable) {
            this(null, throwable);
        }
    }

    private static final String TAG = "PCAPIRequest";
    private static final String TAG_HTTP = "PCHTTPRequest";

    // Length of the Basic authorization scheme prefix.
    private static final int basicPrefixLength = "Basic ".length();

    public static final String PARAM_API_KEY = "api_key";
    public static final String PARAM_APPLICATION_VERSION_CODE = "app_version_code";
    public static final String PARAM_APPLICATION_VERSION_NAME = "app_version_name";
    public static final String PARAM_DEVICE = "device";
    public static final String PARAM_DEVICE_USER_KEY = "device_user_key";
    public static final String PARAM_SDK_VERSION = "sdk_version";

    /**
     * The sets are nested. ANONYMOUS_PARAMS holds sdk_version and device; STANDARD_PARAMS adds the
     * two application version parameters; ALL_PARAMS adds device_user_key. Each set is
     * unmodifiable.
     */
    public static final Set<String> ANONYMOUS_PARAMS;
    public static final Set<String> STANDARD_PARAMS;
    public static final Set<String> ALL_PARAMS;

    static {
        HashSet<String> paramNames = new HashSet<String>(Arrays.asList(new String[] {
                PARAM_SDK_VERSION,
                PARAM_DEVICE
        }));
        ANONYMOUS_PARAMS = Collections.unmodifiableSet(paramNames);

        paramNames = new HashSet<String>(ANONYMOUS_PARAMS);
        paramNames.addAll(Arrays.asList(new String[] {
                PARAM_APPLICATION_VERSION_NAME,
                PARAM_APPLICATION_VERSION_CODE
        }));
        STANDARD_PARAMS = Collections.unmodifiableSet(paramNames);

        paramNames = new HashSet<String>(STANDARD_PARAMS);
        paramNames.addAll(Arrays.asList(new String[] {
                PARAM_DEVICE_USER_KEY
        }));
        ALL_PARAMS = Collections.unmodifiableSet(paramNames);
    }

    /**
     * Appends one pair for each name in paramNames that params does not already contain, leaves
     * existing pairs untouched, and returns the same collection. A value computed here wins over
     * paramDefaults, and a null value falls back to paramDefaults and then to the empty string. A
     * name is checked only when it is absent, so an unknown name the caller already supplied
     * passes silently, while an absent unknown name throws IllegalArgumentException.
     */
    public static <T extends Collection<NameValuePair>> T addParams(
            Context context,
            T params,
            Set<String> paramNames,
            Map<String, String> paramDefaults,
            boolean identified) {
        final int paramCount = params.size();
        HashSet<String> existingNames = null;
        // An empty collection leaves existingNames null, which the loop treats as containing no
        // names.
        if (paramCount != 0) {
            existingNames = new HashSet<String>(paramCount);
            for (NameValuePair existingParam : params) {
                existingNames.add(existingParam.getName());
            }
        }

        String paramValue = null;
        // HashSet iteration gives the added pairs no fixed order. For example, with params holding
        // only device and paramNames set to STANDARD_PARAMS, three pairs are added: sdk_version,
        // app_version_name and app_version_code.
        for (String paramName : paramNames) {
            if (existingNames == null || !existingNames.contains(paramName)) {
                paramValue = null;
                if (paramName.equals(PARAM_SDK_VERSION)) {
                    paramValue = "6.0.6";
                } else if (paramName.equals(PARAM_APPLICATION_VERSION_NAME)) {
                    paramValue = ContextUtils.getApplicationVersionName(context);
                } else if (paramName.equals(PARAM_APPLICATION_VERSION_CODE)) {
                    // A null code leaves paramValue null, so the default or the empty string is
                    // used.
                    Integer code = ContextUtils.getApplicationVersionCode(context);
                    if (code != null) {
                        paramValue = code.toString();
                    }
                } else if (paramName.equals(PARAM_DEVICE)) {
                    // NOTE: This is the parameter on which all de-identification logic
                    // is implemented. That is, if we are creating a de-identified request,
                    // the device object omits identifying details.
                    JSONObject deviceObj = new JSONObject();
                    try {
                        deviceObj.put("type", "android");

                        // Identified requests add hardware, telephony and platform identifiers.
                        // De-identified ones keep only type, language, country and the SDK level.
                        if (identified) {
                            deviceObj.put("mac_address", ContextUtils.getMacAddress(context));

                            try {
                                // Newer platforms expose the serial as the Build.SERIAL field,
                                // read here by reflection; older ones read the system property.
                                // Any failure only leaves out serial_number.
                                String serial = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ?
                                        (String) Build.class.getField("SERIAL").get(null) :
                                        Util.getSystemProperty("ro.serialno");
                                deviceObj.put("serial_number", serial);
                            } catch (Throwable e) {
                                Log.e(TAG, "Error retrieving device serial number", e);
                            }

                            TelephonyManager telephonyManager = ContextUtils.getTelephonyManager(context);
                            if (telephonyManager != null) {
                                deviceObj.put("phone_radio_type",
                                        TelephonyUtils.phoneTypeToString(telephonyManager.getPhoneType()));
                                deviceObj.put("network_operator_code",
                                        TelephonyUtils.operatorStringToCode(telephonyManager.getNetworkOperator()));
                                deviceObj.put("sim_operator_code",
                                        TelephonyUtils.operatorStringToCode(telephonyManager.getSimOperator()));
                            }

                            JSONObject platformSpecificIdentifiers = new JSONObject();
                            platformSpecificIdentifiers.put("telephony_device_id", ContextUtils.getTelephonyDeviceId(context));
                            platformSpecificIdentifiers.put("android_id", ContextUtils.getAndroidId(context));
                            platformSpecificIdentifiers.put("legacy_id", ContextUtils.getLegacyDeviceId(context));
                            deviceObj.put("platform_specific_id", platformSpecificIdentifiers);
                        }

                        final Locale locale = Locale.getDefault();
                        deviceObj.put("language", locale.getLanguage());
                        deviceObj.put("country", locale.getCountry());

                        JSONObject systemInfo = new JSONObject();
                        systemInfo.put("android_version", Build.VERSION.SDK_INT);
                        if (identified) {
                            systemInfo.put("android_device_name", Build.DEVICE);
                            systemInfo.put("android_build_id", Build.ID);
                            systemInfo.put("android_product_id", Build.PRODUCT);
                            systemInfo.put("android_manufacturer", Build.MANUFACTURER);
                            systemInfo.put("android_model", Build.MODEL);
                        }
                        deviceObj.put("system_info", systemInfo);
                    } catch (JSONException e) {
                        // A JSON error keeps whatever fields were put before it, and the partial
                        // object is still sent.
                        Log.e(TAG, "Error constructing device parameter object", e);
                    }
                    paramValue = deviceObj.toString();
                } else if (paramName.equals(PARAM_DEVICE_USER_KEY)) {
                    // This branch never computes a value, so device_user_key comes only from
                    // paramDefaults or is empty. A de-identified request that lacks the pair
                    // throws instead.
                    if (!identified) {
                        throw new IllegalArgumentException("De-identified requests cannot contain the parameter [" +
                                PARAM_DEVICE_USER_KEY + "]");
                    }
                } else {
                    throw new IllegalArgumentException("Unrecognized parameter name [" + paramName + "]");
                }

                if (paramValue == null) {
                    if (paramDefaults == null) {
                        paramValue = "";
                    } else {
                        paramValue = paramDefaults.get(paramName);
                        if (paramValue == null) {
                            paramValue = "";
                        }
                    }
                }
                params.add(new BasicNameValuePair(paramName, paramValue));
            }
        }
        return params;
    }

    public static <T extends Collection<NameValuePair>> T addStandardParams(
            Context context,
            T params) {
        // Produces an identified request with the four standard parameters and no defaults.
        return addParams(context, params, ApiRequestExecutor.STANDARD_PARAMS, null, true);
    }

    /**
     * Any other method value, including null, produces a POST, and Accept is always set to
     * application/json. The app ID, when given, is sent as "Basic " followed by its UTF-8 Base64
     * form; submitAPIRequest's debug logging strips that prefix again using basicPrefixLength.
     */
    public static HttpUriRequest constructAPIRequest(
            RequestMethod requestMethod,
            String appId,
            String url,
            List<? extends NameValuePair> params) {
        HttpRequestBase request;
        if (requestMethod == RequestMethod.DELETE) {
            request = new HttpDelete(url);
        } else if (requestMethod == RequestMethod.GET) {
            request = new HttpGet(url);
        } else if (requestMethod == RequestMethod.PUT) {
            request = new HttpPut(url);
        } else {
            request = new HttpPost(url);
        }

        request.setHeader("Accept", "application/json");

        try {
            if (appId != null) {
                request.setHeader("Authorization", "Basic " + Base64Coder.encodeString(appId, "UTF-8"));
            }

            if (params != null) {
                // POST and PUT enclose entities, so their parameters become a UTF-8 form-encoded
                // body.
                if (request instanceof HttpEntityEnclosingRequestBase) {
                    ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                } else {
                    // Requests without a body carry the parameters in the query string
                    String query = UriUtils.buildQuery(params, true);
                    // A null query leaves the URL unchanged.
                    if (query != null) {
                        request.setURI(UriUtils.appendQuery(request.getURI(), query));
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); // all devices must support utf-8
        }

        return request;
    }

    protected final HttpClient httpClient;

    protected final boolean debug;

    /**
     * A null client is replaced by one with a 30 second connect timeout, a 60 second read timeout
     * and at most 10 pooled connections. Its thread-safe connection manager lets tasks on
     * different threads share it. A supplied client is used as it is.
     */
    public ApiRequestExecutor(HttpClient httpClient, boolean debug) {
        if (httpClient == null) {
            HttpParams httpParams = HttpClientFactory.createClientParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000); // 30 secs
            HttpConnectionParams.setSoTimeout(httpParams, 60000); // 60 secs
            ConnManagerParams.setMaxTotalConnections(httpParams, 10);

            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
                    httpParams, HttpClientFactory.createSchemeRegistry());
            httpClient = new DefaultHttpClient(manager, httpParams);
        }

        this.httpClient = httpClient;
        this.debug = debug;
    }

    /**
     * Shuts down the client's connection manager, whether the client was created here or supplied.
     * Call this only once no more requests will be submitted.
     */
    public void shutdown() {
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * Runs in two stages. The first task builds the request, logs it in debug mode and queues a
     * second task through submitHTTPRequest, which sends it. Normally onComplete runs when that
     * HTTP task finishes. If building or queueing throws, the catch below runs onComplete instead,
     * so the callback also fires when no HTTP task starts.
     */
    public void submitAPIRequest(final RequestBuilder requestBuilder,
                                 final JsonResponseHandler jsonResponseHandler,
                                 final ExceptionHandler exceptionHandler,
                                 final Runnable onComplete) {
        // The request is built inside the submitted task as well, not on the caller's thread.
        submitTask(new Runnable() {

            @Override
            public void run() {
                HttpUriRequest request = null;
                try {
                    request = requestBuilder.buildRequest();
                    // A null request counts as a build failure: request stays null, so the catch
                    // logs it as an error building the request and runs onComplete.
                    if (request == null) {
                        throw new NullPointerException("Request builder returned null request");
                    }

                    if (debug) {
                        Log.d(TAG, request.getMethod() + " " + request.getURI().toString());
                        Header[] authHeaders = request.getHeaders("Authorization");
                        if (authHeaders.length > 0) {
                            // Removes the "Basic " prefix and decodes the rest back to the app ID
                            // for verbose logging.
                            Log.v(TAG, "\tApp ID: " + Base64Coder.decodeString(
                                    authHeaders[0].getValue().substring(basicPrefixLength)));
                        }
                        if (request instanceof HttpEntityEnclosingRequest) {
                            HttpEntity httpEntity = ((HttpEntityEnclosingRequest) request).getEntity();
                            // Only repeatable entities are logged, since reading a one-shot body
                            // here would use it up before it is sent.
                            if (httpEntity != null && httpEntity.isRepeatable()) {
                                if (URLEncodedUtils.isEncoded(httpEntity)) {
                                    Log.v(TAG, "\tParams: " + CollectionUtils.join(URLEncodedUtils.parse(httpEntity), ", "));
                                } else {
                                    Log.v(TAG, "\tBody: " + EntityUtils.toString(httpEntity, "UTF-8"));
                                }
                            }
                        }
                    }

                    ApiHttpResponseHandler responseHandler = new ApiHttpResponseHandler(
                            request.getURI().toString(),
                            jsonResponseHandler,
                            debug);
                    submitHTTPRequest(
                            httpClient,
                            request,
                            responseHandler,
                            exceptionHandler,
                            onComplete);
                } catch (Throwable t) {
                    try {
                        if (request == null) {
                            // Expected build failures, signalled with RequestGenerationException,
                            // are logged only in debug mode. Any other exception is always logged
                            // as an error.
                            if (t instanceof RequestGenerationException) {
                                if (debug) {
                                    Log.i(TAG, "Error building request", t);
                                }
                            } else {
                                Log.e(TAG, "Error building request", t);
                            }
                        } else {
                            Log.e(TAG, "Error submitting request for URL [" +
                                    request.getURI().toString() + "]", t);
                        }
                    } finally {
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                }
            }
        });
    }

    /**
     * Decides where and when a task runs. Both stages of a request go through it, so the HTTP task
     * is either queued behind the building task or, when tasks run inline, nested inside it.
     */
    protected abstract Future<?> submitTask(Runnable task);

    /**
     * Executes the request in a submitted task and hands the response to responseHandler. Only
     * IOExceptions reach exceptionHandler, including the HttpResponseException raised for any
     * status other than 200; other throwables are only logged. onComplete runs in the finally
     * block after success or failure.
     */
    protected void submitHTTPRequest(final HttpClient client,
                                     final HttpUriRequest request,
                                     final HttpResponseHandler responseHandler,
                                     final ExceptionHandler exceptionHandler,
                                     final Runnable onComplete) {
        submitTask(new Runnable() {

            @Override
            public void run() {
                try {
                    String url = request.getURI().toString();
                    if (debug) {
                        Log.d(TAG_HTTP, "Making a " + request.getMethod() + " request to: " + url);
                    }

                    try {
                        HttpResponse response = client.execute(request);
                        if (responseHandler != null) {
                            responseHandler.handleResponse(response);
                        }
                    } catch (Throwable t) {
                        Log.e(TAG_HTTP, "Error requesting URL [" + url + "]" +
                                (t instanceof UnknownHostException ? ": Host not found" : ""), t);
                        if (t instanceof IOException && exceptionHandler != null) {
                            exceptionHandler.handleException((IOException) t);
                        }
                    }
                } finally {
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            }
        });
    }

}
