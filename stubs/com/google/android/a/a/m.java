/*
 * Stand-in for the licence library's callback interface (the licence service can't be had here).
 * a: the licence is valid; b: it is refused; c: the check itself failed.
 */
package com.google.android.a.a;

public interface m {
	void a(int reason);

	void b(int reason);

	void c(int errorCode);
}
