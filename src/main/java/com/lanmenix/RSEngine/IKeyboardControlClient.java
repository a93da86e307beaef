package com.lanmenix.RSEngine;

import android.view.View;

/**
 * Gives NativeInterface the view that takes the soft keyboard's input, or null.
 */
public interface IKeyboardControlClient {
	View getGameView();
}
