// Stand-in for the Amazon Mobile Ads SDK, which no registry serves: a banner view. loadAd fails
// with REQUEST_ERROR when no app key is registered; otherwise it fills the view with a plain banner
// (marked "Test Ad" in test mode) and reports it loaded. Answers reach the listener on the main
// thread, as the SDK's do.
package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdLayout extends FrameLayout {
    private final AdSize adSize;
    private AdListener listener;
    private boolean loading;

    public AdLayout(Activity activity, AdSize size) {
        super(activity);
        adSize = size;
    }

    public void setListener(AdListener aListener) {
        listener = aListener;
    }

    /** Releases the view: its listener hears nothing more. */
    public void destroy() {
        listener = null;
    }

    /** False while an earlier request is still being answered. */
    public boolean loadAd(AdTargetingOptions options) {
        if (loading) {
            return false;
        }
        loading = true;
        final String appKey = AdRegistration.appKey();
        final boolean testing = AdRegistration.isTesting();
        AdRegistration.log("loadAd with app key " + appKey);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                loading = false;
                if (appKey == null || appKey.length() == 0) {
                    if (listener != null) {
                        listener.onAdFailedToLoad(AdLayout.this, new AdError(AdError.ErrorCode.REQUEST_ERROR, "No application key has been set"));
                    }
                    return;
                }
                removeAllViews();
                TextView banner = new TextView(getContext());
                banner.setText(testing ? "Test Ad" : "Ad");
                banner.setGravity(Gravity.CENTER);
                banner.setTextColor(Color.WHITE);
                banner.setBackgroundColor(Color.rgb(0x23, 0x2f, 0x3e));
                float density = getResources().getDisplayMetrics().density;
                addView(banner, new FrameLayout.LayoutParams((int) (adSize.width * density), (int) (adSize.height * density), Gravity.CENTER));
                if (listener != null) {
                    listener.onAdLoaded(AdLayout.this, new AdProperties(AdProperties.AdType.IMAGE_BANNER));
                }
            }
        });
        return true;
    }
}
