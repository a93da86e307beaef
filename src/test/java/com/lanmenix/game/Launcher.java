package com.lanmenix.game;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** main() for `mvn -q test-compile exec:exec`: runs LaunchGame under Robolectric in this JVM. */
public class Launcher {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(LaunchGame.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTestHeader());
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
