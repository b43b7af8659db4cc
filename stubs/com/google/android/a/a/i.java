/*
 * Stand-in for the licence library's checker (the licence server can't be had here). It always
 * refuses: every check answers the callback's b (refused).
 */
package com.google.android.a.a;

import android.content.Context;

public class i {
	/** The reason given with a refusal: this application is not licensed. */
	public static final int NOT_LICENSED = 1;

	public i(Context context) {
	}

	/** Checks the licence and answers the callback. */
	public void a(m callback) {
		callback.b(NOT_LICENSED);
	}

	/** Releases the checker. */
	public void a() {
	}
}
