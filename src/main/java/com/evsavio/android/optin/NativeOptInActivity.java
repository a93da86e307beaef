package com.evsavio.android.optin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.evsavio.android.PCSingleton;
import com.evsavio.android.app.ActivityUtils;
import com.evsavio.android.util.PeriodicTask;

import org.xml.sax.XMLReader;

public class NativeOptInActivity extends Activity implements DialogInterface.OnClickListener {

	/**
	 * Replaces an <applicationName> tag in HTML text with the app's label. Only the opening tag
	 * inserts text.
	 */
	private static class ApplicationNameTagHandler implements Html.TagHandler {

		private final Context context;

		private ApplicationNameTagHandler(Context context) {
			if (context == null)
				throw new NullPointerException("context cannot be null");
			this.context = context;
		}

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (opening && tag.equals("applicationName")) {
				CharSequence applicationLabel = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
				output.append(applicationLabel);
			}
		}
	}

	/**
	 * The intent extra key pointing to an integer representing the theme to
	 * apply to the activity.
	 */
	public static final String EXTRA_THEME = "theme";

	/**
	 * The intent extra key pointing to the path of a notification background
	 * asset.
	 */
	public static final String EXTRA_BACKGROUND_PATH = "bgPath";

	public static final String EXTRA_SERVER_CONTEXT = "serverContext";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE_TEXT = "messageText";

	/**
	 * Optional: colors are applied in a top-down linear gradient, or as a
	 * solid color if only one is given.
	 */
	public static final String EXTRA_MESSAGE_BACKGROUND_COLORS = "messageBgColors";

	public static final String EXTRA_ALLOW_BUTTON_TEXT = "allowButtonText";

	/**
	 * Optional: colors are applied in a top-down linear gradient, or as a
	 * solid color if only one is given.
	 */
	public static final String EXTRA_ALLOW_BUTTON_BACKGROUND_COLORS = "allowButtonBgColors";
	public static final String EXTRA_DISALLOW_BUTTON_TEXT = "disallowButtonText";

	/**
	 * Optional: colors are applied in a top-down linear gradient, or as a
	 * solid color if only one is given.
	 */
	public static final String EXTRA_DISALLOW_BUTTON_BACKGROUND_COLORS = "disallowButtonBgColors";

	private boolean started;
	private PCSingleton pcSingleton;
	private AlertDialog alert;

	private static void applyBackgroundColors(View view, int[] colors) {
		// One color gives a solid fill. Two or more give a top-to-bottom gradient.
		if (colors.length == 1) {
			view.setBackgroundColor(colors[0]);
		} else {
			view.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button other than positive counts as opt-out. The dialog is not cancelable, so only
		// the two buttons reach here.
		final boolean optedIn = which == DialogInterface.BUTTON_POSITIVE;

		final Intent notificationIntent = getIntent();

		// Handle opt in response
		OptInResponse response = new OptInResponse(optedIn, notificationIntent.getStringExtra(EXTRA_SERVER_CONTEXT));
		// Order matters: the response is recorded first, then dismissal and closing are reported,
		// and only then does the activity finish.
		response.setSource("dialog", pcSingleton.getOptInState());
		pcSingleton.setOptInResponse(response);
		pcSingleton.onOptInDialogDismissed(response);

		// Report that the notification was closed
		pcSingleton.onNotificationClosed(notificationIntent);

		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so on a mismatch the process ends before any setup.
		verifySignature();
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			final Long timestamp = savedInstanceState.getLong("timestamp");
			// A time window of 2 minutes is used for recreation logic after
			// onSaveInstanceState(Bundle) is called.
			if (PeriodicTask.timeHasElapsed(SystemClock.elapsedRealtime(), timestamp, 2 * 60 * 1000L)) {
				finish();
				return;
			}
		}

		// Get singleton instance
		pcSingleton = PCSingleton.getInstance();

		// Fetch extras
		final Intent intent = getIntent();

		// Set theme
		int theme = intent.getIntExtra(EXTRA_THEME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// Set before any view or dialog exists. The translucent default leaves only the dialog
		// visible.
		setTheme(theme);

		ActivityUtils.addNotificationBackgroundOverlay(this, EXTRA_BACKGROUND_PATH, null, null);
		ApplicationNameTagHandler tagHandler = new ApplicationNameTagHandler(this);
		// Build opt-in dialog
		PackageManager pm = getPackageManager();
		// Every text extra is read as HTML. Not cancelable, so the user must choose and onClick
		// always records a response.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(pm.getApplicationIcon(getApplicationInfo())).setTitle(Html.fromHtml(intent.getStringExtra(EXTRA_TITLE), null, tagHandler))
				.setPositiveButton(Html.fromHtml(intent.getStringExtra(EXTRA_ALLOW_BUTTON_TEXT), null, tagHandler), this).setNegativeButton(Html.fromHtml(intent.getStringExtra(EXTRA_DISALLOW_BUTTON_TEXT), null, tagHandler), this).setCancelable(false);
		alert = builder.create();

		// Create message text view
		final TextView messageView = new TextView(this);
		messageView.setText(Html.fromHtml(intent.getStringExtra(EXTRA_MESSAGE_TEXT), null, tagHandler));
		// Makes links in the message text clickable.
		messageView.setMovementMethod(LinkMovementMethod.getInstance());

		// Add background colors if necessary
		if (intent.hasExtra(EXTRA_MESSAGE_BACKGROUND_COLORS))
			applyBackgroundColors(messageView, intent.getIntArrayExtra(EXTRA_MESSAGE_BACKGROUND_COLORS));

		// Display the opt-in dialog
		alert.setView(messageView);
		alert.show();

		// Add button background colors
		if (intent.hasExtra(EXTRA_ALLOW_BUTTON_BACKGROUND_COLORS))
			applyBackgroundColors(alert.getButton(DialogInterface.BUTTON_POSITIVE), intent.getIntArrayExtra(EXTRA_ALLOW_BUTTON_BACKGROUND_COLORS));

		// getButton returns buttons only after show(), so button colors are applied after it.
		if (intent.hasExtra(EXTRA_DISALLOW_BUTTON_BACKGROUND_COLORS))
			applyBackgroundColors(alert.getButton(DialogInterface.BUTTON_NEGATIVE), intent.getIntArrayExtra(EXTRA_DISALLOW_BUTTON_BACKGROUND_COLORS));
	}

	@Override
	protected void onDestroy() {
		// The dialog's window belongs to this activity, so it goes with it.
		if (alert != null)
			alert.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		/*
		 * Persist the time at which this activity saves its state, so that the
		 * activity can be finished upon restore on the basis of the elapsed
		 * time since state was saved.
		 */
		outState.putLong("timestamp", SystemClock.elapsedRealtime());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart repeats on every return to the foreground; the flag reports the display once per
		// instance.
		if (!started) {
			started = true;
			pcSingleton.onNotificationDisplayed(getIntent());
		}
	}

	/**
	 * Kills the process if the package signature does not match the expected
	 * hash.
	 */
	private void verifySignature() {
		try {
			// Compares the hash of the first signing certificate with a fixed value and kills this
			// process on a mismatch.
			if (1961694519 != getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode()) {
				android.os.Process.killProcess(android.os.Process.myPid());
				int crash = 0 / 0;
			}
		} catch (Throwable t) {
			// Any failure here is rethrown unchanged, checked or not.
			throw rethrowUnchecked(t);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// Erasure makes this cast unchecked, so checked throwables escape without a throws clause.
		// The return type lets callers write "throw".
		throw (T) thrown;
	}
}
