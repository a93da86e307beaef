package com.lanmenix.game;

import com.lanmenix.RSEngine.GooglePlay.GooglePlayPrepareResourcesFragment;

/** The prepare-resources screen: progress text, progress bar and the Try again button. */
public class GamePrepareResourcesFragment extends GooglePlayPrepareResourcesFragment {
	@Override
	public int getContentViewId() {
		return R.layout.prepare_resources;
	}
}
