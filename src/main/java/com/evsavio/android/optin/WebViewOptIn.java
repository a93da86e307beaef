/*
 * Opt-in whose only property is a url, which is either JSON null or an http URI; it is shown by
 * WebViewOptInActivity, which receives the url as an intent extra.
 */
package com.evsavio.android.optin;

import android.content.Context;
import android.content.Intent;

import com.evsavio.android.json.JsonObjectValidator;
import com.evsavio.android.net.UriUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opt-In dialog containing a web page.
 */
public class WebViewOptIn extends OptIn {

   public static final String PROPERTY_URL = "url";

   public WebViewOptIn(JSONObject properties) throws JSONException {
      super(properties);
   }

   @Override
   public Intent buildIntent(Context context) {
      String url = getUrl();
      // A null url means there is nothing to show, so no intent is built and getIntent also
      // returns null.
      if (url == null) {
         return null;
      }

      Intent intent = new Intent(context, WebViewOptInActivity.class);
      intent.putExtra("url", url);
      return intent;
   }

   public String getUrl() {
      try {
         // JSON null becomes a Java null rather than a string.
         return mProperties.isNull(PROPERTY_URL) ? null : mProperties.getString(PROPERTY_URL);
      } catch (JSONException e) {
         /* This exception should never occur, since validateProperties() would have thrown
          * an exception in the constructor if it did. */
         throw new IllegalStateException("Missing url", e);
      }
   }

   @Override
   protected void validateProperties(JSONObject properties) throws JSONException {
      JsonObjectValidator validator = new JsonObjectValidator();
      validator.registerKey(PROPERTY_URL, String.class, true, true);
      JsonObjectValidator.ValidationResult result = validator.validate(properties, false);
      if (result.isError()) {
         throw new JSONException(result.getErrorDescription());
      }
      // Past validation the value is either JSONObject.NULL or cast to String; only non-null
      // values are checked as http URIs.
      Object url = properties.get(PROPERTY_URL);
      if (url != JSONObject.NULL && !UriUtils.isHttpUri((String) url)) {
         throw new JSONException("Invalid URL: " + url);
      }
   }

}
