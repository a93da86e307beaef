package com.bradero.crosspromotion.implementation.gpn;

/**
 * A named value of the ad view that is sent to the page in a change event. getValue() returns a
 * value org.json can write (a string, number, boolean or JSONObject).
 */
public abstract class JavaScriptProperty {
	private final String name;

	protected JavaScriptProperty(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract Object getValue();
}
