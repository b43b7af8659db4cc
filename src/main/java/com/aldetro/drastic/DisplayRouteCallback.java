package com.aldetro.drastic;

import android.annotation.TargetApi;
import android.media.MediaRouter;
import android.os.Build;
import android.view.Display;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class DisplayRouteCallback extends MediaRouter.SimpleCallback{
	final DraSticEmuActivity activity;
	
	DisplayRouteCallback(DraSticEmuActivity activity2) {
		activity = activity2;
	}
	@Override
	public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
		Display display = info != null && info.isEnabled() ? info.getPresentationDisplay() : null;
		// A presentation on another display than the enabled route's closes.
		if (activity.presentation != null && activity.presentation.getDisplay() != display)
		{
			activity.presentation.dismiss();
			activity.presentation = null;
		}
		/*
		 * Don't reset 'presentation' if it's already set
		 */
		if (display != null && activity.presentation==null)
		{	
			// Only an enabled route's display with no presentation already showing gets a new
			// one, which is shown immediately.
			activity.presentation = new ExternalPresentation(activity, activity, display, android.R.style.Theme_Holo_Light_NoActionBar);
			activity.presentation.show();
		}
	}
}
