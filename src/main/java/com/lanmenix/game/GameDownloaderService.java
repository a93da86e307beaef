package com.lanmenix.game;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the expansion-file downloader is started as; the downloader does its work for it
 * and binds nothing here.
 */
public class GameDownloaderService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
