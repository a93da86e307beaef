/*
 * Handles a script command that asks the ad view to cancel another pending command, identified by
 * the command's own "commandId" parameter.
 */
package com.bradero.crosspromotion.implementation.gpn.commands;

import com.bradero.crosspromotion.implementation.gpn.HtmlAdView;
import com.bradero.crosspromotion.implementation.gpn.JavaScriptCommand;
import com.bradero.crosspromotion.implementation.utils.Log;

public class Cmd_cancel extends JavaScriptCommand
{
	private static String PARAM_COMMAND_ID = "commandId";
	
	@Override
	public void execute()
	{
		final String commandId = getStringParam(PARAM_COMMAND_ID);

		// Without an id, the command ends through finishWithError and returns early, so
		// super.execute is skipped and no view is touched.
		if (commandId == null)
		{
			Log.e("Missing required param: '%s'", PARAM_COMMAND_ID);
			finishWithError(null);
			return;
		}
		
		final HtmlAdView view = getView();
		view.tryCancelCommandWithId(commandId);

		super.execute();
	}
}
