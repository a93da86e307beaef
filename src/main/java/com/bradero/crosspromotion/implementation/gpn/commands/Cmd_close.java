package com.bradero.crosspromotion.implementation.gpn.commands;

import com.bradero.crosspromotion.implementation.gpn.JavaScriptCommand;

/**
 * Closes the ad: the interstitial is hidden and its activity ends.
 */
public class Cmd_close extends JavaScriptCommand
{
	@Override
	public void execute()
	{
		getView().getDisplayController().close();

		super.execute();
	}
}
