package com.bradero.crosspromotion.implementation.gpn;

import java.util.Locale;

/**
 * Display state of an ad view, as the ad page sees it: the lower-case name.
 */
public enum HtmlAdViewState {
	Hidden,
	Presented;

	public String getJavaScriptValue() {
		return name().toLowerCase(Locale.US);
	}
}
