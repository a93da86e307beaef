package com.evsavio.android.webkit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The detection script's answer reaches the detector bridge and finishes the detection. */
@RunWith(RobolectricTestRunner.class)
public class JsWebViewTest {
	@Test
	public void theDetectionFinishesWithTheScriptsAnswer() {
		final boolean[] initialized = new boolean[1];
		JsWebView webView = new JsWebView(RuntimeEnvironment.getApplication());
		webView.setInitializedCallback(new Runnable() {
			public void run() {
				initialized[0] = true;
			}
		});
		webView.initialize();
		// Robolectric does not load pages itself, so the client's onPageFinished is called
		// directly.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageFinished(webView, "about:blank");
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript: "));

		// the script's answer where the Javascript bridge does not work
		assertTrue(client.shouldOverrideUrlLoading(webView, "native://setSupportsJNI?%5Bfalse%5D"));
		// Idling runs whatever the answer posted to the main looper before the checks below.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(initialized[0]);
		assertFalse(webView.getSupportsJNI());
	}
}
