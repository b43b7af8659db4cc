/*
 * An Android settings screen that shows the values held in static Settings2 fields and writes each
 * change back into those fields as soon as the user makes it. onCreate fills every row from
 * Settings2 and registers this activity as the click, touch and seek-bar listener for the rows.
 * onClick then routes on the view id: it switches between sections of a ViewAnimator, opens choice
 * dialogs, or toggles a flag. Settings2.save runs only in onDestroy, so values changed here stay
 * in memory until the activity is destroyed. A GamepadNavigator moves focus through the rows in
 * buttonGroups, and a shared key mapper rewrites key events before they are dispatched.
 */
package com.aldetro.drastic.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.layoutdefaults.ControlDefaults;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds no setting values of its own. Every edit goes straight into Settings2, and this class only
 * keeps references to the animator, the gamepad navigator and the key mapper.
 */
public class Settings extends Activity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Focus groups for GamepadNavigator, one row per ViewAnimator child. Row 0 is the main menu
	 * and rows 1 to 8 are the video, audio, input, controller, general, drive, system and advanced
	 * sections. Code that calls setDisplayedChild(n) also calls setGroup(n), so a row's index must
	 * match its section's child index. Reordering rows or sections without the other sends gamepad
	 * focus to views that are not on screen.
	 */
	private static final int[][] buttonGroups = {
		{R.id.btn_set_video, R.id.btn_set_audio, R.id.btn_set_input, R.id.btn_set_controller, R.id.btn_set_general, R.id.btn_set_gdrive, R.id.btn_set_system, R.id.btn_set_advanced},
		{R.id.set_select_fs, R.id.sb_fs_value, R.id.set_select_ffwd_speed, R.id.cb_ffwd_indicator, R.id.set_select_filter, R.id.cb_gl16bit, R.id.cb_fixmainscreen, R.id.btn_set_ext_threaded,
			R.id.set_select_extdisplay, R.id.set_select_extdisplay_screen, R.id.sb_extborder_value},
		{R.id.cb_sound, R.id.set_select_soundlatency, R.id.cb_mic, R.id.set_select_miclevel},
		{R.id.cb_showmore, R.id.set_select_menubtn_pos, R.id.set_select_extrafunc_1, R.id.set_select_extrafunc_2, R.id.set_select_extrafunc_3, R.id.set_select_ctrlskin, R.id.cb_touchthrough,
			R.id.cb_haptic, R.id.cb_nodiagonals, R.id.sb_dpadmod_value, R.id.sb_btnmod_value, R.id.sb_ctrlalpha_value},
		{R.id.set_select_keymapid, R.id.btn_inputconfig, R.id.btn_inputconfig_extra, R.id.btn_inputname, R.id.btn_set_ext_disablemapped, R.id.cb_ffwdtoggle, R.id.cb_analogtriggers, R.id.set_select_analogtouch, R.id.sb_deadzone_value, R.id.set_show_moga_mapping},
		{R.id.cb_showfps, R.id.cb_fpstransparent, R.id.set_select_rotation, R.id.set_select_autosave, R.id.cb_autoresume, R.id.cb_overwrite, R.id.cb_loadconfirm, R.id.cb_cheats, R.id.btn_set_ext_devicebtn, R.id.cb_menubtn, R.id.set_select_defaultlayout, R.id.set_select_autofirespeed, R.id.btn_wifi},
		{R.id.btn_set_ext_autodrive, R.id.btn_resetdrive},
		{R.id.sys_nick, R.id.sys_bday, R.id.set_select_language, R.id.set_select_color, R.id.set_select_custom_date, R.id.set_select_custom_time, R.id.cb_custom_clock},
		{R.id.cb_backupinsave, R.id.cb_caching, R.id.cb_ignorecardlimit, R.id.cb_autotrim, R.id.cb_lowrestextures, R.id.cb_smartedit}
	};
	
	
	/**
	 * Sixteen packed color ints. The color dialog offers them by position, and
	 * Settings2.colorIndex stores a position in this array, not the color itself. onCreate resets
	 * an out-of-range index to 0 before it reads the array.
	 */
	static int[] colorPalette = {-9401192, -6267832, -4437940, -2840356, -2846624, -2310024, -5190532, -9651092, -11498396, -8601444, -9913128, -12810044, -14660484, -9147220, -5998396, -4431728};
	
	/**
	 * Shows one settings section at a time. Child 0 is the main menu, and goBack and every section
	 * back button return to it.
	 */
	private ViewAnimator sectionAnimator;
	/**
	 * Created at the end of onCreate. onClick, the key handlers and the lifecycle methods all use
	 * it, so none of them can run before onCreate completes.
	 */
	private GamepadNavigator panelController;
	/**
	 * Shared instance from KeyMapper.getInstance(). dispatchKeyEvent passes every key event
	 * through it first.
	 */
	private com.aldetro.drastic.ui.layoutdefaults.KeyMapper inputRemapper;
	
	/**
	 * Each key event is rewritten by the key mapper before normal dispatch, so onKeyDown only ever
	 * sees mapped key codes.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		event = inputRemapper.mapKeyEvent(event);
		// A null from the mapper means the event is dropped. Returning true reports it as handled,
		// so nothing else sees it.
		return (event != null) ? super.dispatchKeyEvent(event) : true;
	}
	
	
	
	/**
	 * Receives the device name from the key mapping screens. Only two request and result pairs are
	 * accepted: 7 with 4106, and 13 with 4112. Any other combination, or a missing intent, leaves
	 * everything unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null) {
			// Request code 7 matches the two KeyMapper launches in onClick and 13 matches the
			// KeyNamer launch, so a result from another source is ignored even if it carries the
			// same extra.
			if((requestCode == 7 && resultCode == 4106) || (requestCode == 13 && resultCode == 4112)) {
				Bundle extras = data.getExtras();
				String devicename = extras.getString("DEVICENAME");
				
				// With no DEVICENAME extra nothing is stored and the rename button keeps its
				// current state. A name that is present enables that button, because a named
				// device can now be renamed.
				if(devicename != null) {
					Settings2.setDeviceName(devicename);
					((TextView)findViewById(R.id.set_selection_keymapid)).setText(devicename);
					((Button)findViewById(R.id.btn_inputname)).setEnabled(true);
					((Button)findViewById(R.id.btn_inputname)).setTextColor(0xfffffffe);
				}
			}
		}
	}
	
	/**
	 * Single click handler for the whole screen, dispatched on the view id. Check boxes copy their
	 * new checked state into the matching Settings2 field. Selector rows open a dialog whose
	 * listener stores the choice. Section buttons and back buttons change the visible animator
	 * child and the gamepad focus group together. The annotation marks the date picker limits,
	 * which use an API level 11 method and are guarded by a version check.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch(id) {
			// Header button.
			case R.id.btn_settings_back:
				goBack();
				break;
			
			// Main menu.
			case R.id.btn_set_video:
				// Section buttons pass the same index to the animator and the navigator, matching
				// the row order in buttonGroups. Here video is child 1, the section listed in row
				// 1.
				sectionAnimator.setDisplayedChild(1);
				panelController.setGroup(1);
				break;
			case R.id.btn_set_audio:
				sectionAnimator.setDisplayedChild(2);
				panelController.setGroup(2);
				break;
			case R.id.btn_set_input:
				sectionAnimator.setDisplayedChild(3);
				panelController.setGroup(3);
				break;
			case R.id.btn_set_controller:
				// The mapping row is shown only while the navigator reports a connected
				// controller. Otherwise it is hidden and also disabled, so gamepad focus cannot
				// land on a row the user cannot see. The check runs every time the section is
				// opened, so it reflects the connection state at that moment.
				if(panelController.isConnected()) {
					findViewById(R.id.set_moga_seperator).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.set_show_moga_mapping)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.set_show_moga_mapping)).setEnabled(true);
				} else {
					findViewById(R.id.set_moga_seperator).setVisibility(View.INVISIBLE);
					((TextView)findViewById(R.id.set_show_moga_mapping)).setVisibility(View.INVISIBLE);
					((TextView)findViewById(R.id.set_show_moga_mapping)).setEnabled(false);
				}
				
				sectionAnimator.setDisplayedChild(4);
				panelController.setGroup(4);
				break;
			case R.id.btn_set_general:
				sectionAnimator.setDisplayedChild(5);
				panelController.setGroup(5);
				break;
			case R.id.btn_set_gdrive:
				sectionAnimator.setDisplayedChild(6);
				panelController.setGroup(6);
				break;
			case R.id.btn_set_system:
				sectionAnimator.setDisplayedChild(7);
				panelController.setGroup(7);
				break;
			case R.id.btn_set_advanced:
				sectionAnimator.setDisplayedChild(8);
				panelController.setGroup(8);
				break;
			
			// Back buttons.
			case R.id.btn_settings_back_advanced:
				// Each section's back row does the same thing as goBack from inside a section:
				// show child 0 and focus row 0.
				sectionAnimator.setDisplayedChild(0);
				panelController.setGroup(0);
				break;
			
			// Advanced
			case R.id.cb_backupinsave:
				// The new value is stored first. Which message appears depends on the resulting
				// state: a warning when the option is switched off, a restart notice when it is
				// switched on.
				Settings2.backupInSave = ((CheckBox)v).isChecked();
				
				if(!Settings2.backupInSave) {
					showMessage(getResources().getString(R.string.str_set_backupinsave_warn));
				} else {
					showMessage(getResources().getString(R.string.str_set_restart_req));
				}
				break;
			case R.id.cb_caching:
				Settings2.caching = ((CheckBox)v).isChecked();
				break;
			
			case R.id.cb_ignorecardlimit:
				Settings2.ignoreCardLimit = ((CheckBox)v).isChecked();
				break;
			
			case R.id.cb_autotrim:
				Settings2.autoTrim = ((CheckBox)v).isChecked();
				break;
				
			case R.id.cb_lowrestextures:
				Settings2.lowResTextures = ((CheckBox)v).isChecked();
				break;
				
			case R.id.cb_smartedit:
				Settings2.smartEdit = ((CheckBox)v).isChecked();
				break;
			
			// Back buttons.
			case R.id.btn_settings_back_audio:
				sectionAnimator.setDisplayedChild(0);
				panelController.setGroup(0);
				break;
			
			// Audio
			case R.id.cb_sound:
				Settings2.sound = ((CheckBox)v).isChecked();
				break;
			// Like the other list dialogs here, the items come from a resource array and the
			// listener receives the chosen position and stores it. This class only builds and
			// shows the dialog.
			case R.id.set_select_soundlatency: {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_soundlatency).setItems(R.array.set_audio_latency_items, new SoundLatencyListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			case R.id.cb_mic:
				Settings2.mic = ((CheckBox)v).isChecked();
				break;
			case R.id.set_select_miclevel: {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_miclevel).setItems(R.array.set_mic_level_items, new MicLevelListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			
			// Back buttons.
			case R.id.btn_settings_back_controller:
				sectionAnimator.setDisplayedChild(0);
				panelController.setGroup(0);
				break;
			
			// Controller
			case R.id.set_select_keymapid: {
					// Entry 0 is the current keymap name. Entries 1 to 3 are the three stored
					// keymap names from getKeymapName(0) to (2), with a placeholder string for any
					// slot that returns null. The dialog list therefore always has four entries,
					// and the chosen position is offset by one from the slot index.
					String[] keymaps = {Settings2.keymapName, null, null, null};
					String noname = getResources().getString(R.string.str_set_keymapnull);
					keymaps[1] = (Settings2.getKeymapName(0) != null) ? Settings2.getKeymapName(0) : noname;
					keymaps[2] = (Settings2.getKeymapName(1) != null) ? Settings2.getKeymapName(1) : noname;
					keymaps[3] = (Settings2.getKeymapName(2) != null) ? Settings2.getKeymapName(2) : noname;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_keymapid).setItems(keymaps, new KeymapSelectListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			case R.id.btn_inputconfig:
				// With keymaps enabled and keymapIndex exactly -1, the button only displays the
				// mapping table for the current mapping id. In every other case it opens KeyMapper
				// for editing, and the result comes back to onActivityResult under request code 7.
				if(Settings2.keymapEnabled && Settings2.keymapIndex == -1) {
					Intent intent = new Intent(this, MappingInfo.class);
					intent.putExtra("MAPPINGID", Settings2.mappingId);
					intent.putExtra("MAPPINGNAME", Settings2.keymapName);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, KeyMapper.class);
					intent.putExtra("INPUTTYPEEXT", false);
					startActivityForResult(intent, 7);
				}
				
				break;
			// Opens the same editor with INPUTTYPEEXT set to true. It shares request code 7, so
			// onActivityResult handles both editors the same way.
			case R.id.btn_inputconfig_extra: {
					Intent intent = new Intent(this, KeyMapper.class);
					intent.putExtra("INPUTTYPEEXT", true);
					startActivityForResult(intent, 7);
				}
				break;
			case R.id.btn_inputname:
				// Its result is accepted in onActivityResult only with result code 4112.
				startActivityForResult(new Intent(this, KeyNamer.class), 13);
				break;
			// performClick toggles the check box and sends its own click back to onClick, where
			// the value is stored. The btn_set_ext_autodrive, _devicebtn and _threaded rows work the same way.
			case R.id.btn_set_ext_disablemapped:
				((CheckBox)findViewById(R.id.cb_disablemapped)).performClick();
				break;
			// Reached either by tapping the box directly or through performClick from its row, and
			// both paths store the same value.
			case R.id.cb_disablemapped:
				Settings2.disableMapped = ((CheckBox)v).isChecked();
				break;
			case R.id.cb_ffwdtoggle:
				Settings2.ffwdToggle = ((CheckBox)v).isChecked();
				break;
			
			case R.id.cb_analogtriggers:
				// On API levels below 12 the box is disabled and unchecked by onCreate, so this
				// guard keeps the stored flag unchanged if a click still arrives.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					Settings2.analogTriggersEnabled = ((CheckBox)v).isChecked();
				}
				break;
			case R.id.set_select_analogtouch:
				// The analog touch chooser opens only on API level 12 and above. On older versions
				// onCreate attaches no click listener to this row.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_analogtouch_title).setItems(R.array.set_analogstick_items, new AnalogTouchListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			case R.id.set_show_moga_mapping: {
					Intent intent = new Intent(this, MappingInfo.class);
					
					// A connected MOGA Pro controller picks the Pro mapping table.
					// Otherwise the Pocket table is shown.
					if(panelController.isProController()) {
						intent.putExtra("MAPPINGID", R.array.set_mapping_moga_pro);
						intent.putExtra("MAPPINGNAME", "MOGA Pro");
					} else {
						intent.putExtra("MAPPINGID", R.array.set_mapping_moga_pocket);
						intent.putExtra("MAPPINGNAME", "MOGA Pocket");
					}
					
					startActivity(intent);
				}
				break;
			
			// Back buttons.
			case R.id.btn_settings_back_gdrive:
				sectionAnimator.setDisplayedChild(0);
				panelController.setGroup(0);
				break;
			
			case R.id.btn_set_ext_autodrive:
				((CheckBox)findViewById(R.id.cb_autodrive)).performClick();
				break;
			case R.id.cb_autodrive:
				Settings2.autoOpenDrive = ((CheckBox)v).isChecked();
				break;
			case R.id.btn_resetdrive:
				// Acts only while a folder is stored. Clearing it, confirming, then disabling and
				// greying the button means a second press cannot repeat the reset during this
				// visit. onCreate likewise attaches no listener when the folder is already null.
				if(Settings2.driveFolder != null) {
					Settings2.driveFolder = null;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.str_set_resetdrive_confirm)).setCancelable(true).setPositiveButton("OK", new CancelOnClickListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
					
					((Button)findViewById(R.id.btn_resetdrive)).setEnabled(false);
					((Button)findViewById(R.id.btn_resetdrive)).setTextColor(Color.GRAY);
				}
				break;
			
			// Back buttons.
			case R.id.btn_settings_back_general:
				sectionAnimator.setDisplayedChild(0);
				panelController.setGroup(0);
				break;
			
			// General
			case R.id.cb_showfps:
				Settings2.showFps = ((CheckBox)v).isChecked();
				break;
			case R.id.cb_fpstransparent:
				Settings2.fpsTransparent = ((CheckBox)v).isChecked();
				break;
			case R.id.set_select_rotation: {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_autorotate).setItems(R.array.set_rotation_type, new RotationListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			case R.id.set_select_autosave: {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_autosave).setItems(R.array.set_autosave_type, new AutosaveTypeListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			case R.id.cb_autoresume:
				Settings2.autoResume = ((CheckBox)v).isChecked();
				break;
			case R.id.cb_overwrite:
				Settings2.confirmOverwrite = ((CheckBox)v).isChecked();
				break;
			case R.id.cb_loadconfirm:
				Settings2.confirmLoadEnabled = ((CheckBox)v).isChecked();
				break;
			case R.id.cb_cheats:
				Settings2.cheats = ((CheckBox)v).isChecked();
				break;
			case R.id.btn_set_ext_devicebtn:
				((CheckBox)findViewById(R.id.cb_devicebtn)).performClick();
				break;
			case R.id.cb_devicebtn:
				Settings2.deviceBtn = ((CheckBox)v).isChecked();
				break;
			case R.id.cb_menubtn:
				Settings2.menuBtn = ((CheckBox)v).isChecked();
				break;
				
			// Passing -1 as the checked item opens the list with nothing preselected. The layout
			// names are handed to the listener so it can show the chosen name on the row.
			case R.id.set_select_defaultlayout: {
					String[] layoutnames = getResources().getStringArray(R.array.set_gm_layouts);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_defaultlayout).setSingleChoiceItems(new LayoutAdapter(this, LayoutAdapter.layoutIcons), -1, new DefaultLayoutListener(this, layoutnames));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			// The same resource array provides the dialog items and the label array given to the
			// listener, so position n in the dialog maps to label n.
			case R.id.set_select_autofirespeed: {
					String[] speeds = getResources().getStringArray(R.array.set_autofire_frequency);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_autofirespeed).setItems(R.array.set_autofire_frequency, new AutofireSpeedListener(this, speeds));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			
			case R.id.btn_wifi: {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.str_set_wifi_msg)).setCancelable(true).setPositiveButton("OK", new CancelOnClickListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			
			// Back buttons.
			case R.id.btn_settings_back_input:
				sectionAnimator.setDisplayedChild(0);
				panelController.setGroup(0);
				break;
			
			// Input
			case R.id.cb_showmore:
				Settings2.showMore = ((CheckBox)v).isChecked();
				break;
			case R.id.set_select_menubtn_pos: {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_menubtn_pos).setItems(R.array.set_menu_button_position, new MenuButtonPositionListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			case R.id.set_select_extrafunc_1:
				showExtraFuncDialog(0);
				break;
			case R.id.set_select_extrafunc_2:
				showExtraFuncDialog(1);
				break;
			case R.id.set_select_extrafunc_3:
				showExtraFuncDialog(2);
				break;
			case R.id.set_select_ctrlskin: {
					String[] skins = ControlDefaults.getSkinNames();
					String[] skinList;
					
					// The default skin is prepended at position 0 and the loop shifts each named
					// skin up by one. For example, two skins A and B give {default, A, B}. With a
					// null or empty skin list only the default entry is offered.
					if(skins != null && skins.length > 0) {
						skinList = new String[skins.length + 1];
						skinList[0] = getResources().getString(R.string.str_set_ctrlskin_default);
						for(int a = 1; a < skinList.length; a++) skinList[a] = skins[a - 1];
					} else {
						skinList = new String[] {getResources().getString(R.string.str_set_ctrlskin_default)};
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_ctrlskin).setItems(skinList, new ControlSkinListener(this, skinList));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			case R.id.cb_touchthrough:
				Settings2.touchThrough = ((CheckBox)v).isChecked();
				break;
			case R.id.cb_haptic:
				Settings2.haptic = ((CheckBox)v).isChecked();
				break;
			case R.id.cb_nodiagonals:
				Settings2.noDiagonals = ((CheckBox)v).isChecked();
				break;
			
			// Back buttons.
			case R.id.btn_settings_back_system:
				sectionAnimator.setDisplayedChild(0);
				panelController.setGroup(0);
				break;
			
			// System
			case R.id.set_select_language: {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_language_title).setItems(R.array.set_fw_languages, new LanguageListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			case R.id.set_select_color: {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_color).setSingleChoiceItems(new ColorAdapter(this, this, colorPalette), -1, new ColorListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			case R.id.set_select_custom_date: {
					// Starts from the current date. A stored customDateMillis of 0 means no date
					// has been set, and only a non-zero value replaces the starting date.
					Calendar calendar = Calendar.getInstance(Locale.getDefault());
					
					if(Settings2.customDateMillis != 0) {
						 calendar.setTimeInMillis(Settings2.customDateMillis);
					}
					
					DatePickerDialog dialog = new DatePickerDialog(this, new CustomDateListener(this), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					dialog.setTitle(R.string.str_set_custom_date);
					
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// The deprecated Date constructor counts years from 1900 and months from
						// 0. These bounds are therefore 1 January 2000 and 31 December 2037 at
						// midnight in the default time zone. Older API levels get no limits,
						// because setMinDate and setMaxDate need API level 11.
						dialog.getDatePicker().setMinDate(new Date(100, 0, 1, 0, 0).getTime());
						dialog.getDatePicker().setMaxDate(new Date(137, 11, 31, 0, 0).getTime());
					}
					
					dialog.show();
				}
				break;
			case R.id.set_select_custom_time: {
					Calendar calendar = Calendar.getInstance(Locale.getDefault());
					
					// The picker's initial time comes from the sum of the stored time offset and
					// the stored date. When customTimeMillis is 0 the dialog opens at the current
					// hour and minute instead.
					if(Settings2.customTimeMillis != 0) {
						 calendar.setTimeInMillis(Settings2.customTimeMillis + Settings2.customDateMillis);
					}
					
					// The clock style, 24-hour or 12-hour, follows the device's own format
					// setting.
					TimePickerDialog dialog = new TimePickerDialog(this, new CustomTimeListener(this), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
					dialog.show();
				}
				break;
			case R.id.cb_custom_clock:
				Settings2.customClock = ((CheckBox)v).isChecked();
				
				// Turning the custom clock on shows an information message with an OK button.
				// Turning it off only stores the flag.
				if(Settings2.customClock) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.str_set_custom_clock_msg)).setCancelable(true).setPositiveButton("OK", new DialogCancelListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			
			// Back buttons.
			case R.id.btn_settings_back_video:
				// Return to main sector.
				sectionAnimator.setDisplayedChild(0);
				panelController.setGroup(0);
				break;
			
			// Video
			case R.id.set_select_fs: {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_fs).setItems(R.array.set_fs_items, new FrameSkipListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			case R.id.set_select_ffwd_speed: {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_ffwd_speed).setItems(R.array.set_ffwd_speed_items, new FastForwardListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			case R.id.cb_ffwd_indicator:
				Settings2.showFastForwardIcon = ((CheckBox)v).isChecked();
				break;
			case R.id.set_select_filter: {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_filter).setItems(R.array.set_filer_items, new FilterListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			case R.id.cb_gl16bit:
				Settings2.use16BitColor = ((CheckBox)v).isChecked();
				break;
			case R.id.cb_fixmainscreen:
				Settings2.fixMainScreen = ((CheckBox)v).isChecked();
				break;
			case R.id.btn_set_ext_threaded:
				// Toggle the check box; its own click handler stores the value.
				((CheckBox)findViewById(R.id.cb_threaded)).performClick();
				break;
			case R.id.cb_threaded:
				Settings2.threaded = ((CheckBox)v).isChecked();
				
				// As with the save-backup option, the flag is stored before the message is chosen.
				// Enabling it shows a warning, disabling it shows the restart notice.
				if(Settings2.threaded) {
					showMessage(getResources().getString(R.string.str_set_threaded_warn));
				} else {
					showMessage(getResources().getString(R.string.str_set_restart_req));
				}
				break;
			case R.id.set_select_extdisplay: {
					// The labels are loaded again for each dialog and given to the listener, so
					// the row text it sets matches the dialog item order.
					String[] extDisplayType = getResources().getStringArray(R.array.set_extdisplay_type);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_extdisplay).setItems(R.array.set_extdisplay_type, new ExtDisplayListener(this, extDisplayType));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
			case R.id.set_select_extdisplay_screen: {
					String[] extDisplayScreens = getResources().getStringArray(R.array.set_extdisplay_screen);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.str_set_extdisplay_screen).setItems(R.array.set_extdisplay_screen, new ScreenDisplayListener(this, extDisplayScreens));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				break;
		}
	}
	
	/**
	 * Builds the whole screen from the current Settings2 values and then attaches listeners.
	 * Several rows depend on the API level: external display needs 17, analog controls need 12,
	 * and sample rate info needs 17. Index-based settings are range-checked against their resource
	 * arrays before a label is shown, and an out-of-range value usually leaves the row's layout
	 * text unchanged. The gamepad navigator and key mapper are created last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hide the status bar.
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The layout is inflated without a parent so the custom typeface can be applied to the
		// whole view tree before it is attached.
		ViewGroup container = (ViewGroup)getLayoutInflater().inflate(R.layout.settings, null, false);
		FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), container);
		setContentView(container);
		
		// Set focusable touch and initialize other components.
		container.setFocusableInTouchMode(true);
		// The fade animations are set once here and then apply to every section switch made
		// through setDisplayedChild.
		sectionAnimator = (ViewAnimator)findViewById(R.id.set_animator);
		Animation animIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		Animation animOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		sectionAnimator.setInAnimation(animIn);
		sectionAnimator.setOutAnimation(animOut);
		
		// Create event listeners for button.
		((TextView)findViewById(R.id.btn_set_video)).setOnClickListener(this);
		((TextView)findViewById(R.id.btn_set_audio)).setOnClickListener(this);
		((TextView)findViewById(R.id.btn_set_input)).setOnClickListener(this);
		((TextView)findViewById(R.id.btn_set_controller)).setOnClickListener(this);
		((TextView)findViewById(R.id.btn_set_general)).setOnClickListener(this);
		((TextView)findViewById(R.id.btn_set_gdrive)).setOnClickListener(this);
		((TextView)findViewById(R.id.btn_set_system)).setOnClickListener(this);
		((TextView)findViewById(R.id.btn_set_advanced)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.btn_settings_back)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.btn_settings_back_video)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.btn_settings_back_audio)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.btn_settings_back_input)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.btn_settings_back_controller)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.btn_settings_back_general)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.btn_settings_back_gdrive)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.btn_settings_back_system)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.btn_settings_back_advanced)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.btn_set_ext_threaded)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.btn_set_ext_devicebtn)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.btn_set_ext_disablemapped)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.btn_set_ext_autodrive)).setOnClickListener(this);
		
		
		// Video
		((SeekBar)findViewById(R.id.sb_fs_value)).setProgress(Settings2.fsValue);
		((SeekBar)findViewById(R.id.sb_fs_value)).setOnSeekBarChangeListener(this);
		((SeekBar)findViewById(R.id.sb_fs_value)).setEnabled(true);
		((TextView)findViewById(R.id.set_fs_value)).setText("" + Settings2.fsValue);
		
		((SeekBar)findViewById(R.id.sb_ctrlalpha_value)).setProgress((int)(Settings2.controlsAlpha * 100));
		((SeekBar)findViewById(R.id.sb_ctrlalpha_value)).setOnSeekBarChangeListener(this);
		((SeekBar)findViewById(R.id.sb_ctrlalpha_value)).setEnabled(true);
		((TextView)findViewById(R.id.set_ctrlalpha_value)).setText((int)(Settings2.controlsAlpha * 100) + "%");
		
		((SeekBar)findViewById(R.id.sb_dpadmod_value)).setProgress((int)((Settings2.dpadMod - 1) * 50));
		((SeekBar)findViewById(R.id.sb_dpadmod_value)).setOnSeekBarChangeListener(this);
		((SeekBar)findViewById(R.id.sb_dpadmod_value)).setEnabled(true);
		((TextView)findViewById(R.id.set_dpadmod_value)).setText(String.format("%2.2f", Settings2.dpadMod));
		
		((SeekBar)findViewById(R.id.sb_btnmod_value)).setProgress((int)((Settings2.btnMod - 1) * 50));
		((SeekBar)findViewById(R.id.sb_btnmod_value)).setOnSeekBarChangeListener(this);
		((SeekBar)findViewById(R.id.sb_btnmod_value)).setEnabled(true);
		((TextView)findViewById(R.id.set_btnmod_value)).setText(String.format("%2.2f", Settings2.btnMod));
		
		((SeekBar)findViewById(R.id.sb_deadzone_value)).setProgress((int)(Settings2.deadzone * 100));
		((SeekBar)findViewById(R.id.sb_deadzone_value)).setOnSeekBarChangeListener(this);
		((SeekBar)findViewById(R.id.sb_deadzone_value)).setEnabled(true);
		((TextView)findViewById(R.id.set_deadzone_value)).setText((int)(Settings2.deadzone * 100) + "%");
		
		((TextView)findViewById(R.id.set_select_fs)).setOnClickListener(this);
		
		// Mode 1 disables the manual frame skip bar and mode 2 labels it manual. Any other value
		// leaves the row's default text. The bar already received its progress and listener above,
		// before this switch runs.
		switch(Settings2.frameSkipMode) {
			case 1:
				((TextView)findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_none);
				((SeekBar)findViewById(R.id.sb_fs_value)).setEnabled(false);
				break;
			case 2:
				((TextView)findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_manual);
				break;
			case 0:
				((TextView)findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_auto);
				break;
		}
		
		((TextView)findViewById(R.id.set_select_filter)).setOnClickListener(this);
		
		// Values 0, 2, 3 and 4 have their own labels, and every other value, 1 included, is
		// labelled as the linear filter.
		switch(Settings2.filterMode) {
			case 2:
				((TextView)findViewById(R.id.set_selection_filter)).setText(R.string.str_set_fs2x);
				break;
			case 3:
				((TextView)findViewById(R.id.set_selection_filter)).setText(R.string.str_set_fh2x);
				break;
			case 4:
				((TextView)findViewById(R.id.set_selection_filter)).setText(R.string.str_set_fquilez);
				break;
			case 0:
				((TextView)findViewById(R.id.set_selection_filter)).setText(R.string.str_set_fnone);
				break;
			default:
				((TextView)findViewById(R.id.set_selection_filter)).setText(R.string.str_set_flinear);
				break;
		}
		
		// External display options need API level 17. Below that, both selectors are disabled with
		// a not-available label and the border bar is pinned at 0 with no listener, so
		// Settings2.extBorder keeps whatever it held.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			((TextView)findViewById(R.id.set_select_extdisplay)).setOnClickListener(this);
			String[] extDisplayType = getResources().getStringArray(R.array.set_extdisplay_type);
			
			// A stored mode outside the label array is shown with the layout's default text and is
			// not corrected.
			if(extDisplayType != null && Settings2.extDisplayMode >= 0 && Settings2.extDisplayMode < extDisplayType.length) {
				((TextView)findViewById(R.id.set_selection_extdisplay)).setText(extDisplayType[Settings2.extDisplayMode]);
			}
			
			((TextView)findViewById(R.id.set_select_extdisplay_screen)).setOnClickListener(this);
			String[] extDisplayScreens = getResources().getStringArray(R.array.set_extdisplay_screen);
			
			if(extDisplayScreens != null && Settings2.extDisplayScreen >= 0 && Settings2.extDisplayScreen < extDisplayScreens.length) {
				((TextView)findViewById(R.id.set_selection_extdisplay_screen)).setText(extDisplayScreens[Settings2.extDisplayScreen]);
			}
			
			((SeekBar)findViewById(R.id.sb_extborder_value)).setProgress(Settings2.extBorder);
			((SeekBar)findViewById(R.id.sb_extborder_value)).setOnSeekBarChangeListener(this);
			((SeekBar)findViewById(R.id.sb_extborder_value)).setEnabled(true);
			((TextView)findViewById(R.id.set_extborder_value)).setText(Settings2.extBorder + "%");
		} else {
			((TextView)findViewById(R.id.set_selection_extdisplay)).setText(R.string.str_set_extdisplay_na);
			((TextView)findViewById(R.id.set_select_extdisplay)).setEnabled(false);
			((TextView)findViewById(R.id.set_selection_extdisplay_screen)).setText(R.string.str_set_extdisplay_na);
			((TextView)findViewById(R.id.set_select_extdisplay_screen)).setEnabled(false);
			((SeekBar)findViewById(R.id.sb_extborder_value)).setProgress(0);
			((SeekBar)findViewById(R.id.sb_extborder_value)).setEnabled(false);
			((TextView)findViewById(R.id.set_extborder_value)).setText("0%");
		}
		
		// Audio
		((TextView)findViewById(R.id.set_select_soundlatency)).setOnClickListener(this);
		
		// The labels match setSoundLatency's normalisation: 0, 1 and 3 have their own text, and
		// every other value shows the text for 2.
		switch(Settings2.soundLatency) {
			case 3:
				((TextView)findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_vhi);
				break;
			case 0:
				((TextView)findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_low);
				break;
			case 1:
				((TextView)findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_med);
				break;
			default:
				((TextView)findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_hi);
				break;
		}
		
		((TextView)findViewById(R.id.set_select_miclevel)).setOnClickListener(this);
		
		String[] miclevels = getResources().getStringArray(R.array.set_mic_level_items);
		
		// Mic level is shown by position in its label array. An out-of-range level leaves the row
		// unchanged.
		if(miclevels != null && Settings2.micLevel >= 0 && Settings2.micLevel < miclevels.length) {
			((TextView)findViewById(R.id.set_selection_miclevel)).setText(miclevels[Settings2.micLevel]);
		}
		
		// Controller
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			((TextView)findViewById(R.id.set_select_analogtouch)).setOnClickListener(this);
			
			// When analog touch is enabled, only modes 0 and 1 set a label. Any other mode keeps
			// the layout's text. When it is disabled, the off label is shown whatever the mode.
			if(Settings2.analogTouchEnabled) {
				switch(Settings2.analogTouchMode) {
					case 0:
						((TextView)findViewById(R.id.set_selection_analogtouch)).setText(R.string.str_set_analog_fps);
						break;
					case 1:
						((TextView)findViewById(R.id.set_selection_analogtouch)).setText(R.string.str_set_analog_stick);
						break;
				}
			} else {
				((TextView)findViewById(R.id.set_selection_analogtouch)).setText(R.string.str_set_analog_off);
			}
			
			((CheckBox)findViewById(R.id.cb_analogtriggers)).setOnClickListener(this);
			((CheckBox)findViewById(R.id.cb_analogtriggers)).setChecked(Settings2.analogTriggersEnabled);
		} else {
			((CheckBox)findViewById(R.id.cb_analogtriggers)).setEnabled(false);
			((CheckBox)findViewById(R.id.cb_analogtriggers)).setChecked(false);
		}
		
		((TextView)findViewById(R.id.set_show_moga_mapping)).setOnClickListener(this);
		
		// Fast forward speed
		((TextView)findViewById(R.id.set_select_ffwd_speed)).setOnClickListener(this);
		
		// Only modes 0 to 5 set a label. Any other value keeps the layout's text.
		switch(Settings2.fastForwardMode) {
			case 0:
				((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_50);
				break;
			case 1:
				((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_150);
				break;
			case 2:
				((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_200);
				break;
			case 3:
				((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_300);
				break;
			case 4:
				((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_400);
				break;
			case 5:
				((TextView)findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_unlimited);
				break;
		}
		
		((TextView)findViewById(R.id.set_select_menubtn_pos)).setOnClickListener(this);
		
		String[] btnpos = getResources().getStringArray(R.array.set_menu_button_position);
		
		if(btnpos != null && Settings2.menuButtonPosition >= 0 && Settings2.menuButtonPosition < btnpos.length) {
			((TextView)findViewById(R.id.set_selection_menubtn_pos)).setText(btnpos[Settings2.menuButtonPosition]);
		}
		
		((TextView)findViewById(R.id.set_select_extrafunc_1)).setOnClickListener(this);
		((TextView)findViewById(R.id.set_select_extrafunc_2)).setOnClickListener(this);
		((TextView)findViewById(R.id.set_select_extrafunc_3)).setOnClickListener(this);
		
		String[] extra_funcs = getResources().getStringArray(R.array.set_extra_funcs);
		
		if(extra_funcs != null) {
			// Each of the three slots falls back to item 0 for display when its stored index is
			// outside the label array. The stored value itself is not changed, so a slot holding 9
			// with six labels shows item 0 but still holds 9.
			int extra1 = ((Settings2.extraFuncs[0] >= 0) && (Settings2.extraFuncs[0] < extra_funcs.length)) ? Settings2.extraFuncs[0] : 0;
			int extra2 = ((Settings2.extraFuncs[1] >= 0) && (Settings2.extraFuncs[1] < extra_funcs.length)) ? Settings2.extraFuncs[1] : 0;
			int extra3 = ((Settings2.extraFuncs[2] >= 0) && (Settings2.extraFuncs[2] < extra_funcs.length)) ? Settings2.extraFuncs[2] : 0;
			
			((TextView)findViewById(R.id.set_selection_extrafunc_1)).setText(extra_funcs[extra1]);
			((TextView)findViewById(R.id.set_selection_extrafunc_2)).setText(extra_funcs[extra2]);
			((TextView)findViewById(R.id.set_selection_extrafunc_3)).setText(extra_funcs[extra3]);
		}
		
		((TextView)findViewById(R.id.set_select_ctrlskin)).setOnClickListener(this);
		
		// A null skin means the built-in default. Any other value is shown as stored, without
		// checking it against ControlDefaults.getSkinNames().
		if(Settings2.controlSkin == null) {
			((TextView)findViewById(R.id.set_selection_ctrlskin)).setText(getResources().getString(R.string.str_set_ctrlskin_default));
		} else {
			((TextView)findViewById(R.id.set_selection_ctrlskin)).setText(Settings2.controlSkin);
		}
		
		((Button)findViewById(R.id.btn_inputconfig)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_inputconfig_extra)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_inputname)).setOnClickListener(this);
		((TextView)findViewById(R.id.set_select_keymapid)).setOnClickListener(this);
		
		// A keymapIndex inside keymapNames enables all three input buttons. Otherwise only the
		// configure button can be enabled, when keymaps are on, and it is relabelled to show the
		// mapping. The extra and rename buttons stay dimmed until onActivityResult enables rename.
		if(Settings2.keymapIndex >= 0 && Settings2.keymapIndex < Settings2.keymapNames.length) {
			((TextView)findViewById(R.id.set_selection_keymapid)).setText(Settings2.keymapNames[Settings2.keymapIndex]);
			((Button)findViewById(R.id.btn_inputconfig)).setEnabled(true);
			((Button)findViewById(R.id.btn_inputconfig)).setTextColor(0xfffffffe);
			((Button)findViewById(R.id.btn_inputconfig_extra)).setEnabled(true);
			((Button)findViewById(R.id.btn_inputconfig_extra)).setTextColor(0xfffffffe);
			((Button)findViewById(R.id.btn_inputname)).setEnabled(true);
			((Button)findViewById(R.id.btn_inputname)).setTextColor(0xfffffffe);
		} else {
			// This branch covers the case where onClick opens the mapping viewer instead of the
			// editor, when keymapIndex is -1 and keymaps are enabled.
			if(Settings2.keymapEnabled) {
				((Button)findViewById(R.id.btn_inputconfig)).setEnabled(true);
				((Button)findViewById(R.id.btn_inputconfig)).setTextColor(0xfffffffe);
				((Button)findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap_show);
			} else {
				((Button)findViewById(R.id.btn_inputconfig)).setEnabled(false);
				((Button)findViewById(R.id.btn_inputconfig)).setTextColor(0x55fffffe);
				((Button)findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap);
			}
			
			((TextView)findViewById(R.id.set_selection_keymapid)).setText(Settings2.keymapName);
			((Button)findViewById(R.id.btn_inputconfig_extra)).setEnabled(false);
			((Button)findViewById(R.id.btn_inputconfig_extra)).setTextColor(0x55fffffe);
			((Button)findViewById(R.id.btn_inputname)).setEnabled(false);
			((Button)findViewById(R.id.btn_inputname)).setTextColor(0x55fffffe);
		}
		
		((Button)findViewById(R.id.btn_inputconfig)).setOnTouchListener(this);
		((Button)findViewById(R.id.btn_inputconfig_extra)).setOnTouchListener(this);
		((Button)findViewById(R.id.btn_inputname)).setOnTouchListener(this);
		
		// System
		((TextView)findViewById(R.id.set_select_language)).setOnClickListener(this);
		String[] languages = getResources().getStringArray(R.array.set_fw_languages);
		
		if(languages != null && Settings2.language >= 0 && Settings2.language < languages.length) {
			((TextView)findViewById(R.id.set_selection_language)).setText(languages[Settings2.language]);
		} else {
			// An out-of-range language index is rewritten to 1 in Settings2 and the row shows a
			// fixed English label. The correction is saved in onDestroy like any other edit.
			Settings2.language = 1;
			((TextView)findViewById(R.id.set_selection_language)).setText("English");
		}
		
		((TextView)findViewById(R.id.set_select_autosave)).setOnClickListener(this);
		String[] autosave_types = getResources().getStringArray(R.array.set_autosave_type);
		
		if(autosave_types != null && Settings2.autosaveType >= 0 && Settings2.autosaveType < autosave_types.length) {
			((TextView)findViewById(R.id.set_selection_autosave)).setText(autosave_types[Settings2.autosaveType]);
		}
		
		((TextView)findViewById(R.id.set_select_rotation)).setOnClickListener(this);
		String[] rotations = getResources().getStringArray(R.array.set_rotation_type);
		
		if(rotations != null && Settings2.rotation >= 0 && Settings2.rotation < rotations.length) {
			((TextView)findViewById(R.id.set_selection_rotation)).setText(rotations[Settings2.rotation]);
		}
		
		((TextView)findViewById(R.id.set_select_defaultlayout)).setOnClickListener(this);
		String[] layoutnames = getResources().getStringArray(R.array.set_gm_layouts);
		
		if(layoutnames != null && Settings2.defaultLayout >= 0 && Settings2.defaultLayout < layoutnames.length) {
			((TextView)findViewById(R.id.set_selection_defaultlayout)).setText(layoutnames[Settings2.defaultLayout]);
		}
		
		((TextView)findViewById(R.id.set_select_autofirespeed)).setOnClickListener(this);
		String[] speeds = getResources().getStringArray(R.array.set_autofire_frequency);
		
		if(speeds != null && Settings2.autofireSpeed >= 0 && Settings2.autofireSpeed < speeds.length) {
			((TextView)findViewById(R.id.set_selection_autofirespeed)).setText(speeds[Settings2.autofireSpeed]);
		}
		
		((Button)findViewById(R.id.btn_wifi)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_wifi)).setOnTouchListener(this);
		
		((CheckBox)findViewById(R.id.cb_sound)).setChecked(Settings2.sound);
		((CheckBox)findViewById(R.id.cb_sound)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_mic)).setChecked(Settings2.mic);
		((CheckBox)findViewById(R.id.cb_mic)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_devicebtn)).setChecked(Settings2.deviceBtn);
		((CheckBox)findViewById(R.id.cb_devicebtn)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_menubtn)).setChecked(Settings2.menuBtn);
		((CheckBox)findViewById(R.id.cb_menubtn)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_backupinsave)).setChecked(Settings2.backupInSave);
		((CheckBox)findViewById(R.id.cb_backupinsave)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_touchthrough)).setChecked(Settings2.touchThrough);
		((CheckBox)findViewById(R.id.cb_touchthrough)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_disablemapped)).setChecked(Settings2.disableMapped);
		((CheckBox)findViewById(R.id.cb_disablemapped)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_ffwdtoggle)).setChecked(Settings2.ffwdToggle);
		((CheckBox)findViewById(R.id.cb_ffwdtoggle)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_showmore)).setChecked(Settings2.showMore);
		((CheckBox)findViewById(R.id.cb_showmore)).setOnClickListener(this);
		
		((CheckBox)findViewById(R.id.cb_showfps)).setChecked(Settings2.showFps);
		((CheckBox)findViewById(R.id.cb_showfps)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_fpstransparent)).setChecked(Settings2.fpsTransparent);
		((CheckBox)findViewById(R.id.cb_fpstransparent)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_haptic)).setChecked(Settings2.haptic);
		((CheckBox)findViewById(R.id.cb_haptic)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_nodiagonals)).setChecked(Settings2.noDiagonals);
		((CheckBox)findViewById(R.id.cb_nodiagonals)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_threaded)).setChecked(Settings2.threaded);
		((CheckBox)findViewById(R.id.cb_threaded)).setOnClickListener(this);
		
		((CheckBox)findViewById(R.id.cb_gl16bit)).setChecked(Settings2.use16BitColor);
		((CheckBox)findViewById(R.id.cb_gl16bit)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_fixmainscreen)).setChecked(Settings2.fixMainScreen);
		((CheckBox)findViewById(R.id.cb_fixmainscreen)).setOnClickListener(this);
		
		((CheckBox)findViewById(R.id.cb_ffwd_indicator)).setChecked(Settings2.showFastForwardIcon);
		((CheckBox)findViewById(R.id.cb_ffwd_indicator)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_overwrite)).setChecked(Settings2.confirmOverwrite);
		((CheckBox)findViewById(R.id.cb_overwrite)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_loadconfirm)).setChecked(Settings2.confirmLoadEnabled);
		((CheckBox)findViewById(R.id.cb_loadconfirm)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_cheats)).setChecked(Settings2.cheats);
		((CheckBox)findViewById(R.id.cb_cheats)).setOnClickListener(this);
		
		((CheckBox)findViewById(R.id.cb_caching)).setChecked(Settings2.caching);
		((CheckBox)findViewById(R.id.cb_caching)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_ignorecardlimit)).setChecked(Settings2.ignoreCardLimit);
		((CheckBox)findViewById(R.id.cb_ignorecardlimit)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_autotrim)).setChecked(Settings2.autoTrim);
		((CheckBox)findViewById(R.id.cb_autotrim)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_lowrestextures)).setChecked(Settings2.lowResTextures);
		((CheckBox)findViewById(R.id.cb_lowrestextures)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_smartedit)).setChecked(Settings2.smartEdit);
		((CheckBox)findViewById(R.id.cb_smartedit)).setOnClickListener(this);
		
		// Google Drive
		((CheckBox)findViewById(R.id.cb_autodrive)).setChecked(Settings2.autoOpenDrive);
		((CheckBox)findViewById(R.id.cb_autodrive)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.cb_autoresume)).setChecked(Settings2.autoResume);
		((CheckBox)findViewById(R.id.cb_autoresume)).setOnClickListener(this);
		
		// The reset button is clickable only when a folder is stored at creation. Otherwise it is
		// disabled and greyed, and never gets a click listener.
		if(Settings2.driveFolder != null) {
			((Button)findViewById(R.id.btn_resetdrive)).setOnClickListener(this);
			((Button)findViewById(R.id.btn_resetdrive)).setOnTouchListener(this);
		} else {
			((Button)findViewById(R.id.btn_resetdrive)).setEnabled(false);
			((Button)findViewById(R.id.btn_resetdrive)).setTextColor(Color.GRAY);
		}
		
		// Personalization
		((EditText)findViewById(R.id.sys_nick)).setText(Settings2.nick);
		((EditText)findViewById(R.id.sys_bday)).setText(String.format("%02d/%02d", Settings2.bdayFirst, Settings2.bdaySecond));
		
		findViewById(R.id.set_select_color).setOnClickListener(this);
		
		// Clamps a bad color index to 0 in Settings2 itself, so the indexing on the next line and
		// any later save stay within the 16-entry palette.
		if(Settings2.colorIndex < 0 || Settings2.colorIndex >= colorPalette.length) {
			Settings2.colorIndex = 0;
		}
		
		findViewById(R.id.set_selection_color).setBackgroundColor(colorPalette[Settings2.colorIndex]);
		((CheckBox)findViewById(R.id.cb_custom_clock)).setChecked(Settings2.customClock);
		((CheckBox)findViewById(R.id.cb_custom_clock)).setOnClickListener(this);
		
		// The calendar starts at the current time and is moved to the stored custom moment only
		// when both the date and the time are non-zero. With just one of them set, the rows show
		// the current date and time.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		findViewById(R.id.set_select_custom_date).setOnClickListener(this);
		findViewById(R.id.set_select_custom_time).setOnClickListener(this);
		
		// Any exception from the date or time formatting is swallowed, which leaves both rows with
		// their layout text.
		try {
			if(Settings2.customDateMillis != 0 && Settings2.customTimeMillis != 0) {
				calendar.setTimeInMillis(Settings2.customDateMillis + Settings2.customTimeMillis);
			}
			
			((TextView)findViewById(R.id.set_selection_custom_date)).setText((DateFormat.getDateFormat(this).format(new Date(calendar.getTimeInMillis()))));
			((TextView)findViewById(R.id.set_selection_custom_time)).setText((DateFormat.getTimeFormat(this).format(new Date(calendar.getTimeInMillis()))));
		} catch(Exception e) {
			// Just catch anything so we don't crash.
		}
		
		String cpuname;
		// Values 0, 1 and 2 map to fixed mode names. Any other cpuType shows "not supported".
		switch(DraSticJNI.cpuType) {
			case 0:
				cpuname = "ARMv7 NEON";
				break;
			case 1:
				cpuname = "ARMv7 compatibility";
				break;
			case 2:
				cpuname = "X86";
				break;
			default:
				cpuname = "not supported";
				break;
		}
		
		// The info text is the native info string followed by the thread count and the mode name,
		// one item per line.
		String info = DraSticJNI.getInfoString() + "\nThreads: " + Settings2.threadCount + "\nMode: " + cpuname;
		
		// The output sample rate and frames-per-buffer properties exist from API level 17. Before
		// that, the info text stops after the mode line.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			String sampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			String framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			info += "\nSample Rate: " + sampleRate + "\nBuffer Size: " + framesPerBuffer;
		}
		
		((TextView)findViewById(R.id.system_info)).setText(info);
		
		// Initialize joystick navigation.
		panelController = new GamepadNavigator(this, buttonGroups, new SettingsReloadCallback(this));
		
		// Both key handling helpers are ready only from this point on. dispatchKeyEvent and
		// onKeyDown use them and would fail if a key arrived before onCreate finished.
		inputRemapper = com.aldetro.drastic.ui.layoutdefaults.KeyMapper.getInstance();
	}
	
	/**
	 * The only place the settings are written. Settings2.save runs before the controller is
	 * released and before the superclass teardown, so every change made on this screen is
	 * persisted when it closes.
	 */
	@Override
	public void onDestroy() {
		Settings2.save(getApplicationContext());
		panelController.releaseController();
		
		super.onDestroy();
	}
	
	/**
	 * The keycode parameter is replaced with the event's own code, which is the code produced by
	 * the key mapper in dispatchKeyEvent. The navigator's answer decides whether the key counts as
	 * handled.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		keycode = event.getKeyCode();
		return panelController.handleKey(keycode);
	}
	
	/**
	 * Key-up events are never reported as handled here.
	 */
	@Override
	public boolean onKeyUp(int keycode, KeyEvent event) {
		return false;
	}
	
	/**
	 * The controller is paused before the superclass call, and onResume resumes it before its
	 * superclass call. The controller therefore stops and restarts alongside the activity's
	 * visible lifetime.
	 */
	@Override
	public void onPause() {
		panelController.pauseController();
		
		// Call superclass method.
		super.onPause();
	}
	
	/**
	 * Converts each bar's position into its Settings2 value and updates the label beside it.
	 * Because the value is written on every change, the last position reached is what onDestroy
	 * saves. onCreate sets each bar's starting progress before attaching this listener.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch(seekBar.getId()) {
			case R.id.sb_fs_value:
				Settings2.fsValue = progress;
				((TextView)findViewById(R.id.set_fs_value)).setText("" + progress);
				break;
			
			case R.id.sb_ctrlalpha_value:
				// Progress is capped at 100 and divided by 100, so 80 gives 0.8 alpha and shows
				// "80%". The onCreate setup does the reverse by multiplying the stored alpha by
				// 100.
				Settings2.controlsAlpha = ((progress > 100) ? 100 : progress) / 100.0f;
				((TextView)findViewById(R.id.set_ctrlalpha_value)).setText(((progress > 100) ? 100 : progress) + "%");
				break;
			
			case R.id.sb_dpadmod_value:
				// Maps 0 to 100 onto a scale factor from 1.00 to 3.00 in steps of 0.02, so
				// progress 25 gives 1.50. onCreate does the reverse with (mod - 1) * 50, which
				// turns 1.5 back into 25. The button scale bar below uses the same mapping.
				Settings2.dpadMod = ((progress > 100) ? 100 : progress) * 0.02f + 1;
				((TextView)findViewById(R.id.set_dpadmod_value)).setText(String.format("%2.2f", Settings2.dpadMod));
				break;
			
			case R.id.sb_btnmod_value:
				Settings2.btnMod = ((progress > 100) ? 100 : progress) * 0.02f + 1;
				((TextView)findViewById(R.id.set_btnmod_value)).setText(String.format("%2.2f", Settings2.btnMod));
				break;
			
			case R.id.sb_deadzone_value:
				// Capped at 100 and stored as a fraction, so 15 gives 0.15 and is shown as "15%".
				Settings2.deadzone = ((progress > 100) ? 100 : progress) / 100.0f;
				((TextView)findViewById(R.id.set_deadzone_value)).setText(((progress > 100) ? 100 : progress) + "%");
				break;
			
			case R.id.sb_extborder_value:
				// Clamped to the range 0 to 20, so a progress of 35 is stored and shown as 20%.
				Settings2.extBorder = ((progress < 0) ? 0 : ((progress > 20) ? 20 : progress));
				((TextView)findViewById(R.id.set_extborder_value)).setText(Settings2.extBorder + "%");
				break;
		}
	}
	
	/**
	 * Resumes the controller before the superclass call, mirroring onPause.
	 */
	@Override
	public void onResume() {
		panelController.resumeController();
		super.onResume();
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * Gives the configure, rename, Wi-Fi and reset buttons a pressed color on touch down and
	 * restores the normal color on touch up. The cast assumes this listener is only attached to
	 * Button views.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Button btn = (Button)v;
		
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				btn.setTextColor(0xffff6600);
				break;
			case MotionEvent.ACTION_UP:
				btn.setTextColor(0xfffffffe);
				break;
		}
		
		// Returning false leaves the event unconsumed, so the button's normal click handling still
		// runs and onClick receives the press.
		return false;
	}
	
	/**
	 * The nickname and birthday fields have no listeners of their own, so their text reaches
	 * Settings2 only here. That happens whenever the window loses focus, for example when a dialog
	 * opens or the activity is left.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if(!hasFocus) {
			// On losing focus, store the nickname and birthday.
			Settings2.nick = ((EditText)findViewById(R.id.sys_nick)).getText().toString();
			String bday = ((EditText)findViewById(R.id.sys_bday)).getText().toString();
			
			String[] sbday = null;
			
			// The first separator found, checked in the order period, hyphen, slash, decides how
			// the text is split. Text containing none of them is not parsed at all and both parts
			// become 7.
			if(bday.contains(".")) {
				sbday = bday.split("\\.");
			} else if(bday.contains("-")) {
				sbday = bday.split("-");
			} else if(bday.contains("/")) {
				sbday = bday.split("/");
			}
			
			// Seven is the fallback for each part that cannot be read.
			int bdayfirst = 7, bdaysecond = 7;
			
			if(sbday != null) {
				try {
					// Each part is parsed separately, so a failure keeps the parts already read.
					// For example, "12/25" gives 12 and 25. "12/" splits into one element, so the
					// first part becomes 12 and the missing second stays 7. "ab/3" fails on the
					// first part and leaves both at 7.
					bdayfirst = Integer.parseInt(sbday[0]);
					bdaysecond = Integer.parseInt(sbday[1]);
				} catch(Exception e) {
					// Keep the defaults for any part that could not be read.
				}
			}
			
			// Both parts are written back every time focus is lost, even when the field was not
			// edited. onCreate shows them as "%02d/%02d", for example "07/07", which parses back
			// to the same numbers.
			Settings2.bdayFirst = bdayfirst;
			Settings2.bdaySecond = bdaysecond;
		}
	}
	
	/**
	 * The header back action. On the main menu it finishes the activity, which leads to the save
	 * in onDestroy. Inside a section it returns to child 0 and focus row 0.
	 */
	final void goBack() {
		if(sectionAnimator.getDisplayedChild() == 0) {
			// We're already at the main sector, so just exit.
			finish();
		} else {
			sectionAnimator.setDisplayedChild(0);
			panelController.setGroup(0);
		}
	}
	
	/**
	 * Changes the setting only when the value differs from the current one. Values 0, 1 and 3 are
	 * stored as given, and any other value, such as 5, is stored as 2. Choosing the current value
	 * again shows no message.
	 */
	final void setSoundLatency(int latency) {
		if(latency != Settings2.soundLatency) {
			switch(latency) {
				case 0:
					Settings2.soundLatency = 0;
					break;
				case 1:
					Settings2.soundLatency = 1;
					break;
				case 3:
					Settings2.soundLatency = 3;
					break;
				default:
					Settings2.soundLatency = 2;
					break;
			}
			
			// Shown after any actual change. Even an input like 5 while the stored value is
			// already 2 reaches this line, because the comparison uses the raw argument, not the
			// normalised value.
			showMessage(getResources().getString(R.string.str_set_restart_req));
		}
	}
	
	/**
	 * Opens the function chooser for one of the three extra slots, numbered 0 to 2. The slot
	 * number and the id of the row to update are given to the listener, which stores and shows the
	 * choice.
	 */
	private void showExtraFuncDialog(final int extra) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int tstring = R.string.str_set_extrafunc_1;
		int id = R.id.set_selection_extrafunc_1;
		
		// Slots 1 and 2 swap in their own title and target row. Slot 0, and any other value, keeps
		// the first slot's title and row.
		if(extra == 1) {
			tstring = R.string.str_set_extrafunc_2;
			id = R.id.set_selection_extrafunc_2;
		} else if(extra == 2) {
			tstring = R.string.str_set_extrafunc_3;
			id = R.id.set_selection_extrafunc_3;
		}
		
		builder.setTitle(tstring).setItems(R.array.set_extra_funcs, new ExtraFuncListener(this, extra, id));
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * The message is posted to the UI thread, so this can be called from dialog listeners and from
	 * any other thread the callers use.
	 */
	void showMessage(String text) {
		runOnUiThread(new SettingsToastRunnable(this, text));
	}
}
