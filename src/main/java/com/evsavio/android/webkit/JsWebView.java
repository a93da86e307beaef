package com.evsavio.android.webkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A WebView subclass with JavaScript enabled that detects whether
 * Javascript interfaces can be called from the page.
 *
 * Call initialize() to start the detection.
 */
public class JsWebView extends WebView {

    /**
     * Small object exposed to Javascript during detection.
     */
    private static class DetectorBridge {

        private final JsWebView webView;

        public DetectorBridge(JsWebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void setSupportsJNI(boolean supportsJNI) {
            webView.setSupportsJNI(supportsJNI);
        }

    }

    /** Called when we are confident about 'supportsJNI' */
    private Runnable initializedCallback;

    /** Whether or not JNI Javascript interfaces are allowed. */
    private final AtomicBoolean supportsJNI = new AtomicBoolean();

    private final Handler mainHandler;

    /**
     * App Constructor. Enables JavaScript; call initialize() to start detection.
     * @param context context used for the web view and its main looper
     */
    @SuppressLint("SetJavaScriptEnabled")
    public JsWebView(Context context) {
        super(context);
        // The handler is tied to the main looper so onInitialized can be reached from threads
        // other than the UI thread.
        mainHandler = new Handler(context.getMainLooper());
        getSettings().setJavaScriptEnabled(true);
    }


    // DOM //////////////////////////////////////////////////

    /**
     * Wraps the 'statement' with a try/catch statement, wraps the
     * try/catch with an anonymous function, wraps the anonymous function
     * with a call to the anonymous function.
     *
     * Exceptions caused by the statement are logged to console.error.
     *
     * @param webView web view to run the statement in
     * @param statement statement to run
     * @param context text logged in front of any error
     */
    public static void executeStatementWithErrorLogging(android.webkit.WebView webView, String statement, String context) {
        String logError = JsUtils.wrapStatementWithErrorLogging(statement, context);
        String anonymousFunction = JsUtils.createAnonymousFunction(logError);
        // A "javascript:" url runs the script in the page that is currently loaded. The
        // immediately called function keeps its variables out of the page's globals.
        String script = "javascript: " + "(" + anonymousFunction + ")();";
        webView.loadUrl(script);
    }

    // JS CALLS /////////////////////////////////////////////

    /**
     * Returns true if the webview supports calls
     * to Javascript interfaces.
     */
    public boolean getSupportsJNI() {
        return supportsJNI.get();
    }

    /**
     * Load 'about:blank' and run the detection script on it.
     */
    public void initialize() {
        // Create an interface to the inner web view
        final DetectorBridge bridge = new DetectorBridge(this);

        // Load about:blank, make sure javaEnabled works
        final String javascriptBridgeVariable = "pc_js_detector_" + new Random().nextInt(Integer.MAX_VALUE);
        String initializer = JsUtils.buildInvokerForFunctionWithArguments(
                // Javascript to run
                "function(detector) {" +
                        "  if ((typeof navigator) === 'undefined'" +
                        "      || (typeof navigator.javaEnabled) === 'undefined'" +
                        "      || escape(navigator.javaEnabled.toString()) !== 'function%20javaEnabled%28%29%20%7B%20%5Bnative%20code%5D%20%7D') {" +
                        "    window.location = 'native://setSupportsJNI?%5Bfalse%5D';" +
                        "  } else {" +
                        "    detector.setSupportsJNI(true);" +
                        "  }" +
                        "}",
                // Javascript arguments
                new String[]{
                        javascriptBridgeVariable, // the detector
                });
        // The client is set before loading so it is in place when about:blank finishes and the
        // initializer has to run.
        setWebViewClient(new WebViewClientWithJSInterfaceAndControl(
                bridge,
                initializer
        ));
        // The random suffix keeps the global name unique per instance. It is registered before
        // loadUrl so the page loaded next sees it.
        addJavascriptInterface(bridge, javascriptBridgeVariable);
        loadUrl("about:blank");
    }

    /**
     * Clears the web view client and runs the initialized callback on the main thread.
     */
    protected void onInitialized() {
        // The work is posted because setSupportsJNI may be called from a bridge thread. The web
        // view client must be changed on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dropping the detection client stops later page loads from running the
                // initializer again.
                setWebViewClient(null);
                if (initializedCallback != null) {
                    initializedCallback.run();
                }
            }
        });
    }

    /**
     * onInitialized() will call this callback on the UI thread.
     */
    public void setInitializedCallback(Runnable callback) {
        // The field is read only when the posted runnable runs, so a callback set before that
        // point still gets called.
        initializedCallback = callback;
    }

    /**
     * Records the detection result and finishes initialization.
     */
    public void setSupportsJNI(boolean supportsJNI) {
        // The flag is stored before posting, so getSupportsJNI already returns the result when the
        // callback runs.
        this.supportsJNI.set(supportsJNI);
        onInitialized();
    }

}
