package com.aldetro.drastic.ui.radial;

/**
 * What the in-game radial menu reports: its released sectors, its corner buttons (pressed true,
 * released false), the two options it toggles and its dismissal.
 */
public interface MenuListener {
	void onLeftSector();

	void onUpSector();

	void onRightSector();

	void onDownRightSector();

	void onDownSector();

	void onDownLeftSector();

	/** The screen rotation the menu has just stored, a Surface.ROTATION_* value. */
	void onOrientationChanged(int rotation);

	void onBottomLeftButton(boolean pressed);

	void onBottomRightButton(boolean pressed);

	void onTopRightButton(boolean pressed);

	void setCenterOption(boolean enabled);

	void setCornerOption(boolean enabled);

	void dismiss();
}
