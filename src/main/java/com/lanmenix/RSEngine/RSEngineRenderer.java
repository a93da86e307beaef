/*
 * Forwards GLSurfaceView renderer callbacks to the native engine. Each frame renders natively, a
 * size change passes the scaled-down size, and surface creation registers the resource containers.
 */
package com.lanmenix.RSEngine;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RSEngineRenderer implements GLSurfaceView.Renderer {
		
	public RSEngineRenderer(ResourceContainerInfo[] resourceContainerInfoArray, int scaleFactor) {
		mResourceContainerInfoArray = resourceContainerInfoArray;
		mScaleFactor = scaleFactor;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		NativeInterface.nativeRender();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Sizes use integer division by the scale factor, and the factor itself is passed too:
		// 1080x1920 at factor 2 becomes 540x960 with 2.
		NativeInterface.nativeResize(width / mScaleFactor, height / mScaleFactor, mScaleFactor);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		NativeInterface.nativeOGLCreated();

		// A container with index -1 and no file is added first; then each array entry is added in
		// order with indices 0, 1, 2 and so on.
		NativeInterface.nativeAddResourceContainer(-1, null, 0, 0);

		if ( mResourceContainerInfoArray == null) {
			Log.e(TAG, "ResourceContainerInfoArray is null!");
		}

		int i = 0;
		for (ResourceContainerInfo rci : mResourceContainerInfoArray) {
			NativeInterface.nativeAddResourceContainer(i, rci.getContainerFileName(), rci.getContainerStartOffset(), rci.getContainerSize());
			++i;
		}
	}

	private int mScaleFactor;
	private ResourceContainerInfo[] mResourceContainerInfoArray;

	private static String TAG = "RSEngineRenderer";
}
