/*
 * Checks that NotificationService delivers each post only to the observers of that name, once per
 * observer even when one was added twice for the name, and in the order they were added. It also
 * checks that an observer removing itself during its own delivery misses later posts without
 * upsetting delivery to the rest.
 */
package com.bradero.crosspromotion.implementation.utils.observing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Notifications reach the observers of their name, once each, with their info.
 */
public class NotificationServiceTest {
	/**
	 * Each delivery appends "who name info", so the final string shows both the order and the
	 * count of deliveries.
	 */
	private final List<String> heard = new ArrayList<String>();

	@Test
	public void aPostReachesEachObserverOfItsNameOnceEvenIfOneLeavesWhileBeingNotified() {
		final NotificationService service = new NotificationService();
		NotificationObserver first = new NotificationObserver() {
			public void onNotification(String name, Object info) {
				heard.add("first " + name + " " + info);
				// Removing itself here must not skip second for this same post, and first must
				// hear no later "a".
				service.removeObserver(this, name);
			}
		};
		NotificationObserver second = new NotificationObserver() {
			public void onNotification(String name, Object info) {
				heard.add("second " + name + " " + info);
			}
		};
		service.addObserver(first, "a");
		// "a" is given twice, yet the expected list has one "second a" per post, so a repeated
		// name adds no second delivery.
		service.addObservers(second, "a", "a", "b");

		service.postNotification("a", true);
		service.postNotification("c", 1);
		service.postNotification("a", false);
		// After this "a" has no observers left, so the post of 2 reaches nobody, while "b" still
		// reaches second with a null info.
		service.removeObservers(second, "a");
		service.postNotification("a", 2);
		service.postNotification("b", null);

		assertEquals("[first a true, second a true, second a false, second b null]", heard.toString());
	}
}
