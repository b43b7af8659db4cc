/*
 * Shows the stored message as a long toast through the view's hostContext application context, so
 * it must run on a Looper thread.
 */
package com.aldetro.drastic;

import android.widget.Toast;

class ToastRunnable implements Runnable
{
	final DraSticGlView view;
	final String message;
	ToastRunnable(DraSticGlView view2, String text)
	{
		view = view2;
		message = text;
	}

	@Override
	public void run() 
	{
		Toast toast = Toast.makeText(view.hostContext.getApplicationContext(), message, Toast.LENGTH_LONG);
		toast.show();
	}
}
