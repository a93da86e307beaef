package com.lanmenix.RSEngine;

import android.app.Activity;

/**
 * A game-center provider (sign-in, scores, achievements). It answers the engine through
 * NativeInterface.nativeGameCenterAuthCallback and NativeInterfaceHelper.onGameCenterRank.
 */
public interface IGameCenter {
	void initialize(Activity activity);

	void release(Activity activity);

	void gcQueryAuth(Activity activity);

	boolean isAuth(Activity activity);

	void submitScore(Activity activity, long score, String category);

	void requestRank(Activity activity, String category);

	void submitAchievement(Activity activity, int percentage, String achievementId, boolean showsCompletionBanner);

	void showAchievements(Activity activity);

	void showScores(Activity activity, String category);
}
