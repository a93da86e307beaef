/*
 * Drives JavaScriptCommandManager directly and then through the interstitial's web view bridge.
 * Each command's end is recorded as "id:outcome" and each ad-listener event as a word, in call
 * order. The first test shows that getSize counts only commands still running after execute, and
 * that destroy cancels what is left. The second sends typed commands through the CrossPromoBridge
 * object, runs the main looper, and reads each outcome back from the last script evaluated on the
 * web view.
 */
package com.bradero.crosspromotion.implementation.gpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The ad page's command queue: commands sent through the page's bridge, and how each one ends.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptCommandManagerTest {
	private final List<String> results = new ArrayList<String>();
	private final List<String> adEvents = new ArrayList<String>();

	/**
	 * Appends in callback order; the expected string in the first test depends on that order.
	 */
	private final JavaScriptCommandListener recorder = new JavaScriptCommandListener() {
		public void onCommandCancel(JavaScriptCommand command) {
			results.add(command.getId() + ":cancel");
		}

		public void onCommandFail(JavaScriptCommand command, Throwable throwable) {
			results.add(command.getId() + ":fail");
		}

		public void onCommandFinish(JavaScriptCommand command) {
			results.add(command.getId() + ":finish");
		}
	};

	@Test
	public void runningCommandsLeaveTheQueueWhenTheyEndAreCancelledByIdAndAllGoOnDestroy() {
		JavaScriptCommandManager manager = new JavaScriptCommandManager();
		// command() overrides execute, so r and o return without ending and stay queued, unlike d
		// below.
		JavaScriptCommand running = command("r", false);
		JavaScriptCommand other = command("o", false);
		manager.executeCommand(running, recorder);
		manager.executeCommand(other, recorder);
		// t throws inside execute, which is reported at once as a fail and is not queued.
		manager.executeCommand(command("t", true), recorder);
		// d keeps the base execute, which finishes it straight away, as the d:finish entry shows.
		manager.executeCommand(new JavaScriptCommand() {
			{
				setId("d");
			}
		}, recorder);

		// 2 = r and o; t and d ended during executeCommand.
		assertEquals(2, manager.getSize());
		assertTrue(manager.cancelCommand("r"));
		assertTrue(running.isCancelled());
		// A cancelled id has left the queue, so cancelling it again, like an unknown id, returns
		// false.
		assertFalse(manager.cancelCommand("r"));
		assertFalse(manager.cancelCommand("unknown"));
		assertEquals(1, manager.getSize());

		manager.destroy();
		assertEquals(0, manager.getSize());
		// Traced: t:fail and d:finish came during executeCommand, r:cancel from cancelCommand, and
		// o:cancel from destroy.
		assertEquals("[t:fail, d:finish, r:cancel, o:cancel]", results.toString());
	}

	@Test
	public void thePageHearsHowEachOfItsCommandsEnded() {
		Application app = RuntimeEnvironment.getApplication();
		InterstitialAdView view = new InterstitialAdView(app, listener());
		// The Robolectric shadow returns the object the view registered under that name.
		HtmlAdView.Bridge bridge = (HtmlAdView.Bridge) shadowOf(view.getWebView()).getJavascriptInterface("CrossPromoBridge");

		// A cancel without commandId fails and logs the missing parameter.
		assertEquals("fail", send(view, bridge, "cancel", "1", "{}"));
		assertTrue(logged("Missing required param: 'commandId'"));
		// Through the bridge, cancelling an id nobody holds still finishes, unlike
		// manager.cancelCommand's false.
		assertEquals("finish", send(view, bridge, "cancel", "2", "{\"commandId\":\"9\"}"));
		assertEquals("fail", send(view, bridge, "nosuch", "3", "{}"));
		// Params that are not JSON fail the command before it runs.
		assertEquals("fail", send(view, bridge, "close", "4", "not json"));
		assertEquals("fail", send(view, bridge, "open", "5", "{}"));

		// The page's error command itself finishes; its message goes to the log.
		assertEquals("finish", send(view, bridge, "error", "6", "{\"msg\":\"boom\"}"));
		assertTrue(logged("Command failed: boom"));
		assertEquals("finish", send(view, bridge, "open", "7", "{\"url\":\"market://details?id=x\"}"));
		// open starts an ACTION_VIEW activity with the url as its data.
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=x", store.getDataString());
		// Across every send above, the listener heard exactly one fail and then the leave from
		// opening the store link.
		assertEquals("[fail, leave]", adEvents.toString());
		view.destroy();
	}

	private static JavaScriptCommand command(String id, final boolean throwing) {
		JavaScriptCommand command = new JavaScriptCommand() {
			@Override
			public void execute() {
				if (throwing)
					throw new IllegalStateException("broken");
			}
		};
		command.setId(id);
		return command;
	}

	private static String send(InterstitialAdView view, HtmlAdView.Bridge bridge, String type, String id, String params) {
		bridge.execute(type, id, params);
		// The bridge's work runs on the main looper, so the result script exists only after idling
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		String script = shadowOf(view.getWebView()).getLastEvaluatedJavascript();
		String prefix = "window.crosspromo.onCommandResult(\"" + id + "\",\"";
		assertTrue(script, script.startsWith(prefix));
		// For id 7 the script ends ("7","finish"); cutting the prefix and the two closing
		// characters leaves finish.
		return script.substring(prefix.length(), script.length() - 2);
	}

	/**
	 * Exact match against every message captured in the log.
	 */
	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.equals(message))
				return true;
		}
		return false;
	}

	private InterstitialAdViewListener listener() {
		return new InterstitialAdViewListener() {
			public void onInterstitialAdReceive(InterstitialAdView view) {
				adEvents.add("receive");
			}

			public void onInterstitialAdFail(InterstitialAdView view, Throwable error) {
				adEvents.add("fail");
			}

			public void onInterstitialAdClose(InterstitialAdView view) {
				adEvents.add("close");
			}

			public void onInterstitialAdLeaveApplication(InterstitialAdView view) {
				adEvents.add("leave");
			}

			public void onInterstitialAdOpen(InterstitialAdView view) {
				adEvents.add("open");
			}

			public Map<String, Object> createInterstitialAdParams() {
				return null;
			}
		};
	}
}
