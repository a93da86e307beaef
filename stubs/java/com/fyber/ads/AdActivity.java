/*
 * Stand-in for the Fyber SDK, which no registry serves: the screen an ad intent from a requester
 * opens (the offer wall or a rewarded video). It shows which ad the stand-in server handed out;
 * "Close" finishes with RESULT_OK, Back with RESULT_CANCELED.
 * Manifest: <activity android:name="com.fyber.ads.AdActivity" />
 */
package com.fyber.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fyber.Fyber;

public class AdActivity extends Activity {
    public static final String EXTRA_FORMAT = "com.fyber.ads.FORMAT";
    public static final String EXTRA_AD_ID = "com.fyber.ads.AD_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String format = getIntent().getStringExtra(EXTRA_FORMAT);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(format + ": " + getIntent().getStringExtra(EXTRA_AD_ID));
        layout.addView(text);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fyber fyber = Fyber.started();
                if (AdFormat.REWARDED_VIDEO.name().equals(format) && fyber != null
                        && fyber.settings().isNotifyUserOnCompletion()) {
                    Toast.makeText(AdActivity.this, "Thanks for watching", Toast.LENGTH_SHORT).show();
                }
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }
}
