package com.bradero.crosspromotion.implementation.gpn;

/**
 * Hears how a command ended; exactly one of these is called for each command.
 */
public interface JavaScriptCommandListener {
	void onCommandCancel(JavaScriptCommand command);

	void onCommandFail(JavaScriptCommand command, Throwable throwable);

	void onCommandFinish(JavaScriptCommand command);
}
