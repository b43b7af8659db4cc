/*
 * Copies each OrientationEventListener reading, including ORIENTATION_UNKNOWN, unfiltered into the
 * GL view's rotationAngle field.
 */
package com.aldetro.drastic;

import android.content.Context;
import android.view.OrientationEventListener;

class GlOrientationListener extends OrientationEventListener { 
	final DraSticGlView view;
	GlOrientationListener (DraSticGlView view2, Context context, int rate) {
		super(context, rate);
		view = view2;
	}
	@Override
	public void onOrientationChanged(int orientation)
	{
		view.rotationAngle = orientation;
	} 
}
