// Stand-in for the Facebook SDK, which no registry serves as a plain jar: the screen that the
// login, share and game-request dialogs start for a result (the Facebook app's part). It shows
// what is asked; on "Continue" it sends the user's consent to the dialog endpoints of the Graph
// address (facebook.graph.url: dialog/oauth, dialog/feed, dialog/apprequests) and returns the
// reply as its result; "Cancel" or Back returns RESULT_CANCELED. The answer reaches the app's
// onActivityResult, which hands it to its CallbackManager.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookActivity extends Activity {
    public static final String ACTION_LOGIN = "com.facebook.standin.LOGIN";
    public static final String ACTION_SHARE = "com.facebook.standin.SHARE";
    public static final String ACTION_GAME_REQUEST = "com.facebook.standin.GAME_REQUEST";

    // Request codes of the three dialogs (at most 16 bits, as FragmentActivity requires).
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final int SHARE_REQUEST_CODE = 64207;
    public static final int GAME_REQUEST_REQUEST_CODE = 64210;

    // Result extras. An error extra means the dialog failed.
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_TO = "to";

    /** Starts this screen for a result; the extras are the dialog's fields (strings). */
    public static void start(Activity activity, String action, Bundle fields, int requestCode) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.setAction(action);
        intent.putExtras(fields);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle fields = (getIntent().getExtras() != null) ? getIntent().getExtras() : new Bundle();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        StringBuilder sb = new StringBuilder("Facebook: ").append(getIntent().getAction());
        for (String key : fields.keySet()) {
            sb.append('\n').append(key).append(": ").append(fields.get(key));
        }
        text.setText(sb);
        layout.addView(text);
        Button ok = new Button(this);
        ok.setText("Continue");
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setEnabled(false);
                consent(fields);
            }
        });
        layout.addView(ok);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }

    private void consent(Bundle fields) {
        final String action = getIntent().getAction();
        String path = ACTION_LOGIN.equals(action) ? "dialog/oauth" : ACTION_SHARE.equals(action) ? "dialog/feed" : "dialog/apprequests";
        Bundle params = new Bundle();
        for (String key : fields.keySet()) {
            params.putString(key, fields.getString(key));
        }
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), path, params, HttpMethod.POST);
        request.setCallback(new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {
                Intent data = new Intent();
                JSONObject json = response.getJSONObject();
                if (response.getError() != null) {
                    data.putExtra(EXTRA_ERROR, response.getError().getErrorMessage());
                } else if (ACTION_LOGIN.equals(action)) {
                    data.putExtra(EXTRA_ACCESS_TOKEN, json.optString("access_token"));
                    data.putStringArrayListExtra(EXTRA_PERMISSIONS, strings(json.optJSONArray("permissions")));
                } else if (ACTION_SHARE.equals(action)) {
                    data.putExtra(EXTRA_POST_ID, json.optString("post_id"));
                } else {
                    data.putStringArrayListExtra(EXTRA_TO, strings(json.optJSONArray("to")));
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });
        request.executeAsync();
    }

    private static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
