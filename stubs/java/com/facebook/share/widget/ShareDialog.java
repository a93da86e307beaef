// Stand-in for the Facebook SDK, which no registry serves as a plain jar: shows a link for the
// user to share through FacebookActivity (started for a result); the answer goes to the callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(FacebookActivity.SHARE_REQUEST_CODE, new CallbackManager.ResultHandler() {
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data != null && data.hasExtra(FacebookActivity.EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
                } else {
                    callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_POST_ID)));
                }
            }
        });
    }

    /**
     * This always opens FacebookActivity; the SDK's ShareDialog picks between the native app and
     * web dialogs by mode and also offers canShow.
     */
    public void show(ShareLinkContent content) {
        Bundle fields = new Bundle();
        putIfSet(fields, "name", content.getContentTitle());
        putIfSet(fields, "link", content.getContentUrl());
        putIfSet(fields, "description", content.getContentDescription());
        putIfSet(fields, "picture", content.getImageUrl());
        FacebookActivity.start(activity, FacebookActivity.ACTION_SHARE, fields, FacebookActivity.SHARE_REQUEST_CODE);
    }

    private static void putIfSet(Bundle fields, String key, Object value) {
        if (value != null) {
            fields.putString(key, value.toString());
        }
    }
}
