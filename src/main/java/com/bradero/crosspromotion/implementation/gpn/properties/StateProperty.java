/*
 * Sends the ad view's display state to the page as the "state" property, a lower-case string such
 * as "hidden" or "presented".
 */
package com.bradero.crosspromotion.implementation.gpn.properties;

import com.bradero.crosspromotion.implementation.gpn.HtmlAdViewState;
import com.bradero.crosspromotion.implementation.gpn.JavaScriptProperty;

public class StateProperty extends JavaScriptProperty {
	private final HtmlAdViewState state;

	public StateProperty(HtmlAdViewState state) {
		super("state");
		this.state = state;
	}

	@Override
	public Object getValue() {
		return state.getJavaScriptValue();
	}
}
