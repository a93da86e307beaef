package com.bradero.crosspromotion.implementation.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class DisplayUtils
{
	/**
	 * Size of the display in pixels, as the context's resources see it.
	 */
	public static Point getDisplaySize(Context context)
	{
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
}
