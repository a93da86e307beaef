/*
 * Checks whether every listed permission is granted to the calling process or this app, and builds
 * the manifest uses-permission line for a permission name.
 */
package com.bradero.crosspromotion.implementation.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class ManifestUtils {
	
	public static boolean isGrantedPermissions(Context context, String... permissions) {
		/* Params validation */
		if (context == null) {
			throw new IllegalArgumentException("Context is null");
		}
		
		/* Permissions validation */
		for (final String permission: permissions) {
			final int permissionStatus = context.checkCallingOrSelfPermission(permission);
			if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		
		return true;
	}
	
	public static String manifestPermissionTag(final String permission) {
		// For example, "android.permission.INTERNET" becomes <uses-permission
		// android:name="android.permission.INTERNET" />.
		return String.format("<uses-permission android:name=\"%s\" />", permission);
	}
}
