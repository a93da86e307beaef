package com.lanmenix.game;

import com.lanmenix.RSEngine.GooglePlay.GooglePlayDownloaderAlarmReceiver;

/** Restarts the expansion-file download when its alarm fires. */
public class GameDownloaderAlarmReceiver extends GooglePlayDownloaderAlarmReceiver {
	@Override
	public Class<?> getGameDownloaderServiceClass() {
		return GameDownloaderService.class;
	}
}
