/*
 * Runs the app's start-up inside a Robolectric test and prints what the screen shows as plain
 * text. main can turn its first argument into an absolute path in a system property, then runs the
 * nested Screen test through JUnitCore, prints each failure's trace and exits with 0 on success or
 * 1 otherwise. Screen.show reads that property, launches DraSticActivity with the path as the
 * GAMEPATH extra, and then walks the window's view tree and every alert dialog still showing.
 */
package com.aldetro.drastic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app under Robolectric as a user would (README: mvn -q test-compile exec:exec@start
 * [-Dgame=path]) and prints what the screen shows once the start-up has run.
 */
public class StartApp {
	public static void main(String[] args) {
		// An empty first argument counts as no game, so the activity starts without a GAMEPATH
		// extra.
		if (args.length > 0 && !args[0].isEmpty()) {
			// A system property carries the path because JUnitCore creates the test class itself
			// and main has no other way to hand it a value.
			System.setProperty("startapp.game", new java.io.File(args[0]).getAbsolutePath());
		}
		Result result = JUnitCore.runClasses(Screen.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screen {
		@Test
		public void show() throws Exception {
			// A device with its storage mounted
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), DraSticActivity.class);
			String game = System.getProperty("startapp.game");
			if (game != null) {
				intent.putExtra("GAMEPATH", game);
			}
			DraSticActivity a = DraSticActivityTest.launch(intent).get();
			System.out.println("Screen:");
			print(a.getWindow().getDecorView());
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d instanceof AlertDialog) {
					AlertDialog ad = (AlertDialog) d;
					StringBuilder b = new StringBuilder("Dialog: " + shadowOf(ad).getMessage());
					// -1, -2 and -3 are the dialog's positive, negative and neutral button ids, so
					// each visible button is listed in that order after the message.
					for (int which = -1; which >= -3; which--) {
						Button btn = ad.getButton(which);
						if (btn != null && btn.getVisibility() == View.VISIBLE) {
							b.append("  [").append(btn.getText()).append("]");
						}
					}
					System.out.println(b);
				}
			}
		}

		/**
		 * This is a depth-first walk that prints one line per visible leaf. A hidden view skips
		 * its whole subtree, and a group prints nothing of its own.
		 */
		private static void print(View v) {
			if (!v.isShown()) {
				return;
			}
			// Button is tested before TextView because a Button is a TextView and would otherwise
			// print as plain text without its brackets or disabled mark.
			if (v instanceof Button) {
				System.out.println("  [" + ((Button) v).getText() + "]" + (v.isEnabled() ? "" : " (disabled)"));
			} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				System.out.println("  " + ((TextView) v).getText());
			} else if (v instanceof ImageView) {
				System.out.println("  (loading image)");
			} else if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					print(((ViewGroup) v).getChildAt(i));
				}
			}
		}
	}
}
