/*
 * Base for controllers bound to a single HtmlAdView, exposing the view and its context to
 * subclasses.
 */
package com.bradero.crosspromotion.implementation.gpn;

import android.content.Context;

import com.bradero.crosspromotion.implementation.Destroyable;

public class Controller implements Destroyable {
	private HtmlAdView view;

	protected Controller(HtmlAdView view) {
		// Rejecting null here keeps getContext from dereferencing null.
		if (view == null) {
			throw new NullPointerException("view is null");
		}

		this.view = view;
	}
	
	@Override
	public void destroy() {
	}
	
	protected Context getContext() {
		return view.getContext();
	}
	
	protected HtmlAdView getView() {
		return view;
	}
}
