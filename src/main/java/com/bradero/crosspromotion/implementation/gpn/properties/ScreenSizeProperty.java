/*
 * Sends a width and height to the ad page as the "screenSize" property, whose value is a JSON
 * object holding both numbers.
 */
package com.bradero.crosspromotion.implementation.gpn.properties;

import com.bradero.crosspromotion.implementation.gpn.JavaScriptProperty;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ScreenSizeProperty extends JavaScriptProperty {
	private final int width;
	private final int height;

	public ScreenSizeProperty(int width, int height) {
		super("screenSize");
		this.width = width;
		this.height = height;
	}

	@Override
	public Object getValue() {
		Map<String, Object> size = new HashMap<String, Object>();
		size.put("width", width);
		size.put("height", height);
		// In the change event this becomes, e.g., {"screenSize": {"width": 720, "height": 1280}}.
		return new JSONObject(size);
	}
}
