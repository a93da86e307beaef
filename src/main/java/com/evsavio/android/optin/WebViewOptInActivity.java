/*
 * Shows the web-based opt-in dialog and reports the user's answer when it closes. setOptInResponse
 * tags each answer as coming from a dialog and keeps it; finish passes a kept answer to the
 * inherited singleton. The answer and a save time go into the saved-instance bundle. A recreated
 * activity restores the answer and closes at once if the save is more than two minutes old.
 */
package com.evsavio.android.optin;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.evsavio.android.rewards.NotificationActivity;
import com.evsavio.android.util.PeriodicTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a WebView-based opt-in dialog.
 */
public class WebViewOptInActivity extends NotificationActivity {

   private OptInResponse optInResponse;

   @Override
   public void finish() {
      super.finish();
      if (optInResponse != null) {
         // Without an answer, dismissal is not reported.
         mSingleton.onOptInDialogDismissed(optInResponse);
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (savedInstanceState != null) {
         /* Restore the opt-in response saved before the activity was recreated. */
         String jsonStr = savedInstanceState.getString("optInResponse");
         if (jsonStr != null) {
            try {
               this.optInResponse = new OptInResponse(new JSONObject(jsonStr));
            } catch (JSONException e) {
               // After a parse failure the answer stays null, so finish will not report it.
               Log.e("WebViewOptInActivity", "Unable to deserialize opt-in state", e);
            }
         }

         /* Close the dialog if the saved state is older than two minutes. */
         Long latestStateTimestamp = savedInstanceState.getLong("timestamp");
         // Same clock as onSaveInstanceState; elapsedRealtime counts from boot and does not jump
         // when wall-clock time changes.
         long currentTime = SystemClock.elapsedRealtime();
         if (PeriodicTask.timeHasElapsed(currentTime, latestStateTimestamp, 120000L)) {
            // Closing here still reports a restored answer, since finish checks the field set just
            // above.
            finish();
         }
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      outState.putLong("timestamp", SystemClock.elapsedRealtime());
      if (optInResponse != null) {
         outState.putString("optInResponse", optInResponse.toJson().toString());
      }
   }

   @Override
   protected void setOptInResponse(OptInResponse response) {
      // Tagged before the base class sees it, so the base class and the kept field both carry the
      // dialog counts; setSource throws if the opt-in state is null.
      response.setSource(OptInResponse.SOURCE_DIALOG, mSingleton.getOptInState());
      super.setOptInResponse(response);
      this.optInResponse = response;
   }

}
