/*
 * Wraps an initially empty HashMap from Integer to Integer whose only operation here is clear.
 */
package com.aldetro.drastic.ui;

import java.util.HashMap;
import java.util.Map;

public class IntegerMapCache {

	private Map<Integer, Integer> map;
	
	public IntegerMapCache() {
		map = new HashMap<Integer, Integer>();
	}

	public void clear() {
		map.clear();
	}
}
