// Stand-in for the Facebook SDK, which no registry serves as a plain jar: sends a game request
// through FacebookActivity (started for a result); the answer goes to the callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    /**
     * This Result has only the recipients; the SDK's Result also has getRequestId.
     */
    public static final class Result {
        private final List<String> requestRecipients;

        Result(List<String> requestRecipients) {
            this.requestRecipients = requestRecipients;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerCallback(FacebookActivity.GAME_REQUEST_REQUEST_CODE, new CallbackManager.ResultHandler() {
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data != null && data.hasExtra(FacebookActivity.EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
                } else {
                    List<String> to = (data == null) ? null : data.getStringArrayListExtra(FacebookActivity.EXTRA_TO);
                    callback.onSuccess(new Result(to != null ? to : new ArrayList<String>()));
                }
            }
        });
    }

    /**
     * The content is sent as given, with no check that a message is set, whereas the SDK's
     * validation rejects a game request without one.
     */
    public void show(GameRequestContent content) {
        Bundle fields = new Bundle();
        fields.putString("message", content.getMessage());
        if (content.getTitle() != null) {
            fields.putString("title", content.getTitle());
        }
        if (content.getTo() != null) {
            fields.putString("to", content.getTo());
        }
        if (content.getFilters() != null) {
            fields.putString("filters", content.getFilters().name().toLowerCase());
        }
        FacebookActivity.start(activity, FacebookActivity.ACTION_GAME_REQUEST, fields, FacebookActivity.GAME_REQUEST_REQUEST_CODE);
    }
}
