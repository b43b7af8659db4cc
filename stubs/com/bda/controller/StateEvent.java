/*
 * Stand-in for the game controller SDK's state event (the SDK can't be had here).
 */
package com.bda.controller;

public class StateEvent {
	private final int state;
	private final int action;

	public StateEvent(int state, int action) {
		this.state = state;
		this.action = action;
	}

	public int getState() {
		return state;
	}

	public int getAction() {
		return action;
	}
}
