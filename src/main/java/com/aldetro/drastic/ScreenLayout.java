/*
 * Places the emulated main and sub screens on a surface of given pixel size, keeping each
 * placement as normalized device coordinates in ndc (y up, -1 to 1) and as pixel rectangles in
 * rects (y down). computeLayout fills ndc for a mode, derives rects and resets the control layout
 * to defaults. updateMode and setScreenLayout go the other way: rects first, then ndc. Settings
 * loads and stores layouts per mode, optionally per game. getNdc and getRects return the live
 * objects, which later calls overwrite in place.
 */
package com.aldetro.drastic;

import android.content.Context;

import com.aldetro.drastic.data.ControllerConfig;
import com.aldetro.drastic.data.DisplayState;
import com.aldetro.drastic.data.NdcRect;
import com.aldetro.drastic.data.Settings;
import com.aldetro.drastic.ui.layoutdefaults.ControlDefaults;

public class ScreenLayout
{
	private float screenWidth;
	private float screenHeight;
	private Context context;
	private NdcRect ndc = new NdcRect();
	private DisplayState rects = new DisplayState();
	private ControllerConfig layoutConfig = new ControllerConfig();
	public ScreenLayout (Context context, int width, int height)
	{

		screenWidth = width;
		screenHeight = height;
		this.context=context;
		computeLayout(0);
	}

	// takes in range -1 <= s <= 1
	private void toScreenRects(NdcRect nr)
	{
		rects.dualScreen=nr.dualScreen;
		
		// Example, 800x480: mainLeft -1 and mainRight 0 give x 0 and width 400; mainTop 1 gives y
		// 480 − 480 = 0 because y is flipped. Casts drop fractional pixels.
		rects.primary.x = (int)((nr.mainLeft + 1f)/2f * screenWidth);
		rects.primary.y = (int)(screenHeight - ((nr.mainTop + 1f)/2f * screenHeight));
		rects.primary.width = (int)((nr.mainRight + 1f)/2f * screenWidth) - rects.primary.x;
		rects.primary.height = (int)(screenHeight - ((nr.mainBottom + 1f)/2f * screenHeight)) - rects.primary.y;

		rects.secondary.x = (int)((nr.subLeft + 1f)/2f * screenWidth);
		rects.secondary.y = (int)(screenHeight - ((nr.subTop + 1f)/2f * screenHeight));
		rects.secondary.width = (int)((nr.subRight + 1f)/2f * screenWidth) - rects.secondary.x;
		rects.secondary.height = (int)(screenHeight - ((nr.subBottom + 1f)/2f * screenHeight)) - rects.secondary.y;
	}

	/**
	 * Inverse of toScreenRects; the dualScreen flag is copied too.
	 */
	private void toNdc(DisplayState rc)
	{
		ndc.dualScreen=rc.dualScreen;
		// Coords for the first screen
		ndc.mainLeft = 2f * (float)rc.primary.x / screenWidth - 1f;
		ndc.mainRight = 2f * (float)(rc.primary.x + rc.primary.width) / screenWidth - 1f;
		ndc.mainBottom = 2f * (screenHeight - (rc.primary.y + rc.primary.height)) / screenHeight - 1f;
		ndc.mainTop = 2f * (screenHeight - (rc.primary.y )) / screenHeight - 1f;

		// Coords for the second screen
		ndc.subLeft = 2f * (float)rc.secondary.x / screenWidth - 1f;
		ndc.subRight = 2f * (float)(rc.secondary.x + rc.secondary.width) / screenWidth - 1f;
		ndc.subBottom = 2f * (screenHeight - (rc.secondary.y + rc.secondary.height)) / screenHeight - 1f;
		ndc.subTop = 2f * (screenHeight - (rc.secondary.y )) / screenHeight - 1f;
	}

	public static boolean isModeSupported(int layout) 
	{
		// Accepts any value, including modes computeLayout handles only through its default
		// branch.
		return true;
	}

	public float getScreenWidth () 
	{
		return screenWidth;
	}

