// Stand-in for the Facebook SDK, which no registry serves as a plain jar: login asks for
// permissions through FacebookActivity (started for a result); the answer becomes the current
// AccessToken (in memory only) and goes to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(FacebookActivity.LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data == null || data.hasExtra(FacebookActivity.EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data == null ? "no login result" : data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
                } else {
                    ArrayList<String> permissions = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
                    AccessToken token = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN),
                            permissions != null ? permissions : new ArrayList<String>());
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult());
                }
            }
        });
    }

    /**
     * Read and publish logins take the same path here, with no check on which permissions are
     * asked, unlike the Facebook SDK, which rejects publish permissions in a read login and read
     * permissions in a publish login.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        Bundle fields = new Bundle();
        fields.putString("client_id", FacebookSdk.getApplicationId());
        fields.putString("scope", android.text.TextUtils.join(",", permissions));
        FacebookActivity.start(activity, FacebookActivity.ACTION_LOGIN, fields, FacebookActivity.LOGIN_REQUEST_CODE);
    }
}
