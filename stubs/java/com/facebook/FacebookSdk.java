// Stand-in for the Facebook SDK, which no registry serves as a plain jar: holds the app id that
// the login dialog sends. The Graph address comes from the system property facebook.graph.url.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static String applicationId;

    /** Nothing to set up in the stand-in. */
    public static void sdkInitialize(Context context) {
    }

    public static synchronized void setApplicationId(String id) {
        applicationId = id;
    }

    public static synchronized String getApplicationId() {
        return applicationId;
    }
}
