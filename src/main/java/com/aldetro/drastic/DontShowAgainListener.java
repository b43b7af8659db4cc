package com.aldetro.drastic;

/**
 * "Don't show again" on the emulator's low-memory warning: the same choice as the main menu's
 * (EnableFlagDialogListener), kept in later runs too.
 */
class DontShowAgainListener extends EnableFlagDialogListener
{
	DontShowAgainListener(DraSticEmuActivity activity2)
	{
		super(activity2);
	}
}
