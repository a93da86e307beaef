/*
 * Hosts the engine's OpenGL renderer and forwards touch, key, soft-keyboard text and visible-frame
 * changes to native code through NativeInterface. Pixel coordinates are divided by mScaleFactor
 * before they leave Java. The inner input connection turns IME commits, composing text and key
 * events into calls on onTextEvent, onComposingTextEvent and onKeyboardEvent. Those map Enter and
 * Delete onto the engine's GK_ key codes as a press, a character and a release. The constructor
 * also registers the renderer, publishes itself in shareGLSurface and reports the visible frame on
 * every layout pass.
 */
package com.lanmenix.RSEngine;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class RSEngineSurface extends GLSurfaceView {

    private static String TAG = "RSEngineSurface";
    private static int GK_BACK = 8;
    private static int GK_RETURN = 13;

    /**
     * Points at the most recently constructed surface; each constructor call overwrites it.
     */
    public static RSEngineSurface shareGLSurface;
    RSEngineRenderer mRenderer = null;
    int mScaleFactor = 1;


    class RSEngineInputConnection extends BaseInputConnection {

        private RSEngineSurface inputReceiverView;
        /**
         * Text the IME is still composing; native sees it only as composing text until
         * finishComposingText or commitText runs.
         */
        private String composingText = new String();

        public RSEngineInputConnection(RSEngineSurface targetView) {
            super(targetView, true);
            this.inputReceiverView = targetView;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // The preview is cleared before the committed text arrives, so native never shows both
            // at once.
            composingText = "";
            inputReceiverView.onComposingTextEvent(composingText);
            inputReceiverView.onTextEvent(text);
            return true;
        }

        @Override
        public boolean finishComposingText() {
            // Whatever was being composed is sent as typed characters, then the preview is
            // cleared.
            inputReceiverView.onTextEvent(composingText);
            composingText = "";
            inputReceiverView.onComposingTextEvent(composingText);
            return true;
        }

        @Override
        public Editable getEditable() {
            return null;
        }

        @Override
        public CharSequence getTextBeforeCursor(int n, int flags) {
            // Always reports a single space before the cursor, whatever n asks for.
            return " ";
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            inputReceiverView.onKeyboardEvent(event);
            // The event goes to native, and then false reports it as not handled.
            return false;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            composingText = text.toString();
            inputReceiverView.onComposingTextEvent(composingText);
            return true;
        }
    }

    public RSEngineSurface(Context activity, ResourceContainerInfo[] resourceContainerInfoList) {
        super(activity);
        
        // For example, a 480 dpi screen gives 2, so a touch at x=1080 reaches native as 540; a 240
        // dpi screen gives 1.
        mScaleFactor = (activity.getResources().getDisplayMetrics().densityDpi < 320) ? 1 : 2;

        mRenderer = new RSEngineRenderer(resourceContainerInfoList, mScaleFactor);
        setRenderer(mRenderer);

        shareGLSurface = this;

        setFocusable(false);
        setFocusableInTouchMode(false);

        if (android.os.Build.VERSION.SDK_INT >= 11) {
            // Keeps the GL context across pause on API 11 and up, the levels the check allows.
            setPreserveEGLContextOnPause(true);
        }

        // Listen for global layout to find coordinates of safe frame without keyboard popup
        final RSEngineSurface surfaceView = this;
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                final Rect rect = new Rect();
                surfaceView.getWindowVisibleDisplayFrame(rect);
                // The visible frame shrinks when the soft keyboard opens; it is sent in engine
                // units after dividing each edge by mScaleFactor.
                NativeInterface.nativeSetWindowVisibleDisplayFrame(
                        rect.left / mScaleFactor,
                        rect.top / mScaleFactor,
                        rect.right / mScaleFactor,
                        rect.bottom / mScaleFactor);
            }
        });
    }

    public RSEngineRenderer getRender() {
        return mRenderer;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        Log.i(TAG, "onCheckIsTextEditor");
        // Returning true lets an input method attach to this view through onCreateInputConnection.
        return true;
    }

    public void onComposingTextEvent(String text) {
        NativeInterface.nativeComposingText(text);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        Log.i(TAG, "onCreateInputConnection");
        outAttrs.actionLabel = null;
        // Keeps the keyboard out of full-screen extract mode and shows no action button; TYPE_NULL
        // declares no editable text type.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_NONE;
        outAttrs.inputType = InputType.TYPE_NULL;
        return new RSEngineInputConnection(this);
    }

    public void onKeyboardEvent(KeyEvent event) {

        // Keys with no printable character, and carriage return or newline, take the special-key
        // path; any other character is sent on key up only.
        char c = (char) event.getUnicodeChar();
        if (c == '\0' || c == '\r' || c == '\n') {

            int key = 0;
            // Delete maps to GK_BACK with '\b' and Enter to GK_RETURN with '\r'; any other
            // non-printing key keeps key 0 and is dropped.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                key = GK_BACK;
                c = '\b';
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                key = GK_RETURN;
                c = '\r';
            }
            if (key > 0 && c != '\0') {
                // Key down sends only the press; key up sends the character and then the release,
                // so one tap yields press, character, release.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    NativeInterface.nativeKey(key, true);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    NativeInterface.nativeCharacter(c);
                    NativeInterface.nativeKey(key, false);
                }
            }
        } else {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                NativeInterface.nativeCharacter(c);
            }
        }
    }

    public void onTextEvent(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A line break in committed text is replayed as a full Return press, '\r' and release,
            // matching what the key path sends for Enter.
            if (c == '\r' || c == '\n') {
                NativeInterface.nativeKey(GK_RETURN, true);
                NativeInterface.nativeCharacter('\r');
                NativeInterface.nativeKey(GK_RETURN, false);
            } else {
                NativeInterface.nativeCharacter(c);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int touch_type = 0;
        int action = event.getActionMasked();

        // Primary actions report every pointer in the event, with first true only for index 0.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE ||
                action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            if (action == MotionEvent.ACTION_DOWN) {
                touch_type = NativeInterface.Touch_Begin;
            } else if (action == MotionEvent.ACTION_MOVE) {
                touch_type = NativeInterface.Touch_Move;
            } else if (action == MotionEvent.ACTION_UP) {
                touch_type = NativeInterface.Touch_End;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                touch_type = NativeInterface.Touch_Cancel;
            }

            if (touch_type != 0) {
                int count = event.getPointerCount();
                for (int i = 0; i < count; i++) {
                    int touchpad_id = event.getPointerId(i);
                    int x = (int) event.getX(i);
                    int y = (int) event.getY(i);
                    boolean first = false;
                    if (i == 0) first = true;
                    // For example, with mScaleFactor 2 a pointer at (600, 900) arrives as (300,
                    // 450).
                    NativeInterface.nativeTouch(touch_type, touchpad_id, x / mScaleFactor, y / mScaleFactor, first);
                }
            }
        }
        else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {

            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                touch_type = NativeInterface.Touch_Begin;
            } else if (action == MotionEvent.ACTION_POINTER_UP) {
                touch_type = NativeInterface.Touch_End;
            }

            if (touch_type != 0) {
                // Secondary pointers going down or up report only the pointer at the action index,
                // always with first false.
                int index = event.getActionIndex();
                int touchpad_id = event.getPointerId(index);
                int x = (int) event.getX(index);
                int y = (int) event.getY(index);
                boolean first = false;
                NativeInterface.nativeTouch(touch_type, touchpad_id, x / mScaleFactor, y / mScaleFactor, first);
            }
        }

        // Every touch event is consumed, including action types that send nothing to native.
        return true;
    }
}
