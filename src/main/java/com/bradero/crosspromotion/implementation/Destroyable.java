package com.bradero.crosspromotion.implementation;

/**
 * An object that holds resources (commands, views, timers) until destroy() releases them.
 */
public interface Destroyable {
	void destroy();
}
