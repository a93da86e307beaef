/*
 * Describes an opt-in prompt shown as a native dialog by NativeOptInActivity. validateProperties
 * declares which JSON keys the properties may hold, their types and which are required, and turns
 * a failed check into a JSONException. buildIntent copies the text properties into intent extras
 * and converts each optional color array into an int array extra.
 */
package com.evsavio.android.optin;

import android.content.Context;
import android.content.Intent;

import com.evsavio.android.json.JsonObjectValidator;
import com.evsavio.android.json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeOptIn extends OptIn {

	/**
	 * Keys read from the properties JSON; buildIntent maps each to the matching
	 * NativeOptInActivity extra.
	 */
	public static final String PROPERTY_TITLE = "title";
	public static final String PROPERTY_MESSAGE_TEXT = "messageText";
	public static final String PROPERTY_MESSAGE_BACKGROUND_COLORS = "messageBgColors";
	public static final String PROPERTY_ALLOW_BUTTON_TEXT = "allowButtonText";
	public static final String PROPERTY_ALLOW_BUTTON_BACKGROUND_COLORS = "allowButtonBgColors";
	public static final String PROPERTY_DISALLOW_BUTTON_TEXT = "disallowButtonText";
	public static final String PROPERTY_DISALLOW_BUTTON_BACKGROUND_COLORS = "disallowButtonBgColors";
	public static final String PROPERTY_CONTEXT = "context";

	public NativeOptIn(JSONObject properties) throws JSONException {
		super(properties);
	}

	@Override
	public Intent buildIntent(Context context) {
		Intent intent = new Intent(context, NativeOptInActivity.class);

		try {
			// The context is optional: optString gives an empty string when it is absent, so this
			// extra is always set. The required texts use getString, which throws if a key is
			// missing, and that is rethrown below as IllegalStateException.
			intent.putExtra(NativeOptInActivity.EXTRA_SERVER_CONTEXT, mProperties.optString(PROPERTY_CONTEXT));
			intent.putExtra(NativeOptInActivity.EXTRA_TITLE, mProperties.getString(PROPERTY_TITLE));
			intent.putExtra(NativeOptInActivity.EXTRA_MESSAGE_TEXT, mProperties.getString(PROPERTY_MESSAGE_TEXT));

			JSONArray messageBackgroundColorsJson = mProperties.optJSONArray(PROPERTY_MESSAGE_BACKGROUND_COLORS);
			// A color extra is added only when its array exists, because the activity applies
			// colors only when it finds the extra.
			if (messageBackgroundColorsJson != null) {
				intent.putExtra(NativeOptInActivity.EXTRA_MESSAGE_BACKGROUND_COLORS, JsonUtils.intArrayFromJson(messageBackgroundColorsJson));
			}
			intent.putExtra(NativeOptInActivity.EXTRA_ALLOW_BUTTON_TEXT, mProperties.getString(PROPERTY_ALLOW_BUTTON_TEXT));

			JSONArray allowButtonBgColorsJson = mProperties.optJSONArray(PROPERTY_ALLOW_BUTTON_BACKGROUND_COLORS);
			if (allowButtonBgColorsJson != null) {
				intent.putExtra(NativeOptInActivity.EXTRA_ALLOW_BUTTON_BACKGROUND_COLORS, JsonUtils.intArrayFromJson(allowButtonBgColorsJson));
			}
			intent.putExtra(NativeOptInActivity.EXTRA_DISALLOW_BUTTON_TEXT, mProperties.getString(PROPERTY_DISALLOW_BUTTON_TEXT));

			JSONArray disallowButtonBgColorsJson = mProperties.optJSONArray(PROPERTY_DISALLOW_BUTTON_BACKGROUND_COLORS);
			if (disallowButtonBgColorsJson != null) {
				intent.putExtra(NativeOptInActivity.EXTRA_DISALLOW_BUTTON_BACKGROUND_COLORS, JsonUtils.intArrayFromJson(disallowButtonBgColorsJson));
			}
		} catch (JSONException e) {
			throw new IllegalStateException("Unable to build intent from object state", e);
		}

		return intent;
	}

	@Override
	protected void validateProperties(JSONObject properties) throws JSONException {
		JsonObjectValidator validator = new JsonObjectValidator();
		validator.registerKey(PROPERTY_CONTEXT, String.class, false, false);
		// The keys registered with true here are the ones buildIntent reads with getString, and
		// the ones registered false are read with optString or optJSONArray.
		validator.registerKey(PROPERTY_TITLE, String.class, true, false);
		validator.registerKey(PROPERTY_MESSAGE_TEXT, String.class, true, false);
		validator.registerKey(PROPERTY_MESSAGE_BACKGROUND_COLORS, JSONArray.class, false, false);
		validator.registerKey(PROPERTY_ALLOW_BUTTON_TEXT, String.class, true, false);
		validator.registerKey(PROPERTY_ALLOW_BUTTON_BACKGROUND_COLORS, JSONArray.class, false, false);
		validator.registerKey(PROPERTY_DISALLOW_BUTTON_TEXT, String.class, true, false);
		validator.registerKey(PROPERTY_DISALLOW_BUTTON_BACKGROUND_COLORS, JSONArray.class, false, false);

		JsonObjectValidator.ValidationResult validationResult = validator.validate(properties, false);
		// The validator's error description becomes the message of the JSONException thrown to the
		// caller.
		if (validationResult.isError()) {
			throw new JSONException(validationResult.getErrorDescription());
		}
	}
}
