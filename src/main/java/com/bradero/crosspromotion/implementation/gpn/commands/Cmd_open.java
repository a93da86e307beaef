package com.bradero.crosspromotion.implementation.gpn.commands;

import android.content.Intent;
import android.net.Uri;

import com.bradero.crosspromotion.implementation.gpn.HtmlAdView;
import com.bradero.crosspromotion.implementation.gpn.JavaScriptCommand;
import com.bradero.crosspromotion.implementation.utils.Log;

/**
 * Opens the advertised address (e.g. a store page) outside the application.
 */
public class Cmd_open extends JavaScriptCommand
{
	private static String PARAM_URL = "url";

	@Override
	public void execute()
	{
		final String url = getStringParam(PARAM_URL);

		if (url == null)
		{
			Log.e("Missing required param: '%s'", PARAM_URL);
			finishWithError(null);
			return;
		}

		final HtmlAdView view = getView();
		// The view's context may be the application context, so the activity needs a new task.
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		view.getContext().startActivity(intent);
		view.onAdLeaveApplication();

		super.execute();
	}
}
