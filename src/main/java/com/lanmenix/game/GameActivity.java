package com.lanmenix.game;

import android.app.Activity;

import com.google.android.gms.games.GameCenterProvider;
import com.lanmenix.RSEngine.GooglePlay.GooglePlayMainActivity;
import com.lanmenix.RSEngine.GooglePlay.GooglePlayResourceWizard;
import com.lanmenix.RSEngine.IGameCenter;
import com.lanmenix.RSEngine.PrepareResourcesFragmentBase;
import com.lanmenix.RSEngine.RSEngineNotificationAlarmReceiver;

/**
 * The game's activity: the engine's Google Play activity with the game's resources, licence key,
 * downloader service, notification receiver and game center.
 */
public class GameActivity extends GooglePlayMainActivity {
	/** The game's data, unpacked from the APK into the unpacked-data path. */
	public static final String DATA_ARCHIVE = "data.zip";

	@Override
	public Class<?> getGameDownloaderServiceClass() {
		return GameDownloaderService.class;
	}

	@Override
	public void setupResources(GooglePlayResourceWizard resourceWizard) {
		resourceWizard.AddBuiltInResourceArchive(DATA_ARCHIVE, false);
	}

	@Override
	public String getGPLicenceKey() {
		return getString(R.string.gp_licence_key);
	}

	@Override
	public Class<?> getGameNotificationAlarmReceiverClass() {
		return RSEngineNotificationAlarmReceiver.class;
	}

	@Override
	public PrepareResourcesFragmentBase createPrepareResourcesFragment() {
		return new GamePrepareResourcesFragment();
	}

	@Override
	public IGameCenter createGameCenter(Activity activity) {
		return new GameCenterProvider("Player");
	}
}
