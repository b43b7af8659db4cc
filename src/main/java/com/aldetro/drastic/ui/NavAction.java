/*
 * Navigation commands that GamepadNavigator turns its key and stick input into.
 */
package com.aldetro.drastic.ui;

enum NavAction {
	NavUp, NavDown, NavLeft, NavRight, NavConfirm, NavCancel
}
