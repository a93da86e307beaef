/*
 * Tracks running JavaScript commands. executeCommand registers a command and wraps the caller's
 * listener so that each cancel, fail or finish callback first reaches the caller and then drops
 * the command from the list. Cancelling works on one command, on one by id, or on all at once, and
 * destroy cancels all.
 */
package com.bradero.crosspromotion.implementation.gpn;

import com.bradero.crosspromotion.implementation.Destroyable;
import com.bradero.crosspromotion.implementation.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class JavaScriptCommandManager implements Destroyable {
	private List<JavaScriptCommand> commands;

	public JavaScriptCommandManager() {
		commands = new ArrayList<JavaScriptCommand>();
	}

	private void notifyCommandFinish(JavaScriptCommand command) {
		command.setListener(null);

		commands.remove(command);
	}

	public void cancelAllCommands() {
		if (commands.size() > 0) {
			Log.d("Cancel all commands: %d", commands.size());

			// A cancel may fire the wrapper's callback, which removes entries from commands, so
			// the loop runs over a copy.
			List<JavaScriptCommand> cancelCommands = new ArrayList<JavaScriptCommand>(commands);
			for (JavaScriptCommand command : cancelCommands) {
				if (!command.isCancelled()) {
					command.cancel();
				}
			}

			// Clearing afterwards also drops commands that were already cancelled or did not
			// report back.
			commands.clear();
		}
	}

	public boolean cancelCommand(JavaScriptCommand command) {
		if (!command.isCancelled()) {
			Log.d("Cancel command: '%s' params: %s", command.getType(),
					command.getParams());

			command.cancel();
			return true;
		}

		return false;
	}

	public boolean cancelCommand(String id) {
		for (JavaScriptCommand command : commands) {
			// Returns at the first match, so iteration stops before a cancel can change the list
			// under it.
			if (command.getId().equals(id)) {
				return cancelCommand(command);
			}
		}

		return false;
	}

	@Override
	public void destroy() {
		cancelAllCommands();
	}

	public void executeCommand(JavaScriptCommand command, final JavaScriptCommandListener listener) {
		if (listener == null) {
			throw new NullPointerException("listener is null");
		}

		Log.d("Execute command: '%s' params: %s", command.getType(),
				command.getParams());

		commands.add(command);
		command.setListener(new JavaScriptCommandListener() {

			@Override
			public void onCommandCancel(JavaScriptCommand command) {
				listener.onCommandCancel(command);

				notifyCommandFinish(command);
			}

			@Override
			public void onCommandFail(JavaScriptCommand command,
					Throwable throwable) {
				listener.onCommandFail(command, throwable);

				notifyCommandFinish(command);
			}

			@Override
			public void onCommandFinish(JavaScriptCommand command) {
				listener.onCommandFinish(command);

				notifyCommandFinish(command);
			}
		});

		try {
			command.execute();
		} catch (Exception e) {
			Log.logException(e, "Error while executing command");

			// Detaching the wrapper first means the caller hears of this failure only through the
			// direct call below.
			command.setListener(null);
			listener.onCommandFail(command, e);
			notifyCommandFinish(command);
		}
			
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<JavaScriptCommand> getCommands() {
		return commands;
	}

	public int getSize() {
		return commands.size();
	}
}
