/*
 * Looks up the system ActivityManager through the given context, casting getSystemService's
 * untyped result.
 */
package com.bradero.crosspromotion.implementation.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils
{
	public static ActivityManager getActivityManager(Context context)
	{
		return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}
}
