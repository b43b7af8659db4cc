/*
 * Reacts to each change of the content it is registered for by reapplying sticky immersive mode,
 * with the navigation bar hidden, to the activity's GL view.
 */
package com.aldetro.drastic;

import android.annotation.TargetApi;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.view.View;

public class ImmersiveModeObserver extends ContentObserver {
	final DraSticEmuActivity activity;
	
	public ImmersiveModeObserver(DraSticEmuActivity activity2, Handler handler) {
		super(handler);
		activity = activity2;
	}

	@Override
	public boolean deliverSelfNotifications() {
		return super.deliverSelfNotifications();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// Before KitKat, or while glView is null, a change does nothing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (activity.glView != null))	
			activity.glView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}
}
