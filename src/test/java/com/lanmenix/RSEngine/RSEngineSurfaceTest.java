package com.lanmenix.RSEngine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.engine.EngineLog;

/** Touches, text and keys of the engine surface; the soft keyboard; the visible display frame. */
@RunWith(RobolectricTestRunner.class)
public class RSEngineSurfaceTest {
	private ActivityController<GameActivity> controller;
	private RSEngineSurface surface;

	@Before
	public void start() {
		controller = EngineCalls.startGame();
		surface = (RSEngineSurface) RSEngineMainActivityHelper.findGameViewLayout(controller.get()).getChildAt(0);
	}

	@After
	public void end() {
		GameHost.finish(controller);
	}

	private static MotionEvent touch(int action, int[] ids, int x) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + 10 * i;
			coords[i].y = 20 + 10 * i;
		}
		return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesTextKeysKeyboardAndFrameReachTheEngine() {
		surface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[] { 3 }, 10));
		surface.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] { 3, 5 }, 10));
		surface.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] { 3, 5 }, 15));
		InputConnection input = surface.onCreateInputConnection(new EditorInfo());
		input.setComposingText("h", 1);
		input.commitText("hi\n", 1);
		input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("[nativeTouch(1, 3, 10, 20, true), nativeTouch(1, 5, 20, 30, false), "
				+ "nativeTouch(2, 3, 15, 20, true), nativeTouch(2, 5, 25, 30, false), "
				+ "nativeComposingText(\"h\"), nativeComposingText(\"\"), nativeCharacter('h'), nativeCharacter('i'), "
				+ "nativeKey(13, true), nativeCharacter('\\u000d'), nativeKey(13, false), nativeKey(8, true)]",
				EngineLog.lines().toString());

		InputMethodManager keyboard = (InputMethodManager) controller.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		NativeInterface.showKeyboard();
		assertTrue(shadowOf(keyboard).isSoftInputVisible() && surface.isFocusable());
		NativeInterface.hideKeyboard();
		assertFalse(shadowOf(keyboard).isSoftInputVisible() || surface.isFocusable());

		EngineLog.clear();
		surface.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		Rect frame = new Rect();
		surface.getWindowVisibleDisplayFrame(frame);
		assertEquals("nativeSetWindowVisibleDisplayFrame(" + frame.left + ", " + frame.top + ", " + frame.right + ", " + frame.bottom + ")",
				EngineCalls.line("nativeSetWindowVisibleDisplayFrame("));
	}

	@Test
	public void keysMapToTheEnginesBackAndReturnOrTheirCharacter() {
		int[] codes = { KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_SHIFT_LEFT };
		for (int code : codes) {
			surface.onKeyboardEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			surface.onKeyboardEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		assertEquals("[nativeKey(8, true), nativeCharacter('\\u0008'), nativeKey(8, false), "
				+ "nativeKey(13, true), nativeCharacter('\\u000d'), nativeKey(13, false), nativeCharacter('a')]",
				EngineLog.lines().toString());
	}
}
