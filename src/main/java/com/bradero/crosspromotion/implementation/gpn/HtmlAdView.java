package com.bradero.crosspromotion.implementation.gpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bradero.crosspromotion.implementation.Destroyable;
import com.bradero.crosspromotion.implementation.gpn.properties.StateProperty;
import com.bradero.crosspromotion.implementation.utils.ClassUtils;
import com.bradero.crosspromotion.implementation.utils.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows an HTML ad page in a WebView and connects it with the SDK:
 * <ul>
 * <li>the page sends commands with CrossPromoBridge.execute(type, id, paramsJson) and hears how
 * each ended through window.crosspromo.onCommandResult(id, "finish"|"fail"|"cancel");</li>
 * <li>property changes reach the page through window.crosspromo.fireChangeEvent({name: value}).</li>
 * </ul>
 * Subclasses hear when the page has loaded, failed, or sends the user out of the application.
 */
public abstract class HtmlAdView extends FrameLayout implements Destroyable {
	public static final String JAVASCRIPT_INTERFACE_NAME = "CrossPromoBridge";
	private static final String COMMAND_CLASS_PREFIX = "com.bradero.crosspromotion.implementation.gpn.commands.Cmd_";

	private final WebView webView;
	private final JavaScriptCommandManager commandManager;
	private final DisplayController displayController;
	private final Handler handler;
	private boolean destroyed;

	private final JavaScriptCommandListener commandListener = new JavaScriptCommandListener() {
		@Override
		public void onCommandCancel(JavaScriptCommand command) {
			sendCommandResult(command, "cancel");
		}

		@Override
		public void onCommandFail(JavaScriptCommand command, Throwable throwable) {
			sendCommandResult(command, "fail");
		}

		@Override
		public void onCommandFinish(JavaScriptCommand command) {
			sendCommandResult(command, "finish");
		}
	};

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public HtmlAdView(Context context) {
		super(context);

		handler = new Handler(Looper.getMainLooper());
		commandManager = new JavaScriptCommandManager();
		displayController = new DisplayController(this);

		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new Bridge(), JAVASCRIPT_INTERFACE_NAME);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (!destroyed) {
					displayController.initializeJavaScriptState();
					onAdPageLoad();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (!destroyed) {
					onAdPageFail(new Exception("Page error " + errorCode + ": " + description));
				}
			}
		});
		addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Loads the ad page; baseUrl is the address it came from, so its relative links resolve.
	 */
	public void loadHtml(String baseUrl, String html) {
		webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
	}

	@Override
	public void destroy() {
		if (destroyed) {
			return;
		}
		// Commands still running are cancelled first, so the page hears of them while it exists.
		commandManager.destroy();
		displayController.destroy();
		destroyed = true;
		webView.destroy();
	}

	private void evaluateJavaScript(String script) {
		if (!destroyed) {
			webView.evaluateJavascript(script, null);
		}
	}

	private void executeCommand(String type, String id, String paramsJson) {
		if (destroyed) {
			return;
		}

		JavaScriptCommand command = null;
		try {
			command = ClassUtils.tryNewInstance(Class.forName(COMMAND_CLASS_PREFIX + type)
					.asSubclass(JavaScriptCommand.class));
		} catch (Exception e) {
			Log.e("Unknown command: '%s'", type);
		}
		JSONObject params = null;
		try {
			params = new JSONObject(paramsJson != null ? paramsJson : "{}");
		} catch (Exception e) {
			Log.e("Invalid params of command '%s': %s", type, paramsJson);
		}

		if (command == null || params == null) {
			sendCommandResult(id, "fail");
			return;
		}

		command.setId(id);
		command.setType(type);
		command.setParams(params);
		command.setView(this);
		commandManager.executeCommand(command, commandListener);
	}

	private void sendCommandResult(JavaScriptCommand command, String result) {
		sendCommandResult(command.getId(), result);
	}

	private void sendCommandResult(String id, String result) {
		evaluateJavaScript("window.crosspromo.onCommandResult(" + JSONObject.quote(id) + ","
				+ JSONObject.quote(result) + ")");
	}

	public void fireChangeEventForProperties(List<? extends JavaScriptProperty> properties) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (JavaScriptProperty property : properties) {
			values.put(property.getName(), property.getValue());
		}
		evaluateJavaScript("window.crosspromo.fireChangeEvent(" + new JSONObject(values) + ")");
	}

	public void fireChangeEventForProperty(JavaScriptProperty property) {
		List<JavaScriptProperty> properties = new ArrayList<JavaScriptProperty>();
		properties.add(property);
		fireChangeEventForProperties(properties);
	}

	public DisplayController getDisplayController() {
		return displayController;
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * The page state becomes Hidden.
	 */
	public void hide() {
		fireChangeEventForProperty(new StateProperty(HtmlAdViewState.Hidden));
	}

	public void onBackPressed() {
		displayController.close();
	}

	/**
	 * The modal view showing this ad goes away: the ad leaves its parent.
	 */
	public void onModalViewHide() {
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	public void tryCancelCommandWithId(String id) {
		if (!commandManager.cancelCommand(id)) {
			Log.d("No running command with id: '%s'", id);
		}
	}

	/**
	 * The page has loaded and its initial state has been sent.
	 */
	protected abstract void onAdPageLoad();

	/**
	 * The page failed to load or reported an error. The error may be null.
	 */
	public abstract void onAdPageFail(Throwable error);

	/**
	 * The page opened something outside the application.
	 */
	public abstract void onAdLeaveApplication();

	/**
	 * Object the page calls as CrossPromoBridge. Its calls arrive on a WebView thread, so each
	 * one is passed to the main thread.
	 */
	public class Bridge {
		@JavascriptInterface
		public void execute(final String type, final String id, final String paramsJson) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					executeCommand(type, id, paramsJson);
				}
			});
		}
	}
}