	public void deleteGameLayout (int mode) 
	{
		Settings.deleteGameLayout(mode);
	}
	
	public void updateMode(int mode, boolean forGame)
	{
		computeLayout(mode);
		// If loading fails, computeLayout runs again so rects and layoutConfig hold freshly
		// computed defaults before ndc is derived.
		if (!Settings.loadLayout(mode, rects, layoutConfig, forGame))
			computeLayout(mode);
		toNdc(rects);
	}
	
	public void setScreenLayout(DisplayState layout)
	{
		// Copied field by field, so later changes to the argument do not reach rects.
		rects.primary.x = layout.primary.x;
		rects.primary.y = layout.primary.y;
		rects.primary.width = layout.primary.width;
		rects.primary.height = layout.primary.height;
		
		rects.secondary.x = layout.secondary.x;
		rects.secondary.y = layout.secondary.y;
		rects.secondary.width = layout.secondary.width;
		rects.secondary.height = layout.secondary.height;
		
		rects.dualScreen = layout.dualScreen;
		
		toNdc(layout);
	}

	public void storeMode (boolean forGame, int mode) 
	{
		// Saves the current rects and layoutConfig; forGame comes first here, unlike updateMode.
		Settings.saveLayout(mode, rects, layoutConfig, forGame);
	}

	public float getScreenHeight () 
	{
		return screenHeight;
	}

	public void computeLayout (int mode) 
	{
		// Modes 3 and 4 clear dualScreen and write no sub* fields, so the sub coordinates keep an
		// earlier call's values.
		ndc.dualScreen=true;
		switch (mode) 
		{
			case 1:
				// Place main screen on left side
				if ((screenWidth - 256.0f) * 3.0f / 4.0f <= screenHeight)
				{
					final float xWidth = 256.0f / screenWidth;
					ndc.subLeft = 1.0f - (xWidth * 2.0f + 1.0f / screenWidth);
					ndc.subRight = 1.0f;
					ndc.mainLeft = -1.0f;
					ndc.mainRight = ndc.subLeft - 2.0f / screenWidth;
					final float aRatio = (screenWidth - 256.0f) * 3.0f / 4.0f / screenHeight;
					ndc.mainBottom = -aRatio;
					ndc.mainTop = aRatio;
					
					// The sub screen's bottom sits just below centre and it is 192 pixels tall.
					ndc.subBottom = -0.05f;
					ndc.subTop = ndc.subBottom + 192.0f / screenHeight * 2.0f;
				}
				else
				{
					// Example, 1280x720: width 960 and pad 64/3 pixels, so main runs from −0.967
					// to 0.533 and sub from 0.567 to 0.967, which is 256 pixels.
					final float width = screenHeight * 4.0f / 3.0f;
					final float pad = (screenWidth - (256.0f + width)) / 3.0f / screenWidth * 2.0f;
					ndc.mainLeft = -1.0f + pad;
					ndc.mainRight = width / screenWidth * 2.0f + ndc.mainLeft;
					ndc.mainBottom = -1.0f;
					ndc.mainTop = 1.0f;

					// add some padding between screen 1 and 2
					ndc.subLeft = ndc.mainRight + pad;
					ndc.subRight = 1.0f - pad;
					ndc.subBottom = -0.05f;
					ndc.subTop = ndc.subBottom + 192.0f / screenHeight * 2.0f;
				}
				break;
			case 2:
	            // Portrait surfaces under 1.5·width tall get two screens each half the height
	            // minus 1 pixel; e.g. 800x1000 gives hr ≈ 0.833.
	            if ((screenWidth < screenHeight) && (screenWidth * 3.0f / 2.0f > screenHeight))
		        {
		            ndc.mainTop = 1f - 1f / screenHeight;
		            ndc.mainBottom = 1f / screenHeight;
		            ndc.subTop = -(1f / screenHeight);
		            ndc.subBottom = -(1f - 1f / screenHeight);
		            // Place main screen on top
		            final float hr = 0.5f * screenHeight * 4.0f / 3.0f / screenWidth;
		            ndc.mainLeft = -hr;
		            ndc.mainRight = hr;
		            ndc.subLeft = -hr;
		            ndc.subRight = hr;
		        }
		        else
		        {
		            ndc.mainLeft = -1.0f;
		            ndc.mainRight = 1.0f;
		            ndc.subLeft = -1.0f;
		            ndc.subRight = 1.0f;

		            // Example, 720x1280: vr = 540/1280 ≈ 0.42, so each screen is 540 pixels tall
		            // with a half-pixel gap.
		            final float vr = screenWidth * 3.0f / 4.0f / screenHeight;
		            ndc.mainTop = 1f - 1f / screenHeight;
		            ndc.mainBottom = ndc.mainTop - 2f * vr;
		            ndc.subTop = ndc.mainBottom - 1f / screenHeight;
		            ndc.subBottom = ndc.subTop - 2f * vr;
		        }
				break;
			case 3:
				// Main screen only, maximum size
				final float whr = screenHeight * 4.0f / 3.0f / screenWidth;
				ndc.mainLeft = -whr;
				ndc.mainRight = whr;
				ndc.mainBottom = -1.0f;
				ndc.mainTop = 1.0f;
				ndc.dualScreen=false;
				break;
			case 4:
				// Fills the whole surface, ignoring aspect ratio.
				ndc.mainLeft = -1.0f;
				ndc.mainRight = 1.0f;
				ndc.mainBottom = -1.0f;
				ndc.mainTop = 1.0f;
				ndc.dualScreen=false;
				break;
			default:
				// Place main screen on left side
				final float px = 1.0f/screenWidth;
				final float rhpx = screenWidth * 0.5f - px;
				ndc.mainLeft = -1.0f;
				ndc.mainRight = -px;
				ndc.subLeft = px;
				ndc.subRight = 1.0f;
	            final float aspectRatio = (rhpx * 3.0f / 4.0f) / screenHeight;
			    ndc.mainBottom = 1.0f - (aspectRatio * 2.0f);
			    ndc.mainTop = 1.0f;
				ndc.subBottom = 1.0f - (aspectRatio * 2.0f);
				ndc.subTop = 1.0f;
				ndc.dualScreen=true;
				break;
		}
		toScreenRects(ndc);
		// Replaces layoutConfig with a new default object on every call, discarding
		// setLayoutConfig values; the flag is true only for mode 2.
		layoutConfig=ControlDefaults.createDefault(context, (int)screenWidth, (int)screenHeight, mode == 2);
	}

