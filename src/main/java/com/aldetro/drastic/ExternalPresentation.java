/*
 * A Presentation for a secondary display whose content is the extdisplay layout, inflated in
 * onCreate; outer context and theme come from the caller, and the emulator activity is kept in a
 * field.
 */
package com.aldetro.drastic;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;

import com.NewAldetro.FreeDraStic.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class ExternalPresentation extends Presentation  {
	final DraSticEmuActivity activity;

	public ExternalPresentation(DraSticEmuActivity activity2, Context outerContext, Display display, int theme) {
		super(outerContext, display, theme);
		activity = activity2;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extdisplay);
	}
}
