package com.aldetro.drastic;

import android.annotation.TargetApi;
import android.media.MediaRouter;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class DisplayRouteCallback extends MediaRouter.SimpleCallback{
	final DraSticEmuActivity activity;
	
	DisplayRouteCallback(DraSticEmuActivity activity2) {
		activity = activity2;
	}
	@Override
	public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
		/*
		 * Don't reset 'presentation' if it's already set
		 */
		if ( info!=null && info.isEnabled() && activity.presentation==null)
		{	
			// Only an enabled route with no presentation already showing gets a new one, which is
			// shown immediately.
			activity.presentation = new ExternalPresentation(activity, activity, info.getPresentationDisplay(), android.R.style.Theme_Holo_Light_NoActionBar);
			activity.presentation.show();
		}
		else if (activity.presentation != null && (info == null || info.getPresentationDisplay() == null))
		{
			// The route lost its display: the presentation closes with it.
			activity.presentation.dismiss();
			activity.presentation = null;
		}
	}
}
