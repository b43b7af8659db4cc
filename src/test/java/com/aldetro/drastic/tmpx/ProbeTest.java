package com.aldetro.drastic.tmpx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
	@Test
	public void probe() {
		System.err.println("PROBE before");
		Robolectric.buildActivity(com.aldetro.drastic.ui.SaveActivity.class).setup();
		System.err.println("PROBE after");
	}
}
