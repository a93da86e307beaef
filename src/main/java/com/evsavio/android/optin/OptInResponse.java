/*
 * Holds a user's opt-in answer as one JSON state object that serves both as storage and as the
 * serialized form. It is built either from a flag and an optional server context, or from saved
 * state that must first pass validateState. Getters read keys with defaults, setSource records
 * where the answer came from, and toJson passes the state through JsonUtils.copy for saving.
 */
package com.evsavio.android.optin;

import com.evsavio.android.json.JsonObjectValidator;
import com.evsavio.android.json.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OptInResponse {

   public static final String SOURCE_DIALOG = "dialog";
   public static final String SOURCE_WEBVIEW = "webview";

   public static final String STATE_KEY_OPTED_IN = "optedIn";

   public static final String STATE_KEY_SERVER_CONTEXT = "serverContext";

   public static final String STATE_KEY_SOURCE = "source";

   public static final String STATE_KEY_SOURCE_PARAMS = "sourceParams";

   private final JSONObject state;

   public OptInResponse(JSONObject serializedState) {
      // Invalid state throws before anything is kept; the passed object itself becomes the state.
      validateState(serializedState);
      state = serializedState;
   }

   public OptInResponse(boolean optedIn, String serverContext) {
      state = new JSONObject();
      try {
         state.put(STATE_KEY_OPTED_IN, optedIn);
         // A null context leaves the key absent, and getServerContext then reports null.
         if (serverContext != null) {
            state.put(STATE_KEY_SERVER_CONTEXT, serverContext);
         }
      } catch (JSONException e) {
         throw new IllegalArgumentException(e);
      }
   }

   public static void validateState(JSONObject jsonObject) {
      JsonObjectValidator validator = new JsonObjectValidator();
      validator.registerKey(STATE_KEY_OPTED_IN, Boolean.class, true, false);
      validator.registerKey(STATE_KEY_SERVER_CONTEXT, String.class, false, false);
      validator.registerKey(STATE_KEY_SOURCE, String.class, false, false);
      validator.registerKey(STATE_KEY_SOURCE_PARAMS, JSONObject.class, false, false);
      // Errors surface as the unchecked IllegalStateException, not JSONException.
      JsonObjectValidator.ValidationResult result = validator.validate(jsonObject, false);
      if (result.isError()) {
         throw new IllegalStateException(result.getErrorDescription());
      }
   }

   public boolean getOptedIn() {
      // optBoolean gives false when the key is absent.
      return state.optBoolean(STATE_KEY_OPTED_IN);
   }

   public String getServerContext() {
      return state.optString(STATE_KEY_SERVER_CONTEXT, null);
   }

   public String getSource() {
      return state.optString(STATE_KEY_SOURCE, null);
   }

   public JSONObject getSourceParams() {
      return state.optJSONObject(STATE_KEY_SOURCE_PARAMS);
   }

   /**
    * Sets the source of this response; for dialogs, the display and dismissal
    * counts of the given opt-in state are stored as source parameters.
    */
   public void setSource(String source, OptInState optInState) {
      if (optInState == null) {
         throw new NullPointerException("optInState cannot be null");
      }
      try {
         // org.json removes a key put with a null value, so a null source clears any previous
         // source.
         state.put(STATE_KEY_SOURCE, source);

         // Only the dialog source records counts; any other source leaves existing sourceParams in
         // place. Example: a display count of 3 and a dismissal count of 1 give
         // {"displayCount":3,"dismissalCount":1}.
         if (SOURCE_DIALOG.equals(source)) {
             JSONObject sourceParams = new JSONObject();
             sourceParams.put("displayCount", optInState.getDisplayCount());
             sourceParams.put("dismissalCount", optInState.getDismissalCount());
             state.put(STATE_KEY_SOURCE_PARAMS, sourceParams);
         }
      } catch (JSONException e) {
         throw new IllegalArgumentException(e);
      }
   }

   public JSONObject toJson() {
      return JsonUtils.copy(state);
   }

}
