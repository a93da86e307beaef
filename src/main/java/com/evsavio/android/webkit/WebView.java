package com.evsavio.android.webkit;

import android.content.Context;

/**
 * The SDK's base web view.
 */
public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        super(context);
    }
}
