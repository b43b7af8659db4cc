package com.aldetro.drastic.ui;

import android.widget.Toast;

/**
 * Shows a short toast from the layout editor.
 */
class ToastTask implements Runnable {
	final Customizer customizer;
	final String text;

	ToastTask(Customizer customizer, String text) {
		this.customizer = customizer;
		this.text = text;
	}

	@Override
	public void run() {
		Toast.makeText(customizer, text, Toast.LENGTH_SHORT).show();
	}
}