	public NdcRect getNdc () 
	{
		return ndc;
	}

	public DisplayState getRects()
	{
		return rects;
	}
	
	public void setLayoutConfig(ControllerConfig layoutConfig)
	{
		// Only the position and size of these four members are copied into the existing object.
		this.layoutConfig.buttons.width = layoutConfig.buttons.width;
		this.layoutConfig.buttons.height = layoutConfig.buttons.height;
		this.layoutConfig.buttons.x = layoutConfig.buttons.x;
		this.layoutConfig.buttons.y = layoutConfig.buttons.y;

		this.layoutConfig.dpad.width = layoutConfig.dpad.width;
		this.layoutConfig.dpad.height = layoutConfig.dpad.height;
		this.layoutConfig.dpad.x = layoutConfig.dpad.x;
		this.layoutConfig.dpad.y = layoutConfig.dpad.y;
		
		this.layoutConfig.lButton.width = layoutConfig.lButton.width;
		this.layoutConfig.lButton.height = layoutConfig.lButton.height;
		this.layoutConfig.lButton.x = layoutConfig.lButton.x;
		this.layoutConfig.lButton.y = layoutConfig.lButton.y;
		
		this.layoutConfig.rButton.width = layoutConfig.rButton.width;
		this.layoutConfig.rButton.height = layoutConfig.rButton.height;
		this.layoutConfig.rButton.x = layoutConfig.rButton.x;
		this.layoutConfig.rButton.y = layoutConfig.rButton.y;		
	}
	
	public ControllerConfig getLayoutConfig()
	{
		return layoutConfig;
	}
	
}
