package com.lanmenix.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start as a person sees it (run by Launcher, not by the test suite): launches the game
 * activity, lets resource preparation finish, and prints what the screen shows. The engine
 * stand-in prints each call it receives as "engine: ...".
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchGame {
	@Test
	public void launch() {
		ActivityController<GameActivity> controller = GameHost.start(GameActivity.class);
		System.out.println("screen at start:");
		print(controller.get().getWindow().getDecorView(), "  ");
		GameHost.awaitGameView(controller);
		System.out.println("screen when resources are ready:");
		print(controller.get().getWindow().getDecorView(), "  ");
		GameHost.finish(controller);
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String line = indent + view.getClass().getSimpleName();
		if (view instanceof TextView)
			line += " \"" + ((TextView) view).getText() + "\"";
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), indent + "  ");
		}
	}
}
