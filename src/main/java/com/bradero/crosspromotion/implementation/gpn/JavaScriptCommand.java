package com.bradero.crosspromotion.implementation.gpn;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * A command sent by the ad page. Commands are made by HtmlAdView from the class
 * "commands.Cmd_&lt;type&gt;" (public no-argument constructor) and run by
 * JavaScriptCommandManager. execute() of this base class finishes the command; a subclass does its
 * work and then calls super.execute(), or finishWithError().
 */
public abstract class JavaScriptCommand {
	private String id;
	private String type;
	private JSONObject params;
	private WeakReference<HtmlAdView> viewRef;
	private JavaScriptCommandListener listener;
	private boolean cancelled;

	public void execute() {
		if (listener != null) {
			listener.onCommandFinish(this);
		}
	}

	public void cancel() {
		cancelled = true;
		if (listener != null) {
			listener.onCommandCancel(this);
		}
	}

	protected void finishWithError(Throwable throwable) {
		if (listener != null) {
			listener.onCommandFail(this, throwable);
		}
	}

	public String getId() {
		return id;
	}

	public Object getParams() {
		return params;
	}

	/**
	 * @return the parameter as a string, or null if the page did not send it.
	 */
	protected String getStringParam(String name) {
		if (params == null || params.isNull(name)) {
			return null;
		}
		return params.optString(name);
	}

	public String getType() {
		return type;
	}

	/**
	 * @return the view the command came from, or null once that view is gone.
	 */
	protected HtmlAdView getView() {
		return viewRef != null ? viewRef.get() : null;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	void setId(String id) {
		this.id = id;
	}

	void setListener(JavaScriptCommandListener listener) {
		this.listener = listener;
	}

	void setParams(JSONObject params) {
		this.params = params;
	}

	void setType(String type) {
		this.type = type;
	}

	void setView(HtmlAdView view) {
		this.viewRef = new WeakReference<HtmlAdView>(view);
	}
}
