/*
 * Moves focus and activation across groups of views, given by view id, driven by key codes passed
 * to handleKey or by events from the attached controller. The buttons array holds one row of view
 * ids per group; setGroup picks the row, and index marks the focused entry. Up and down cycle
 * focus over enabled views, mark the focused one pressed and scroll its ScrollView to show it;
 * left and right step a focused SeekBar; confirm clicks the focused view and cancel calls the
 * NavCancelListener. Controller events arrive through the Handler made in the constructor, on that
 * thread's looper.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.data.Settings2;

public class GamepadNavigator implements ControllerListener {

	private Activity activity;
	/**
	 * One row of view ids per navigation group; group selects the row.
	 */
	private int buttons[][];
	private NavCancelListener callback;
	private int group = 0;
	/**
	 * -1 means nothing is focused yet; moveFocusNext from -1 starts its search at entry 0.
	 */
	private int index = -1;
	/**
	 * Length of the current group's row, cached by setGroup and used as the bound of both focus
	 * loops.
	 */
	private int buttonCount;
	private Controller controller;
	/**
	 * Set once a stick axis passes the threshold, so holding the stick gives a single move;
	 * cleared when both axes return inside it.
	 */
	private boolean motionActive;
	private boolean connected;
	/**
	 * ScrollView around the current group's first view, found by setGroup; null turns scrolling
	 * off.
	 */
	private ScrollView scrollView;
	
	public GamepadNavigator(Activity activity, int buttons[][], NavCancelListener callback) {
		this.buttons = buttons;
		this.activity = activity;
		this.callback = callback;
		buttonCount = 0;
		connected = false;
		// connected becomes true here only if init succeeds and state 1 reads 1; otherwise it
		// waits for onStateEvent.
		controller = Controller.getInstance(this.activity.getApplicationContext());
		if(controller != null) {
			if(controller.init()) {
				controller.setListener(this, new Handler());
				if(controller.getState(1) == 1)
					connected = true;
			}
		}
		motionActive = false;
		scrollView = null;
		
		// index is still -1 here, so this only caches the row length and ScrollView and focuses
		// nothing.
		setGroup(0);
	}
	
	/**
	 * Scrolls the least needed to show the view: a view above the window is aligned to its top,
	 * one below to its bottom. With scrollY 100, height 400 and a view spanning 520 to 580, it
	 * scrolls to 580 - 400 = 180.
	 */
	private void scrollToView(View v) {
		if(scrollView != null && v != null) {
			// A SeekBar inside a RelativeLayout is swapped for that layout so the whole wrapper is
			// brought into view.
			if(v instanceof SeekBar) {
				ViewParent vp = v.getParent();
				if(vp instanceof RelativeLayout)
					v = (View) vp;
			}
			int scrollY = scrollView.getScrollY();
			int scrollHeight = scrollView.getHeight();
			if(isInScroll(scrollView, v)) {
				int top = v.getTop();
				int bottom = v.getBottom();
				if(top < scrollY)
					scrollView.scrollTo(0, top);
				else if(bottom > scrollY + scrollHeight) {
					scrollView.scrollTo(0, bottom - scrollHeight);
				}
			}
		}
	}
	
	/**
	 * Left, right and confirm first check group and index are in range, so with no focus (index
	 * -1) they do nothing; left and right change only SeekBars, one step, and confirm clicks only
	 * enabled views.
	 */
	private void dispatchNav(NavAction navAction) {
		switch(navAction) {
		case NavUp:
			moveFocusPrev();
			break;
		case NavDown:
			moveFocusNext();
			break;
		case NavLeft:
			if(buttons != null && group >= 0 && group < buttons.length) {
				if(index >= 0 && index < buttons[group].length) {
					View v = activity.findViewById(buttons[group][index]);
					if(v != null) {
						if(v instanceof SeekBar) {
							((SeekBar) v).incrementProgressBy(-1);
						}
					}
				}
			}
			break;
		case NavRight:
			if(buttons != null && group >= 0 && group < buttons.length) {
				if(index >= 0 && index < buttons[group].length) {
					View v = activity.findViewById(buttons[group][index]);
					if(v != null) {
						if(v instanceof SeekBar) {
							((SeekBar) v).incrementProgressBy(1);
						}
					}
				}
			}
			break;
		case NavConfirm:
			if(buttons != null && group >= 0 && group < buttons.length) {
				if(index >= 0 && index < buttons[group].length) {
					View v = activity.findViewById(buttons[group][index]);
					if(v != null && v.isEnabled())
						v.performClick();
				}
			}
			break;
		case NavCancel:
			if(callback != null)
				callback.onCancel();
			break;
		default:
			break;
		}
	}
	
	/**
	 * True only when the child's nearest ScrollView ancestor is root itself; a child of a nested
	 * ScrollView gives false.
	 */
	private boolean isInScroll(ViewGroup root, View anyChild) {
		boolean rv = false;
		ScrollView parent = findScrollParent(anyChild);
		if(parent != null)
			rv = parent.equals(root);
		return rv;
	}

	/**
	 * Climbs the parent chain recursively and returns the first ScrollView, or null once a parent
	 * is not a View.
	 */
	private ScrollView findScrollParent(View child) {
		ScrollView result = null;
		if(child != null) {
			ViewParent parent = child.getParent();
			if(parent instanceof ScrollView) {
				result = (ScrollView) parent;
			} else if(parent instanceof View) {
				result = findScrollParent((View) parent);
			}
		}
		return result;
	}
	
	/**
	 * Searches forward from the entry after index, wrapping to 0, for the first enabled view,
	 * trying each entry once; if none is enabled, index is left as it was. With 3 entries, index 2
	 * and entry 0 disabled, it tries 0, then 1, and focuses 1. The second pass uses the pressed
	 * state as the focus highlight.
	 */
	public void moveFocusNext() {
		int newIndex = index + 1;
		for(int i = 0; i < buttonCount; ++i) {
			if(newIndex >= buttonCount)
				newIndex = 0;
			View v = activity.findViewById(buttons[group][newIndex]);
			if(v != null) {
				if(v.isEnabled()) {
					index = newIndex;
					break;
				}
			}
			++newIndex;
		}
		// Disabled views are skipped here, so their pressed state is left as it was.
		for(int i = 0; i < buttonCount; ++i) {
			View v = activity.findViewById(buttons[group][i]);
			if(v != null) {
				if(v.isEnabled()) {
					if(i == index) {
						v.setPressed(true);
						scrollToView(v);
					} else {
						v.setPressed(false);
					}
				}
			}
		}
	}
	
	/**
	 * Out-of-range groups are ignored. If something was focused, index resets to -1 and
	 * moveFocusNext focuses the new group's first enabled view; otherwise the new group also
	 * starts unfocused.
	 */
	public void setGroup(int group) {
		if(buttons != null && group >= 0 && group < buttons.length) {
			this.group = group;
			buttonCount = buttons[this.group].length;
			if(buttonCount > 0) {
				View v = activity.findViewById(buttons[this.group][0]);
				if(v != null)
					scrollView = findScrollParent(v);
			}
			if(index >= 0) {
				index = -1;
				moveFocusNext();
			}
		}
	}
	
	/**
	 * Same as moveFocusNext but searching backward; from index -1 the first try is the last entry,
	 * since -2 wraps to buttonCount - 1.
	 */
	public void moveFocusPrev() {
		int newIndex = index - 1;
		for(int i = 0; i < buttonCount; ++i) {
			if(newIndex < 0)
				newIndex = buttonCount - 1;
			View v = activity.findViewById(buttons[group][newIndex]);
			if(v != null) {
				if(v.isEnabled()) {
					index = newIndex;
					break;
				}
			}
			--newIndex;
		}
		for(int i = 0; i < buttonCount; ++i) {
			View v = activity.findViewById(buttons[group][i]);
			if(v != null) {
				if(v.isEnabled()) {
					if(i == index) {
						v.setPressed(true);
						scrollToView(v);
					} else {
						v.setPressed(false);
					}
				}
			}
		}
	}
	
	/**
	 * The d-pad keys and the codes at Settings2.keyMappings 14, 12, 15, 13, 2 and 3 both navigate.
	 * Returns true only for a recognised key whose dispatch did not throw.
	 */
	public boolean handleKey(int keyCode) {
		boolean rv = false;
		try {
			// Branches are tested in this order, so a code matching several mappings takes the
			// first one that matches.
			if(keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN || keyCode == Settings2.keyMappings[14]) {
				dispatchNav(NavAction.NavDown);
				rv = true;
			} else if(keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP || keyCode == Settings2.keyMappings[12]) {
				dispatchNav(NavAction.NavUp);
				rv = true;
			} else if(keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT || keyCode == Settings2.keyMappings[15]) {
				dispatchNav(NavAction.NavLeft);
				rv = true;
			} else if(keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == Settings2.keyMappings[13]) {
				dispatchNav(NavAction.NavRight);
				rv = true;
			} else if(keyCode == android.view.KeyEvent.KEYCODE_ENTER || keyCode == Settings2.keyMappings[2]) {
				dispatchNav(NavAction.NavConfirm);
				rv = true;
			} else if(keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == Settings2.keyMappings[3]) {
				dispatchNav(NavAction.NavCancel);
				rv = true;
			}
		} catch(Exception ex) {}
		return rv;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public boolean consumeKey(int keyCode) {
		return false;
	}
	
	public boolean isProController() {
		// State 4 is the controller's product version; 1 is the Pro model.
		return controller != null && controller.getState(4) == 1;
	}
	
	public void pauseController() {
		if(controller != null) {
			controller.onPause();
		}
	}
	
	public void resumeController() {
		if(controller != null) {
			controller.onResume();
		}
	}
	
	/**
	 * Exits the controller and drops the reference, so later pause and resume do nothing and
	 * isProController returns false.
	 */
	public void releaseController() {
		if(controller != null) {
			controller.exit();
			controller = null;
		}
	}
	
	/**
	 * Acts on key-down only; the controller's A and B buttons mean confirm and cancel, and other
	 * codes are ignored.
	 */
	@Override
	public void onKeyEvent(KeyEvent event) {
		int action = event.getAction();
		if(action == android.view.KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			switch(keyCode) {
			case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
				dispatchNav(NavAction.NavDown);
				break;
			case android.view.KeyEvent.KEYCODE_DPAD_UP:
				dispatchNav(NavAction.NavUp);
				break;
			case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
				dispatchNav(NavAction.NavLeft);
				break;
			case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
				dispatchNav(NavAction.NavRight);
				break;
			case android.view.KeyEvent.KEYCODE_BUTTON_A:
				dispatchNav(NavAction.NavConfirm);
				break;
			case android.view.KeyEvent.KEYCODE_BUTTON_B:
				dispatchNav(NavAction.NavCancel);
				break;
			}
		}
	}

	/**
	 * An axis beyond 0.5 either way counts as a press, vertical before horizontal, so a diagonal
	 * moves up or down. One move fires per push: with x at rest, y going 0.2, 0.7, 0.9, 0.1, 0.8
	 * gives two down moves.
	 */
	@Override
	public void onMotionEvent(MotionEvent event) {
		float xpos = event.getAxisValue(android.view.MotionEvent.AXIS_X);
		float ypos = event.getAxisValue(android.view.MotionEvent.AXIS_Y);
		
		if(ypos > .5f) {
			if(!motionActive) {
				dispatchNav(NavAction.NavDown);
				motionActive = true;
			}
		} else if(ypos < -.5f) {
			if(!motionActive) {
				dispatchNav(NavAction.NavUp);
				motionActive = true;
			}
		} else if(xpos > .5f) {
			if(!motionActive) {
				dispatchNav(NavAction.NavRight);
				motionActive = true;
			}
		} else if(xpos < -.5f) {
			if(!motionActive) {
				dispatchNav(NavAction.NavLeft);
				motionActive = true;
			}
		} else
			motionActive = false;
	}
	
	/**
	 * Only a state of 1 has any effect, and it sets connected; no event here clears it.
	 */
	@Override
	public void onStateEvent(StateEvent event) {
		if(event.getState() == 1) {
			connected = true;
		}
	}
}
