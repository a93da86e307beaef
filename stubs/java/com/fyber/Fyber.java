/*
 * Stand-in for the Fyber SDK, which no registry serves: only the members OfferwallManager calls.
 * start() records the app id and security token that the requesters send to the Fyber stand-in
 * server (system property fyber.url).
 */
package com.fyber;

import android.app.Activity;

public class Fyber {
    private static volatile Fyber started;

    private final String appId;
    private String securityToken;
    private final Settings settings = new Settings();

    private Fyber(String appId) {
        this.appId = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId);
    }

    public Fyber withSecurityToken(String token) {
        securityToken = token;
        return this;
    }

    /** Throws IllegalArgumentException without an app id; requests made before a start fail. */
    public Settings start() {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("Fyber: the app id is missing");
        }
        started = this;
        return settings;
    }

    /** The started SDK, or null before start(); read by the stand-in's requesters. */
    public static Fyber started() {
        return started;
    }

    public String appId() {
        return appId;
    }

    public String securityToken() {
        return securityToken;
    }

    public Settings settings() {
        return settings;
    }

    public static class Settings {
        private volatile boolean notifyOnReward = true;
        private volatile boolean notifyOnCompletion = true;

        public Settings notifyUserOnReward(boolean notify) {
            notifyOnReward = notify;
            return this;
        }

        public Settings notifyUserOnCompletion(boolean notify) {
            notifyOnCompletion = notify;
            return this;
        }

        public boolean isNotifyUserOnReward() {
            return notifyOnReward;
        }

        public boolean isNotifyUserOnCompletion() {
            return notifyOnCompletion;
        }
    }
}
