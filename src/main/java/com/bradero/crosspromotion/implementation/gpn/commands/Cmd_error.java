/*
 * Handles a script command that reports a failure: it logs the supplied message and, when a view
 * is attached, reports the ad page as failed before completing normally.
 */
package com.bradero.crosspromotion.implementation.gpn.commands;

import com.bradero.crosspromotion.implementation.gpn.HtmlAdView;
import com.bradero.crosspromotion.implementation.gpn.JavaScriptCommand;
import com.bradero.crosspromotion.implementation.utils.Log;

public class Cmd_error extends JavaScriptCommand
{
	@Override
	public void execute()
	{
		final String msg = getStringParam("msg");
		Log.e("Command failed: %s", msg);

		final HtmlAdView view = getView();
		if (view != null)
		{
			view.onAdPageFail(null);
		}
		super.execute();
	}
}
