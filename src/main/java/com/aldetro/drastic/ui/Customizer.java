/*
 * Lets the user place and size the emulator's one or two screen images and its nine on-screen
 * controls, then stores the result through ScreenLayout as a global or a per-game layout. onCreate
 * builds the view tree with buildLayout, which turns ScreenLayout's stored geometry into
 * RelativeLayout margins and sizes. From then on the views' LayoutParams are the working state:
 * drags in onTouch, the seek bar in onProgressChanged and the tool buttons in onClick all change
 * them directly. saveScreenLayout and saveCtrlLayout copy them back into screenLayout and
 * ctrlLayout before anything is stored. The ctrlEditMode flag decides whether touches and seek bar
 * changes act on the screens or on the controls.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.ScreenLayout;
import com.aldetro.drastic.data.ControllerConfig;
import com.aldetro.drastic.data.DisplayState;
import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.layoutdefaults.ControlDefaults;

/**
 * The activity is its own click, touch and seek bar listener, so onClick branches on the view id,
 * and onTouch and onProgressChanged branch on ctrlEditMode.
 */
public class Customizer
extends Activity
implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener
{
  /**
   * Layout variant read from the "LAYOUT" extra. Value 2 selects portrait orientation and
   * portrait-specific tool math. Values 3 and 4 hide the gap tool and skip the edge snapping and
   * size matching of smart edit. Value 4 also uses the display's own aspect ratio and hides the
   * integer-scale row.
   */
  private int layoutType; 
  /**
   * Width-to-height ratio that setScreenScale applies when it derives a screen's width from its
   * new height.
   */
  private float aspectRatio;
  private float maxWidth;
  /**
   * Pixel length that seek bar progress 1000 stands for. It is the display height in landscape and
   * three quarters of the display width in portrait. Screen and control heights are shown on the
   * bar as thousandths of it.
   */
  private float scaleBase;
  /**
   * Progress value that yields a 96 px tall screen. For example, with scaleBase 1080 it is 96 /
   * 1080 * 1000 = 88.
   */
  private int defaultScale;
  /**
   * True while the zoom bar is open, so that tapping another screen in onTouch moves the seek bar
   * to that screen's size.
   */
  private boolean resizing;
  private boolean extraToolsOpen;
  /**
   * Chooses whether touches and seek bar changes act on the control views or on the screen views.
   */
  private boolean ctrlEditMode;
  /**
   * Set once in onCreate from Settings2. btn_swaplayout works only when both flags are true, and
   * btn_deleteforgame only when hasForGameLayout is true.
   */
  private boolean hasDefaultLayout;
  private boolean hasForGameLayout;
  /**
   * Title text held while control edit mode shows its own header; only the enabling branch of
   * setCtrlEditMode fills it.
   */
  private String savedTitle;
  /**
   * Which stored layout is being edited. btn_swaplayout flips it between Global and ForGame, and
   * deleting the per-game layout sets it to Global or New.
   */
  private LayoutMode layoutMode;
  /**
   * Screen rectangles loaded from ScreenLayout. The screen views are edited directly, and
   * saveScreenLayout copies their geometry back into this object only when the user saves.
   */
  private DisplayState screenLayout;
  private ScreenLayout layoutManager;
  /**
   * Control geometry last loaded or confirmed with the Ok button. Cancel reapplies it to undo
   * drags, and both save buttons hand it to ScreenLayout.
   */
  private ControllerConfig ctrlLayout;
  private RelativeLayout rootLayout;
  private DisplaySize displaySize;
  private LinearLayout bottomBar;
  private LinearLayout zoomBar;
  private LinearLayout toolsPanel;
  private LinearLayout savePanel;
  private LinearLayout ctrlMenu;
  private LinearLayout ctrlMenuRight;
  private LinearLayout abxyPanel;
  private LinearLayout enablePanel;
  private LinearLayout primaryScreen = null;
  private LinearLayout secondaryScreen = null;
  /**
   * Target of the align, scale, fit and integer-scale tools. It stays null until a screen is
   * touched, except with a single screen, where buildLayout preselects it.
   */
  private LinearLayout selectedScreen = null;
  private ImageView dpadView = null;
  private ImageView buttonsView = null;
  private ImageView lView = null;
  private ImageView rView = null;
  private ImageView selectView = null;
  private ImageView startView = null;
  private ImageView extra1View = null;
  private ImageView extra2View = null;
  private ImageView extra3View = null;
  /**
   * Control chosen by the last touch in control edit mode. scaleControl and the enabled checkbox
   * act on it.
   */
  private ImageView selectedCtrl = null;
  private CustomizerOverlay overlay = null;
  
  /**
   * Index i holds the button for multiplier i + 1, matching the calls to setIntegerScale in
   * onClick.
   */
  private static final int[] buttonIds = new int[] {
    R.id.btn_tool_1x, R.id.btn_tool_2x, R.id.btn_tool_3x, R.id.btn_tool_4x,
    R.id.btn_tool_5x, R.id.btn_tool_6x, R.id.btn_tool_7x, R.id.btn_tool_8x
  };
  
  @Override
  @SuppressLint("NewApi")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN, 
      WindowManager.LayoutParams.FLAG_FULLSCREEN
    );
    // The launching intent must carry the "LAYOUT" extra, because getExtras() returns null when an
    // intent has no extras at all.
    layoutType = getIntent().getExtras().getInt("LAYOUT");
    resizing = false;
    extraToolsOpen = false;
    ctrlEditMode = false;
    // The display size has to be known before ScreenLayout is created, since that class receives
    // its width and height.
    displaySize = DebugLog.getDisplaySize(this);
    layoutManager = new ScreenLayout(getApplicationContext(), displaySize.width, displaySize.height);
    // Portrait bases scaling on three quarters of the width: a 1080 px wide display gives
    // scaleBase 810. Landscape uses the full height, for example 1080.
    if (layoutType == 2) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      scaleBase = displaySize.width * 3 / 4;
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      scaleBase = displaySize.height;
    }
    // Upper bound on a control's width in scaleControl.
    maxWidth = displaySize.width;
    defaultScale = (int)(96 / scaleBase * 1000);
    // Layout 4 takes the display's shape, for example 1920 / 1080 ≈ 1.78. Every other layout keeps
    // 4:3.
    if (layoutType == 4) {
      aspectRatio = (float)displaySize.width / displaySize.height;
    } else {
      aspectRatio = 4f / 3f;
    }
    // buildLayout reads layoutManager, displaySize and layoutType, so it must run after they are
    // set. It also assigns ctrlLayout, screenLayout and all the screen and control views that the
    // rest of onCreate uses.
    rootLayout = buildLayout();
    // A failed build leaves nothing to show.
    if (rootLayout == null) {
      finish();
      return;
    }
    setContentView(rootLayout);
    // The immersive flags exist from KitKat on. They are applied again in onWindowFocusChanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      rootLayout.setSystemUiVisibility(UI_FLAGS);
    }
    // This call must come after setContentView, because applyCtrlLayout finds the ABXY checkboxes
    // through findViewById on the content view.
    applyCtrlLayout(ctrlLayout);
    bottomBar = (LinearLayout)findViewById(R.id.custom_bottom_bar);
    zoomBar = (LinearLayout)findViewById(R.id.custom_zoombar);
    toolsPanel = (LinearLayout)findViewById(R.id.custom_tools);
    savePanel = (LinearLayout)findViewById(R.id.custom_save_menu);
    ctrlMenu = (LinearLayout)findViewById(R.id.custom_ctrl_menu);
    ctrlMenuRight = (LinearLayout)findViewById(R.id.custom_ctrl_menu_r);
    abxyPanel = (LinearLayout)findViewById(R.id.custom_abxy_panel);
    enablePanel = (LinearLayout)findViewById(R.id.custom_enable_panel);
    FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), bottomBar);
    FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), zoomBar);
    FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), savePanel);
    FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), ctrlMenu);
    FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), abxyPanel);
    FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), enablePanel);
    if (ctrlMenuRight != null) {
      FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), ctrlMenuRight);
    }
    // buildLayout added the overlay, screens and controls after the inflated panels, which leaves
    // the panels underneath. Each bringChildToFront call moves a view above all earlier ones, so
    // the enable panel ends up on top.
    rootLayout.bringChildToFront(bottomBar);
    rootLayout.bringChildToFront(zoomBar);
    rootLayout.bringChildToFront(toolsPanel);
    rootLayout.bringChildToFront(savePanel);
    rootLayout.bringChildToFront(ctrlMenu);
    if (ctrlMenuRight != null) {
      rootLayout.bringChildToFront(ctrlMenuRight);
    }
    rootLayout.bringChildToFront((Button)findViewById(R.id.btn_custextra));
    rootLayout.bringChildToFront((LinearLayout)findViewById(R.id.custom_title_holder));
    rootLayout.bringChildToFront(abxyPanel);
    rootLayout.bringChildToFront(enablePanel);
    ((Button)findViewById(R.id.btn_custextra)).setTypeface(FontHelper.getTypeface(getApplicationContext()));
    ((TextView)findViewById(R.id.custom_title)).setTypeface(FontHelper.getTypeface(getApplicationContext()));
    // A stored per-game layout takes precedence in the title and in layoutMode. Delete is greyed
    // out whenever no per-game layout exists.
    hasDefaultLayout = Settings2.hasLayout(layoutType, false);
    hasForGameLayout = Settings2.hasLayout(layoutType, true);
    if (hasForGameLayout) {
      ((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_forgameheader));
      layoutMode = LayoutMode.ForGame;
    } else if (hasDefaultLayout) {
      ((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
      ((Button)findViewById(R.id.btn_deleteforgame)).setEnabled(false);
      ((Button)findViewById(R.id.btn_deleteforgame)).setTextColor(0xff555555);
      layoutMode = LayoutMode.Global;
    } else {
      ((Button)findViewById(R.id.btn_deleteforgame)).setEnabled(false);
      ((Button)findViewById(R.id.btn_deleteforgame)).setTextColor(0xff555555);
      layoutMode = LayoutMode.New;
    }
    // Swapping needs both stored layouts, so the button is disabled and greyed out if either one
    // is missing.
    if (!hasForGameLayout || !hasDefaultLayout) {
      ((Button)findViewById(R.id.btn_swaplayout)).setEnabled(false);
      ((Button)findViewById(R.id.btn_swaplayout)).setTextColor(0xff555555);
    }
    // Only the bottom bar, the title and the extra-tools button start visible. Each panel is shown
    // later by its own button.
    zoomBar.setVisibility(View.INVISIBLE);
    toolsPanel.setVisibility(View.INVISIBLE);
    savePanel.setVisibility(View.INVISIBLE);
    ctrlMenu.setVisibility(View.INVISIBLE);
    if (ctrlMenuRight != null) {
      ctrlMenuRight.setVisibility(View.INVISIBLE);
    }
    abxyPanel.setVisibility(View.INVISIBLE);
    enablePanel.setVisibility(View.INVISIBLE);
    // One ButtonTouchListener instance is shared by all the main buttons. Their clicks are still
    // handled by onClick.
    ButtonTouchListener buttonTouch = new ButtonTouchListener(this);
    ((Button)findViewById(R.id.btn_resetdefault)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_savedefault)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_saveforgame)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_resizescreen)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_resizeok)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_custextra)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_layoutmenu)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_swaplayout)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_deleteforgame)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_editctrl)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_ctrlok)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_ctrlcancel)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_ctrldefault)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_ctrlresize)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_tool_top)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_tool_left)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_tool_center)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_tool_right)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_tool_bottom)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_tool_50h)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_tool_50w)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_tool_original)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_tool_gap)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_tool_h100)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_tool_v100)).setOnClickListener(this);
    ((CheckBox)findViewById(R.id.editor_abxy_a)).setOnClickListener(this);
    ((CheckBox)findViewById(R.id.editor_abxy_b)).setOnClickListener(this);
    ((CheckBox)findViewById(R.id.editor_abxy_x)).setOnClickListener(this);
    ((CheckBox)findViewById(R.id.editor_abxy_y)).setOnClickListener(this);
    ((CheckBox)findViewById(R.id.editor_button_enabled)).setOnClickListener(this);
    // An integer-scale button stays usable only when 192 times its multiplier fits in scaleBase.
    // For example, with scaleBase 1080 the buttons 1x to 5x (960 px) listen for clicks, while 6x
    // (1152 px) to 8x become invisible.
    for (int i = 0; i < 8; i++) {
      if ((float)(192 * (i + 1)) <= scaleBase) {
        ((Button)findViewById(buttonIds[i])).setOnClickListener(this);
      } else {
        ((Button)findViewById(buttonIds[i])).setVisibility(View.INVISIBLE);
      }
    }
    ((Button)findViewById(R.id.btn_resetdefault)).setOnTouchListener(buttonTouch);
    ((Button)findViewById(R.id.btn_savedefault)).setOnTouchListener(buttonTouch);
    ((Button)findViewById(R.id.btn_saveforgame)).setOnTouchListener(buttonTouch);
    ((Button)findViewById(R.id.btn_resizescreen)).setOnTouchListener(buttonTouch);
    ((Button)findViewById(R.id.btn_resizeok)).setOnTouchListener(buttonTouch);
    ((Button)findViewById(R.id.btn_custextra)).setOnTouchListener(buttonTouch);
    ((Button)findViewById(R.id.btn_layoutmenu)).setOnTouchListener(buttonTouch);
    ((Button)findViewById(R.id.btn_swaplayout)).setOnTouchListener(buttonTouch);
    ((Button)findViewById(R.id.btn_deleteforgame)).setOnTouchListener(buttonTouch);
    ((Button)findViewById(R.id.btn_editctrl)).setOnTouchListener(buttonTouch);
    ((Button)findViewById(R.id.btn_ctrlok)).setOnTouchListener(buttonTouch);
    ((Button)findViewById(R.id.btn_ctrlcancel)).setOnTouchListener(buttonTouch);
    ((Button)findViewById(R.id.btn_ctrldefault)).setOnTouchListener(buttonTouch);
    ((Button)findViewById(R.id.btn_ctrlresize)).setOnTouchListener(buttonTouch);
    // The gap tool is hidden for layouts 3 and 4. applyGap always reads the secondary screen's
    // LayoutParams.
    if (layoutType == 4 || layoutType == 3) {
      ((Button)findViewById(R.id.btn_tool_gap)).setEnabled(false);
      ((Button)findViewById(R.id.btn_tool_gap)).setVisibility(View.INVISIBLE);
    }
    if (layoutType == 4) {
      ((LinearLayout)findViewById(R.id.custom_intscale)).setVisibility(View.INVISIBLE);
    }
    ((SeekBar)findViewById(R.id.sb_screensize)).setOnSeekBarChangeListener(this);
  }
  
  /**
   * Inflates the customizer layout and adds the full-size overlay, the screen images and nine
   * control views on top of it, positioned from ScreenLayout's geometry for layoutType. Any
   * exception, from the native buffer read or from inflation, is swallowed and yields null, and
   * onCreate then finishes the activity.
   */
  private RelativeLayout buildLayout() {
    try {
      RelativeLayout result = (RelativeLayout)getLayoutInflater().inflate(R.layout.customizer, null, false);
      // The true argument is the same flag that switchLayout passes when it loads the per-game
      // layout. The config and rects are read only after this call has updated the mode.
      layoutManager.updateMode(layoutType, true);
      ctrlLayout = layoutManager.getLayoutConfig();
      screenLayout = layoutManager.getRects();
      // The overlay spans the whole display and stays invisible until setCtrlEditMode(true) shows
      // it.
      overlay = new CustomizerOverlay(this, this);
      RelativeLayout.LayoutParams l1 = new RelativeLayout.LayoutParams(displaySize.width, displaySize.height);
      l1.topMargin = 0;
      l1.leftMargin = 0;
      result.addView(this.overlay, l1);
      overlay.setVisibility(View.INVISIBLE);
      // Each screen is 256 × 192 ARGB pixels that the native call fills. The pixel arrays become
      // bitmaps that are set as the screen views' backgrounds.
      int[] topBuffer = new int[256 * 192];
      int[] bottomBuffer = new int[256 * 192];
      // When screens are swapped, the primary view shows the bottom buffer and the secondary view
      // shows the top buffer; otherwise the reverse.
      boolean swapScreen = Settings2.getSwapScreens(getApplicationContext());
      DraSticJNI.getScreenBuffers(topBuffer, bottomBuffer);
      Bitmap topBitmap = Bitmap.createBitmap(topBuffer, 256, 192, Bitmap.Config.ARGB_8888);
      BitmapDrawable topDrawable = new BitmapDrawable(getResources(), topBitmap);
      Bitmap bottomBitmap = Bitmap.createBitmap(bottomBuffer, 256, 192, Bitmap.Config.ARGB_8888);
      BitmapDrawable bottomDrawable = new BitmapDrawable(getResources(), bottomBitmap);
      primaryScreen = (LinearLayout)getLayoutInflater().inflate(R.layout.layout_screen, null, false);
      ((ImageView)primaryScreen.findViewById(R.id.layoutscreenimg)).setBackgroundDrawable(swapScreen ? bottomDrawable : topDrawable);
      l1 = new RelativeLayout.LayoutParams(screenLayout.primary.width, screenLayout.primary.height);
      l1.leftMargin = screenLayout.primary.x;
      l1.topMargin = screenLayout.primary.y;
      result.addView(primaryScreen, l1);
      this.primaryScreen.setOnTouchListener(this);
      // Screens are drawn at 0.4 alpha when not selected. onTouch raises the touched screen to
      // 0.7.
      setViewAlpha(primaryScreen, 0.4f);
      if (screenLayout.dualScreen) {
        secondaryScreen = (LinearLayout)getLayoutInflater().inflate(R.layout.layout_screen, null, false);
        ((ImageView)secondaryScreen.findViewById(R.id.layoutscreenimg)).setBackgroundDrawable(!swapScreen ? bottomDrawable : topDrawable);
        l1 = new RelativeLayout.LayoutParams(screenLayout.secondary.width, screenLayout.secondary.height);
        l1.leftMargin = screenLayout.secondary.x;
        l1.topMargin = screenLayout.secondary.y;
        result.addView(secondaryScreen, l1);
        secondaryScreen.setOnTouchListener(this);
        setViewAlpha(secondaryScreen, 0.4f);
      } else {
        selectedScreen = primaryScreen;
        secondaryScreen = null;
      }
      dpadView = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
      buttonsView = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
      lView = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
      rView = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
      selectView = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
      startView = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
      extra1View = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
      extra2View = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
      extra3View = (ImageView)getLayoutInflater().inflate(R.layout.layout_ctrl, null, false);
      // Every control view carries a ViewTag holding its enabled flag. setControlEnabled,
      // saveCtrlLayout and onTouch cast the tag to ViewTag, so it must be set before any of them
      // run.
      dpadView.setTag(new ViewTag(this, ctrlLayout.dpad.enabled));
      buttonsView.setTag(new ViewTag(this, ctrlLayout.buttons.enabled));
      lView.setTag(new ViewTag(this, ctrlLayout.lButton.enabled));
      rView.setTag(new ViewTag(this, ctrlLayout.rButton.enabled));
      selectView.setTag(new ViewTag(this, ctrlLayout.select.enabled));
      startView.setTag(new ViewTag(this, ctrlLayout.start.enabled));
      extra1View.setTag(new ViewTag(this, ctrlLayout.extra1.enabled));
      extra2View.setTag(new ViewTag(this, ctrlLayout.extra2.enabled));
      extra3View.setTag(new ViewTag(this, ctrlLayout.extra3.enabled));
      ((ImageView)dpadView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_dpad);
      ((ImageView)buttonsView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_buttons);
      ((ImageView)lView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_l);
      ((ImageView)rView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_r);
      ((ImageView)startView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_start);
      ((ImageView)selectView.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_select);
      ((ImageView)extra1View.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_extra1);
      ((ImageView)extra2View.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_extra2);
      ((ImageView)extra3View.findViewById(R.id.layoutctrlimg)).setBackgroundResource(R.drawable.ctrl_extra3);
      int bsize = ctrlLayout.buttons.width;
      int dsize = ctrlLayout.dpad.width;
      int lwidth = ctrlLayout.lButton.width;
      int lheight = ctrlLayout.lButton.height;
      int srwidth = ctrlLayout.start.width;
      int srheight = ctrlLayout.start.height;
      int slwidth = ctrlLayout.select.width;
      int slheight = ctrlLayout.select.height;
      RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(dsize, dsize);
      RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(bsize, bsize);
      RelativeLayout.LayoutParams p4 = new RelativeLayout.LayoutParams(lwidth, lheight);
      RelativeLayout.LayoutParams p5 = new RelativeLayout.LayoutParams(lwidth, lheight);
      RelativeLayout.LayoutParams p6 = new RelativeLayout.LayoutParams(srwidth, srheight);
      RelativeLayout.LayoutParams p7 = new RelativeLayout.LayoutParams(slwidth, slheight);
      RelativeLayout.LayoutParams p8 = new RelativeLayout.LayoutParams(ctrlLayout.extra1.width, ctrlLayout.extra1.height);
      RelativeLayout.LayoutParams p9 = new RelativeLayout.LayoutParams(ctrlLayout.extra2.width, ctrlLayout.extra2.height);
      RelativeLayout.LayoutParams p10 = new RelativeLayout.LayoutParams(ctrlLayout.extra3.width, ctrlLayout.extra3.height);
      p2.leftMargin = ctrlLayout.dpad.x;
      p2.topMargin = ctrlLayout.dpad.y;
      // The buttons cluster's x and y are its center, so half its size is subtracted to get the
      // top-left margin. For example, x 900 and width 200 give leftMargin 800. saveCtrlLayout adds
      // the half back.
      p3.leftMargin = ctrlLayout.buttons.x - ctrlLayout.buttons.width / 2;
      p3.topMargin = ctrlLayout.buttons.y - ctrlLayout.buttons.height / 2;
      p4.leftMargin = ctrlLayout.lButton.x;
      p4.topMargin = ctrlLayout.lButton.y;
      p5.leftMargin = ctrlLayout.rButton.x;
      p5.topMargin = ctrlLayout.rButton.y;
      p6.leftMargin = ctrlLayout.start.x;
      p6.topMargin = ctrlLayout.start.y;
      p7.leftMargin = ctrlLayout.select.x;
      p7.topMargin = ctrlLayout.select.y;
      p8.leftMargin = ctrlLayout.extra1.x;
      p8.topMargin = ctrlLayout.extra1.y;
      p9.leftMargin = ctrlLayout.extra2.x;
      p9.topMargin = ctrlLayout.extra2.y;
      p10.leftMargin = ctrlLayout.extra3.x;
      p10.topMargin = ctrlLayout.extra3.y;
      result.addView(dpadView, p2);
      result.addView(buttonsView, p3);
      result.addView(lView, p4);
      result.addView(rView, p5);
      result.addView(selectView, p7);
      result.addView(startView, p6);
      result.addView(extra1View, p8);
      result.addView(extra2View, p9);
      result.addView(extra3View, p10);
      dpadView.setOnTouchListener(this);
      buttonsView.setOnTouchListener(this);
      lView.setOnTouchListener(this);
      rView.setOnTouchListener(this);
      selectView.setOnTouchListener(this);
      startView.setOnTouchListener(this);
      extra1View.setOnTouchListener(this);
      extra2View.setOnTouchListener(this);
      extra3View.setOnTouchListener(this);
      // Controls stay hidden until control edit mode is turned on.
      dpadView.setVisibility(View.INVISIBLE);
      buttonsView.setVisibility(View.INVISIBLE);
      lView.setVisibility(View.INVISIBLE);
      rView.setVisibility(View.INVISIBLE);
      selectView.setVisibility(View.INVISIBLE);
      startView.setVisibility(View.INVISIBLE);
      extra1View.setVisibility(View.INVISIBLE);
      extra2View.setVisibility(View.INVISIBLE);
      extra3View.setVisibility(View.INVISIBLE);
      return result;
    } catch (Exception e) {}
    return null;
  }
  
  /**
   * View.setAlpha exists only from Honeycomb on. On older versions, and when the view is null (the
   * call then throws and the exception is ignored), nothing changes.
   */
  @SuppressLint("NewApi")
  private void setViewAlpha(View view, float alpha) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      try {
        view.setAlpha(alpha);
      } catch (Exception e) {}
    }
  }
  
  /**
   * Expresses a view's measured height as thousandths of scaleBase, truncated. For example, a 540
   * px view with scaleBase 1080 gives 500. A null view gives 0.
   */
  private int toProgress(View view) {
    return view != null ? (int)(view.getHeight() / scaleBase * 1000) : 0;
  }
  
  /**
   * Moves a control so that its center lands on a grid point of CustomizerOverlay.GRID spacing. A
   * null view is ignored.
   */
  private void snapToGrid(ImageView view) {
    if (view == null) {
      // Do Nothing
    } else {
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
      int halfw = lp.width / 2;
      int halfh = lp.height / 2;
      int lm = lp.leftMargin + halfw;
      int tm = lp.topMargin + halfh;
      // Each center coordinate is floored to a multiple of GRID. It steps up one cell when the
      // center was more than 10 px past that multiple, so small leftovers snap back and larger
      // ones snap forward. The margins are then set so that the view's center sits on the chosen
      // point.
      lm = lm / CustomizerOverlay.GRID * CustomizerOverlay.GRID;
      tm = tm / CustomizerOverlay.GRID * CustomizerOverlay.GRID;
      if (lp.leftMargin + halfw - lm > 10) {
        lm += CustomizerOverlay.GRID;
      }
      if (lp.topMargin + halfh - tm > 10) {
        tm += CustomizerOverlay.GRID;
      }
      lp.leftMargin = lm - halfw;
      lp.topMargin = tm - halfh;
      view.setLayoutParams(lp);
    }
  }
  
  /**
   * Stores the flag in the view's existing ViewTag. The tag must already be a ViewTag, as set up
   * in buildLayout.
   */
  private void setControlEnabled(ImageView view, boolean state) {
    ViewTag t = (ViewTag)view.getTag();
    t.enabled = state;
    view.setTag(t);
  }
  
  /**
   * Aligns one screen with the other along the axis across which they sit: horizontal in portrait,
   * vertical otherwise. Either screen being null leaves everything unchanged.
   */
  private void snapToEdges(LinearLayout ref, LinearLayout view) {
    if (ref == null || view == null) {
      // Do Nothing
    } else {
      RelativeLayout.LayoutParams lpa = (RelativeLayout.LayoutParams)ref.getLayoutParams();
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
      if (layoutType == 2) {
        // The snap distance is 5% of the reference screen's size. Of the three candidates
        // (centers, leading edges, trailing edges), the first one under that distance that is also
        // the smallest wins, checked in that order. For example, reference left 100 and width 800
        // give a threshold of 40. A view at left 130 with width 700 has gaps of 20 (centers), 30
        // (left edges) and 70 (right edges), so its left margin becomes 500 - 350 = 150.
        int threshold = (int)(((float)lpa.width) * 0.05f);
        int ilm1 = lpa.leftMargin + lpa.width / 2;
        int ilm2 = lp.leftMargin + lp.width / 2;
        int ilm3 = lpa.leftMargin + lpa.width;
        int ilm4 = lp.leftMargin + lp.width;
        int l1 = Math.abs(ilm1 - ilm2);
        int l2 = Math.abs(lpa.leftMargin - lp.leftMargin);
        int l3 = Math.abs(ilm3 - ilm4);
        if (l1 < threshold && l1 < l2 && l1 < l3) {
          lp.leftMargin = ilm1 - lp.width / 2;
        } else if (l2 < threshold && l2 < l3) {
          lp.leftMargin = lpa.leftMargin;
        } else if (l3 < threshold) {
          lp.leftMargin = ilm3 - lp.width;
        }
        // After snapping, the view is clamped back inside the display, right edge first and then
        // the left, so a view wider than the display ends at margin 0.
        if (lp.leftMargin + lp.width >= displaySize.width) {
          lp.leftMargin = displaySize.width - lp.width;
        }
        if (lp.leftMargin < 0) {
          lp.leftMargin = 0;
        }
      } else {
        int threshold = (int)(((float)lpa.height) * 0.05f);
        int ilm1 = lpa.topMargin + lpa.height / 2;
        int ilm2 = lp.topMargin + lp.height / 2;
        int ilm3 = lpa.topMargin + lpa.height;
        int ilm4 = lp.topMargin + lp.height;
        int l1 = Math.abs(ilm1 - ilm2);
        int l2 = Math.abs(lpa.topMargin - lp.topMargin);
        int l3 = Math.abs(ilm3 - ilm4);
        if (l1 < threshold && l1 < l2 && l1 < l3) {
          lp.topMargin = ilm1 - lp.height / 2;
        } else if (l2 < threshold && l2 < l3) {
          lp.topMargin = lpa.topMargin;
        } else if (l3 < threshold) {
          lp.topMargin = ilm3 - lp.height;
        }
        if (lp.topMargin + lp.height >= displaySize.height) {
          lp.topMargin = displaySize.height - lp.height;
        }
        if (lp.topMargin < 0) {
          lp.topMargin = 0;
        }
      }
      view.setLayoutParams(lp);
    }
  }

  /**
   * Pushes a ControllerConfig onto the nine control views and the four ABXY checkboxes. cfg itself
   * is not changed. ctrlLayout is updated only by saveCtrlLayout, so a config applied here stays
   * pending until Ok.
   */
  private void applyCtrlLayout(ControllerConfig cfg) {
    RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams)dpadView.getLayoutParams();
    RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams)buttonsView.getLayoutParams();
    RelativeLayout.LayoutParams p4 = (RelativeLayout.LayoutParams)lView.getLayoutParams();
    RelativeLayout.LayoutParams p5 = (RelativeLayout.LayoutParams)rView.getLayoutParams();
    RelativeLayout.LayoutParams p6 = (RelativeLayout.LayoutParams)startView.getLayoutParams();
    RelativeLayout.LayoutParams p7 = (RelativeLayout.LayoutParams)selectView.getLayoutParams();
    RelativeLayout.LayoutParams p8 = (RelativeLayout.LayoutParams)extra1View.getLayoutParams();
    RelativeLayout.LayoutParams p9 = (RelativeLayout.LayoutParams)extra2View.getLayoutParams();
    RelativeLayout.LayoutParams p10 = (RelativeLayout.LayoutParams)extra3View.getLayoutParams();
    setControlEnabled(dpadView, cfg.dpad.enabled);
    setControlEnabled(buttonsView, cfg.buttons.enabled);
    setControlEnabled(lView, cfg.lButton.enabled);
    setControlEnabled(rView, cfg.rButton.enabled);
    setControlEnabled(startView, cfg.start.enabled);
    setControlEnabled(selectView, cfg.select.enabled);
    setControlEnabled(extra1View, cfg.extra1.enabled);
    setControlEnabled(extra2View, cfg.extra2.enabled);
    setControlEnabled(extra3View, cfg.extra3.enabled);
    // The d-pad and the buttons cluster are square, sized from their width. The R view takes the L
    // button's width and height.
    p2.width = p2.height = cfg.dpad.width;
    p3.width = p3.height = cfg.buttons.width;
    p4.width = p5.width = cfg.lButton.width;
    p4.height = p5.height = cfg.lButton.height;
    p2.leftMargin = cfg.dpad.x;
    p2.topMargin = cfg.dpad.y;
    // The buttons position is converted from center to top-left, as in buildLayout.
    p3.leftMargin = cfg.buttons.x - cfg.buttons.width / 2;
    p3.topMargin = cfg.buttons.y - cfg.buttons.height / 2;
    p4.leftMargin = cfg.lButton.x;
    p4.topMargin = cfg.lButton.y;
    p5.leftMargin = cfg.rButton.x;
    p5.topMargin = cfg.rButton.y;
    p7.width = cfg.select.width;
    p7.height = cfg.select.height;
    p7.leftMargin = cfg.select.x;
    p7.topMargin = cfg.select.y;
    p6.width = cfg.start.width;
    p6.height = cfg.start.height;
    p6.leftMargin = cfg.start.x;
    p6.topMargin = cfg.start.y;
    p8.width = cfg.extra1.width;
    p8.height = cfg.extra1.height;
    p8.leftMargin = cfg.extra1.x;
    p8.topMargin = cfg.extra1.y;
    p9.width = cfg.extra2.width;
    p9.height = cfg.extra2.height;
    p9.leftMargin = cfg.extra2.x;
    p9.topMargin = cfg.extra2.y;
    p10.width = cfg.extra3.width;
    p10.height = cfg.extra3.height;
    p10.leftMargin = cfg.extra3.x;
    p10.topMargin = cfg.extra3.y;
    dpadView.setLayoutParams(p2);
    buttonsView.setLayoutParams(p3);
    lView.setLayoutParams(p4);
    rView.setLayoutParams(p5);
    selectView.setLayoutParams(p7);
    startView.setLayoutParams(p6);
    extra1View.setLayoutParams(p8);
    extra2View.setLayoutParams(p9);
    extra3View.setLayoutParams(p10);
    ((CheckBox)findViewById(R.id.editor_abxy_a)).setChecked(cfg.optionOne);
    ((CheckBox)findViewById(R.id.editor_abxy_b)).setChecked(cfg.optionTwo);
    ((CheckBox)findViewById(R.id.editor_abxy_x)).setChecked(cfg.optionThree);
    ((CheckBox)findViewById(R.id.editor_abxy_y)).setChecked(cfg.optionFour);
  }
  
  /**
   * Copies the screen views' current margins and sizes into sl in place. The secondary rectangle
   * is written only for a dual-screen layout whose secondary view exists. A null sl does nothing.
   */
  private void saveScreenLayout(DisplayState sl) {
    if (sl != null) {
      RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)primaryScreen.getLayoutParams();
      RelativeLayout.LayoutParams l;
      sl.primary.x = p.leftMargin;
      sl.primary.y = p.topMargin;
      sl.primary.width = p.width;
      sl.primary.height = p.height;
      if (sl.dualScreen && secondaryScreen != null) {
        l = (RelativeLayout.LayoutParams)secondaryScreen.getLayoutParams();
        sl.secondary.x = l.leftMargin;
        sl.secondary.y = l.topMargin;
        sl.secondary.width = l.width;
        sl.secondary.height = l.height;
      }
    }
  }
  
  /**
   * Each alignment moves only the axis it names, so Top keeps the horizontal position. Center
   * moves both axes: on a 1920 px wide display a 720 px wide screen gets leftMargin (1920 - 720) /
   * 2 = 600. Nothing happens without a selected screen.
   */
  private void alignScreen(Alignment a) {
    if (selectedScreen != null) {
      RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
      switch (a) {
        case Top: l.topMargin = 0; break;
        case Left: l.leftMargin = 0; break;
        case Center:
          l.topMargin = (displaySize.height - l.height) / 2;
          l.leftMargin = (displaySize.width - l.width) / 2;
          break;
        case Right: l.leftMargin = displaySize.width - l.width; break;
        case Bottom: l.topMargin = displaySize.height - l.height; break;
      }
      selectedScreen.setLayoutParams(l);
    }
  }
  
  /**
   * The toast is posted through runOnUiThread, so callers on any thread get it shown on the UI
   * thread.
   */
  private void showToast(String text) {
    runOnUiThread(new ToastTask(this, text));
  }
  
  /**
   * Reloads the global layout (false) or the per-game layout (true) from ScreenLayout and applies
   * it to every view, discarding unsaved edits. It relies on secondaryScreen having been built,
   * which buildLayout does when the first load was dual-screen.
   */
  private void switchLayout(boolean forGame) {
    layoutManager.updateMode(layoutType, forGame);
    ctrlLayout = layoutManager.getLayoutConfig();
    screenLayout = layoutManager.getRects();
    RelativeLayout.LayoutParams l;
    l = (RelativeLayout.LayoutParams)primaryScreen.getLayoutParams();
    l.leftMargin = screenLayout.primary.x;
    l.topMargin = screenLayout.primary.y;
    l.width = screenLayout.primary.width;
    l.height = screenLayout.primary.height;
    primaryScreen.setLayoutParams(l);
    if (screenLayout.dualScreen) {
      l = (RelativeLayout.LayoutParams)secondaryScreen.getLayoutParams();
      l.leftMargin = screenLayout.secondary.x;
      l.topMargin = screenLayout.secondary.y;
      l.width = screenLayout.secondary.width;
      l.height = screenLayout.secondary.height;
      secondaryScreen.setLayoutParams(l);
    }
    applyCtrlLayout(ctrlLayout);
  }
  
  /**
   * Sets the selected screen's height from seek bar progress and derives its width from
   * aspectRatio. It returns false, changing nothing, when no screen is selected or the value is
   * outside 0 to 1000. onProgressChanged uses that false to reset the bar.
   */
  private boolean setScreenScale(int value) {
    if (selectedScreen == null) return false;
    if (value < 0 || value > 1000) return false;
    RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
    float h = l.height;
    // The target height is progress / 1000 × scaleBase, clamped to the range 96 to scaleBase.
    // Multiplying desiredSize / h by h gives back that target. For example, scaleBase 1080, aspect
    // 4:3 and progress 500 give 540 × 720. Progress 50 would give 54, which is raised to 96, so
    // the screen becomes 96 × 128.
    float desiredSize = ((float)value / 1000f) * scaleBase;
    float desiredScale = 1f;
    desiredSize = desiredSize < 96f ? 96f : desiredSize;
    desiredSize = desiredSize > scaleBase ? scaleBase : desiredSize;
    desiredScale = desiredSize / h;
    l.height = (int)(desiredScale * h);
    l.width = (int)(desiredScale * h * aspectRatio);
    // A grown screen is pulled left or up so that it ends at the display edge. Only the far edges
    // are checked.
    if (l.leftMargin + l.width > displaySize.width) {
      l.leftMargin = displaySize.width - l.width;
    }
    if (l.topMargin + l.height > displaySize.height) {
      l.topMargin = displaySize.height - l.height;
    }
    selectedScreen.setLayoutParams(l);
    return true;
  }
  
  /**
   * Width-to-height ratios used by scaleControl: about 3.03 for L and R, about 1.92 for start and
   * select, and 1 for everything else.
   */
  private float getViewAspect(View view) {
    return view == rView || view == lView ? 3.030303f :
      (view == startView || view == selectView ? 1.923077f : 1f);
  }
  
  /**
   * Unlike switchLayout, this asks ScreenLayout to compute a fresh layout with computeLayout
   * instead of loading a stored one. The result replaces the screen geometry and ctrlLayout.
   */
  private void resetLayout() {
    layoutManager.computeLayout(layoutType);
    screenLayout = layoutManager.getRects();
    RelativeLayout.LayoutParams l;
    l = (RelativeLayout.LayoutParams)primaryScreen.getLayoutParams();
    l.leftMargin = screenLayout.primary.x;
    l.topMargin = screenLayout.primary.y;
    l.width = screenLayout.primary.width;
    l.height = screenLayout.primary.height;
    primaryScreen.setLayoutParams(l);
    if (screenLayout.dualScreen) {
      l = (RelativeLayout.LayoutParams)secondaryScreen.getLayoutParams();
      l.leftMargin = screenLayout.secondary.x;
      l.topMargin = screenLayout.secondary.y;
      l.width = screenLayout.secondary.width;
      l.height = screenLayout.secondary.height;
      secondaryScreen.setLayoutParams(l);
    }
    ctrlLayout = layoutManager.getLayoutConfig();
    applyCtrlLayout(ctrlLayout);
  }
  
  /**
   * Swaps the visible UI between screen editing and control editing. The off branch restores
   * savedTitle, which only the on branch fills, so on must have run first. On dims the screens to
   * 0.2 and shows the controls at 0.6. Off hides the controls, returns the screens to 0.4 and
   * keeps the selected screen at 0.7.
   */
  private void setCtrlEditMode(boolean on) {
    if (on) {
      ctrlEditMode = true;
      bottomBar.setVisibility(View.INVISIBLE);
      toolsPanel.setVisibility(View.INVISIBLE);
      savePanel.setVisibility(View.INVISIBLE);
      ctrlMenu.setVisibility(View.VISIBLE);
      if (ctrlMenuRight != null) {
        ctrlMenuRight.setVisibility(View.VISIBLE);
      }
      abxyPanel.setVisibility(View.INVISIBLE);
      enablePanel.setVisibility(View.INVISIBLE);
      dpadView.setVisibility(View.VISIBLE);
      buttonsView.setVisibility(View.VISIBLE);
      lView.setVisibility(View.VISIBLE);
      rView.setVisibility(View.VISIBLE);
      selectView.setVisibility(View.VISIBLE);
      startView.setVisibility(View.VISIBLE);
      extra1View.setVisibility(View.VISIBLE);
      extra2View.setVisibility(View.VISIBLE);
      extra3View.setVisibility(View.VISIBLE);
      setViewAlpha(dpadView, 0.6f);
      setViewAlpha(buttonsView, 0.6f);
      setViewAlpha(lView, 0.6f);
      setViewAlpha(rView, 0.6f);
      setViewAlpha(startView, 0.6f);
      setViewAlpha(selectView, 0.6f);
      setViewAlpha(extra1View, 0.6f);
      setViewAlpha(extra2View, 0.6f);
      setViewAlpha(extra3View, 0.6f);
      setViewAlpha(primaryScreen, 0.2f);
      setViewAlpha(secondaryScreen, 0.2f);
      overlay.setVisibility(View.VISIBLE);
      savedTitle = ((TextView)findViewById(R.id.custom_title)).getText().toString();
      ((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_ctrlheader));
    } else {
      ctrlEditMode = false;
      bottomBar.setVisibility(View.VISIBLE);
      ctrlMenu.setVisibility(View.INVISIBLE);
      if (ctrlMenuRight != null) {
        ctrlMenuRight.setVisibility(View.INVISIBLE);
      }
      abxyPanel.setVisibility(View.INVISIBLE);
      enablePanel.setVisibility(View.INVISIBLE);
      dpadView.setVisibility(View.INVISIBLE);
      buttonsView.setVisibility(View.INVISIBLE);
      lView.setVisibility(View.INVISIBLE);
      rView.setVisibility(View.INVISIBLE);
      selectView.setVisibility(View.INVISIBLE);
      startView.setVisibility(View.INVISIBLE);
      extra1View.setVisibility(View.INVISIBLE);
      extra2View.setVisibility(View.INVISIBLE);
      extra3View.setVisibility(View.INVISIBLE);
      setViewAlpha(primaryScreen, 0.4f);
      setViewAlpha(secondaryScreen, 0.4f);
      if (selectedScreen != null) {
        setViewAlpha(selectedScreen, 0.7f);
      }
      overlay.setVisibility(View.INVISIBLE);
      ((TextView)findViewById(R.id.custom_title)).setText(savedTitle);
    }
  }
  
  /**
   * Resizes the selected control from seek bar progress while keeping its aspect from
   * getViewAspect. It returns false, changing nothing, for no selection or a value outside 0 to
   * 1000. The local aspectRatio shadows the screen field of the same name.
   */
  private boolean scaleControl(int value) {
    if (selectedCtrl == null) return false;
    if (value < 0 || value > 1000) return false;
    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)selectedCtrl.getLayoutParams();
    float aspectRatio = getViewAspect(selectedCtrl);
    float desiredSizeY = scaleBase * ((float)value / 1000f);
    float desiredSizeX = 32f;
    // The height is first clamped to the range 32 to scaleBase, then the width follows from the
    // aspect and is capped at maxWidth by shrinking the height. For example, with scaleBase 1080
    // and maxWidth 1920, L at progress 100 becomes 108 × 327. At progress 1000 its width of about
    // 3273 exceeds 1920, so it becomes 1920 wide and 633 tall.
    desiredSizeY = desiredSizeY < 32f ? 32f : desiredSizeY > scaleBase ? scaleBase : desiredSizeY;
    // Keep the width within [32, maxWidth] while preserving the control's aspect
    float scaledX = desiredSizeY * aspectRatio;
    if (scaledX < 32f) {
      desiredSizeY = 32f / aspectRatio;
    } else if (scaledX > maxWidth) {
      desiredSizeX = maxWidth;
      desiredSizeY = desiredSizeX / aspectRatio;
    } else {
      desiredSizeX = scaledX;
    }
    p.height = (int)desiredSizeY;
    p.width = (int)desiredSizeX;
    if (p.leftMargin + p.width > displaySize.width) {
      p.leftMargin = displaySize.width - p.width;
    }
    if (p.topMargin + p.height > displaySize.height) {
      p.topMargin = displaySize.height - p.height;
    }
    selectedCtrl.setLayoutParams(p);
    return true;
  }
  
  /**
   * Reads the nine control views back into ctrlLayout in place: enabled flags from their ViewTags,
   * geometry from their LayoutParams, and ABXY options from the checkboxes. The buttons cluster is
   * stored by its center again. Here p6 holds select and p7 holds start, the reverse of
   * applyCtrlLayout's naming, but each view's values go to its own field.
   */
  private void saveCtrlLayout() {
    RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams)dpadView.getLayoutParams();
    RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams)buttonsView.getLayoutParams();
    RelativeLayout.LayoutParams p4 = (RelativeLayout.LayoutParams)lView.getLayoutParams();
    RelativeLayout.LayoutParams p5 = (RelativeLayout.LayoutParams)rView.getLayoutParams();
    RelativeLayout.LayoutParams p6 = (RelativeLayout.LayoutParams)selectView.getLayoutParams();
    RelativeLayout.LayoutParams p7 = (RelativeLayout.LayoutParams)startView.getLayoutParams();
    RelativeLayout.LayoutParams p8 = (RelativeLayout.LayoutParams)extra1View.getLayoutParams();
    RelativeLayout.LayoutParams p9 = (RelativeLayout.LayoutParams)extra2View.getLayoutParams();
    RelativeLayout.LayoutParams p10 = (RelativeLayout.LayoutParams)extra3View.getLayoutParams();
    ctrlLayout.dpad.enabled = ((ViewTag)dpadView.getTag()).enabled;
    ctrlLayout.buttons.enabled = ((ViewTag)buttonsView.getTag()).enabled;
    ctrlLayout.lButton.enabled = ((ViewTag)lView.getTag()).enabled;
    ctrlLayout.rButton.enabled = ((ViewTag)rView.getTag()).enabled;
    ctrlLayout.start.enabled = ((ViewTag)startView.getTag()).enabled;
    ctrlLayout.select.enabled = ((ViewTag)selectView.getTag()).enabled;
    ctrlLayout.extra1.enabled = ((ViewTag)extra1View.getTag()).enabled;
    ctrlLayout.extra2.enabled = ((ViewTag)extra2View.getTag()).enabled;
    ctrlLayout.extra3.enabled = ((ViewTag)extra3View.getTag()).enabled;
    ctrlLayout.dpad.x = p2.leftMargin;
    ctrlLayout.dpad.y = p2.topMargin;
    ctrlLayout.dpad.width = p2.width;
    ctrlLayout.dpad.height = p2.height;
    ctrlLayout.lButton.x = p4.leftMargin;
    ctrlLayout.lButton.y = p4.topMargin;
    ctrlLayout.lButton.width = p4.width;
    ctrlLayout.lButton.height = p4.height;
    ctrlLayout.rButton.x = p5.leftMargin;
    ctrlLayout.rButton.y = p5.topMargin;
    ctrlLayout.rButton.width = p5.width;
    ctrlLayout.rButton.height = p5.height;
    ctrlLayout.select.x = p6.leftMargin;
    ctrlLayout.select.y = p6.topMargin;
    ctrlLayout.select.width = p6.width;
    ctrlLayout.select.height = p6.height;
    ctrlLayout.start.x = p7.leftMargin;
    ctrlLayout.start.y = p7.topMargin;
    ctrlLayout.start.width = p7.width;
    ctrlLayout.start.height = p7.height;
    ctrlLayout.buttons.x = p3.leftMargin + p3.width / 2;
    ctrlLayout.buttons.y = p3.topMargin + p3.height / 2;
    ctrlLayout.buttons.width = p3.width;
    ctrlLayout.buttons.height = p3.height;
    ctrlLayout.extra1.x = p8.leftMargin;
    ctrlLayout.extra1.y = p8.topMargin;
    ctrlLayout.extra1.width = p8.width;
    ctrlLayout.extra1.height = p8.height;
    ctrlLayout.extra2.x = p9.leftMargin;
    ctrlLayout.extra2.y = p9.topMargin;
    ctrlLayout.extra2.width = p9.width;
    ctrlLayout.extra2.height = p9.height;
    ctrlLayout.extra3.x = p10.leftMargin;
    ctrlLayout.extra3.y = p10.topMargin;
    ctrlLayout.extra3.width = p10.width;
    ctrlLayout.extra3.height = p10.height;
    ctrlLayout.optionOne = ((CheckBox)findViewById(R.id.editor_abxy_a)).isChecked();
    ctrlLayout.optionTwo = ((CheckBox)findViewById(R.id.editor_abxy_b)).isChecked();
    ctrlLayout.optionThree = ((CheckBox)findViewById(R.id.editor_abxy_x)).isChecked();
    ctrlLayout.optionFour = ((CheckBox)findViewById(R.id.editor_abxy_y)).isChecked();
  }
  
  /**
   * Toggles a screen between full size and the 96 px default. For example, a 540 px screen with
   * scaleBase 1080 reads 500, which is below 950, so it goes to 1000. A screen already at full
   * size reads 1000 and drops to defaultScale. The seek bar is moved to match.
   */
  private void resetScreenSize(View view) {
    if (toProgress(view) < 950) {
      setScreenScale(1000);
      ((SeekBar)findViewById(R.id.sb_screensize)).setProgress(1000);
    } else {
      setScreenScale(defaultScale);
      ((SeekBar)findViewById(R.id.sb_screensize)).setProgress(defaultScale);
    }
  }
  
  @Override
  public void onClick(View view) {
    RelativeLayout.LayoutParams l1;
    RelativeLayout.LayoutParams l2;
    switch (view.getId()) {
      case R.id.btn_resetdefault:
        resetLayout();
        break;
      // Copies the screen views into screenLayout and hands it and ctrlLayout to ScreenLayout,
      // stored with forGame false. ctrlLayout holds the controls as last confirmed with Ok, so
      // control drags that were not confirmed are left out.
      case R.id.btn_savedefault:
        saveScreenLayout(screenLayout);
        layoutManager.setScreenLayout(screenLayout);
        layoutManager.setLayoutConfig(ctrlLayout);
        layoutManager.storeMode(false, layoutType);
        savePanel.setVisibility(View.INVISIBLE);
        getIntent().putExtra("LAYOUT", layoutType);
        // The emulator re-lays out on 0x1002.
        setResult(0x1002, getIntent());
        finish();
        break;
      // Same as the global save, but stored with forGame true for the current game.
      case R.id.btn_saveforgame:
        saveScreenLayout(screenLayout);
        layoutManager.setScreenLayout(screenLayout);
        layoutManager.setLayoutConfig(ctrlLayout);
        layoutManager.storeMode(true, layoutType);
        savePanel.setVisibility(View.INVISIBLE);
        getIntent().putExtra("LAYOUT", layoutType);
        // The emulator re-lays out on 0x1002.
        setResult(0x1002, getIntent());
        finish();
        break;
      // Opening the zoom bar needs a selected screen. The bar starts at that screen's current
      // size.
      case R.id.btn_resizescreen:
        if (selectedScreen != null) {
          zoomBar.setVisibility(View.VISIBLE);
          bottomBar.setVisibility(View.INVISIBLE);
          savePanel.setVisibility(View.INVISIBLE);
          ((SeekBar)findViewById(R.id.sb_screensize)).setProgress(toProgress(selectedScreen));
          ((SeekBar)findViewById(R.id.sb_screensize)).setEnabled(true);
          resizing = true;
        } else {
          showToast(getResources().getString(R.string.str_cm_selecttoast));
        }
        break;
      // In control edit mode this returns to the control menus. Otherwise it may match the
      // selected screen to the other one before the bottom bar comes back.
      case R.id.btn_resizeok:
        if (ctrlEditMode) {
          ctrlMenu.setVisibility(View.VISIBLE);
          if (ctrlMenuRight != null) {
            ctrlMenuRight.setVisibility(View.VISIBLE);
          }
        } else {
          if (layoutType != 4 && layoutType != 3) {
            if (Settings2.smartEdit && selectedScreen != null) {
              // With smart edit on, the other screen's size is the reference. A width or height
              // within 5% of it is copied exactly. For example, 830 against 800 differs by 3.75%,
              // so the width becomes 800. The position is aligned on the stacking axis and clamped
              // inside the display.
              l1 = (RelativeLayout.LayoutParams)(selectedScreen == primaryScreen ? secondaryScreen : primaryScreen).getLayoutParams();
              l2 = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
              try {
                float v1 = (float)Math.abs(l2.width - l1.width) / (float)l1.width;
                float v2 = (float)Math.abs(l2.height - l1.height) / (float)l1.height;
                if (v1 < 0.05f || v2 < 0.05f) {
                  if (v1 < 0.05f) {
                    l2.width = l1.width;
                  }
                  if (v2 < 0.05f) {
                    l2.height = l1.height;
                  }
                  if (layoutType == 2) {
                    l2.leftMargin = l1.leftMargin;
                  } else {
                    l2.topMargin = l1.topMargin;
                  }
                  if (l2.leftMargin + l2.width >= displaySize.width) {
                    l2.leftMargin = displaySize.width - l2.width;
                  }
                  if (l2.leftMargin < 0) {
                    l2.leftMargin = 0;
                  }
                  if (l2.topMargin + l2.height >= displaySize.height) {
                    l2.topMargin = displaySize.height - l2.height;
                  }
                  if (l2.topMargin < 0) {
                    l2.topMargin = 0;
                  }
                  selectedScreen.setLayoutParams(l2);
                }
              } catch (Exception e) {}
            }
          }
          bottomBar.setVisibility(View.VISIBLE);
        }
        zoomBar.setVisibility(View.INVISIBLE);
        resizing = false;
        break;
      // The extra tools panel needs a selected screen. Opening it hides the save panel, and the
      // button label switches between its open and close texts.
      case R.id.btn_custextra:
        if (selectedScreen == null) {
          showToast(getResources().getString(R.string.str_cm_selecttoast));
        } else {
          extraToolsOpen = !extraToolsOpen;
          if (extraToolsOpen) {
            ((Button)findViewById(R.id.btn_custextra)).setText(getResources().getString(R.string.str_cm_tool_close));
            toolsPanel.setVisibility(View.VISIBLE);
            savePanel.setVisibility(View.INVISIBLE);
          } else {
            ((Button)findViewById(R.id.btn_custextra)).setText(getResources().getString(R.string.str_cm_tool_open));
            toolsPanel.setVisibility(View.INVISIBLE);
          }
        } 
        break;
      case R.id.btn_layoutmenu:
        if (savePanel.getVisibility() == View.VISIBLE) {
          savePanel.setVisibility(View.INVISIBLE);
        } else {
          savePanel.setVisibility(View.VISIBLE);
        }
        break;
      // Swap does nothing unless both stored layouts exist. Each press reloads the other one
      // through switchLayout, discarding unsaved edits, and updates the button and title texts.
      case R.id.btn_swaplayout:
        if (!hasForGameLayout) {
          break;
        } else if (!hasDefaultLayout) {
          break;
        }
        if (layoutMode == LayoutMode.Global) {
          ((Button)findViewById(R.id.btn_swaplayout)).setText(getResources().getString(R.string.str_cm_editdefault));
          ((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_forgameheader));
          layoutMode = LayoutMode.ForGame;
          switchLayout(true);
        } else if (layoutMode == LayoutMode.ForGame) {
          ((Button)findViewById(R.id.btn_swaplayout)).setText(getResources().getString(R.string.str_cm_editforgame));
          ((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
          layoutMode = LayoutMode.Global;
          switchLayout(false);
        }
        break;
      // Deleting the per-game layout disables swap and delete. It then falls back to the stored
      // global layout, or to a freshly computed one when no global layout exists.
      case R.id.btn_deleteforgame:
        if (!hasForGameLayout) {
          break;
        } else {
          layoutManager.deleteGameLayout(layoutType);
          ((Button)findViewById(R.id.btn_swaplayout)).setEnabled(false);
          ((Button)findViewById(R.id.btn_swaplayout)).setTextColor(0xff555555);
          ((Button)findViewById(R.id.btn_deleteforgame)).setEnabled(false);
          ((Button)findViewById(R.id.btn_deleteforgame)).setTextColor(0xff555555);
          hasForGameLayout = false;
          if (hasDefaultLayout) {
            ((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.str_cm_defaultheader));
            layoutMode = LayoutMode.Global;
            switchLayout(false);
          } else {
            ((TextView)findViewById(R.id.custom_title)).setText(getResources().getString(R.string.empty));
            layoutMode = LayoutMode.New;
            resetLayout();
          }
          savePanel.setVisibility(View.INVISIBLE);
        }
        break;
      case R.id.btn_editctrl:
        setCtrlEditMode(true);
        break;
      // Ok commits the views into ctrlLayout before leaving edit mode. Cancel leaves first, then
      // reapplies ctrlLayout to undo any changes.
      case R.id.btn_ctrlok:
        saveCtrlLayout();
        setCtrlEditMode(false);
        break;
      case R.id.btn_ctrlcancel:
        setCtrlEditMode(false);
        applyCtrlLayout(ctrlLayout);
        break;
      // Defaults are built for the current screen size and orientation and shown on the views
      // only. They reach ctrlLayout only when the user presses Ok.
      case R.id.btn_ctrldefault:
        applyCtrlLayout(ControlDefaults.createDefault(
          getApplicationContext(),
          (int)layoutManager.getScreenWidth(),
          (int)layoutManager.getScreenHeight(),
          layoutType == 2
        ));
        break;
      // Resizing a control needs a selection. The control menus make way for the zoom bar, which
      // starts at the control's current size.
      case R.id.btn_ctrlresize:
        if (selectedCtrl == null) {
          showToast(getResources().getString(R.string.str_cm_selectctrltoast));
        } else {
          ctrlMenu.setVisibility(View.INVISIBLE);
          if (ctrlMenuRight != null) {
            ctrlMenuRight.setVisibility(View.INVISIBLE);
          }
          zoomBar.setVisibility(View.VISIBLE);
          ((SeekBar)findViewById(R.id.sb_screensize)).setProgress(toProgress(selectedCtrl));
          ((SeekBar)findViewById(R.id.sb_screensize)).setEnabled(true);
          resizing = true;
        }
        break;
      case R.id.btn_tool_top:
        alignScreen(Alignment.Top);
        break;
      case R.id.btn_tool_bottom:
        alignScreen(Alignment.Bottom);
        break;
      case R.id.btn_tool_left:
        alignScreen(Alignment.Left);
        break;
      case R.id.btn_tool_right:
        alignScreen(Alignment.Right);
        break;
      case R.id.btn_tool_center:
        alignScreen(Alignment.Center);
        break;
      case R.id.btn_tool_h100:
        fitWidth();
        break;
      case R.id.btn_tool_v100:
        fitHeight();
        break;
      // In landscape, this picks the progress whose height at aspectRatio is half the display
      // width. For example, on a 1920 × 1080 display at 4:3: 960 / 1.333 = 720, and 720 / 1080 ×
      // 1000 = 666, which yields about 719 × 959. Portrait simply uses 499, just under half of
      // scaleBase.
      case R.id.btn_tool_50w:
        if (layoutType == 2) {
          setScreenScale(499);
        } else {
          int scale = (int)(displaySize.width / 2 / aspectRatio / displaySize.height * 1000f);
          setScreenScale(scale);
        }
        break;
      // Portrait asks for the full scaleBase height, landscape for just under half the display
      // height.
      case R.id.btn_tool_50h:
        if (layoutType == 2) {
          setScreenScale(1000);
        } else {
          setScreenScale(499);
        }
        break;
      case R.id.btn_tool_1x: setIntegerScale(1); break;
      case R.id.btn_tool_2x: setIntegerScale(2); break;
      case R.id.btn_tool_3x: setIntegerScale(3); break;
      case R.id.btn_tool_4x: setIntegerScale(4); break;
      case R.id.btn_tool_5x: setIntegerScale(5); break;
      case R.id.btn_tool_6x: setIntegerScale(6); break;
      case R.id.btn_tool_7x: setIntegerScale(7); break;
      case R.id.btn_tool_8x: setIntegerScale(8); break;
      // The target is 64 px (portrait) or 48 px (landscape) as a fraction of the DisplaySize base,
      // expressed in thousandths. It goes to full size when the base is not larger than that.
      // setScreenScale still enforces its 96 px minimum.
      case R.id.btn_tool_original:
        if (layoutType == 2) {
          float availableY = displaySize.portraitBase;
          if (64f >= availableY) {
            setScreenScale(1000);
          } else {
            setScreenScale((int)(64f / availableY * 1000f));
          }
        } else {
          float availableY = displaySize.landscapeBase;
          if (48f >= availableY) {
            setScreenScale(1000);
          } else {
            setScreenScale((int)(48f / availableY * 1000f));
          }
        }
        break;
      case R.id.btn_tool_gap:
        applyGap();
        break;
      // The checkbox state is written only to the selected control's tag. It reaches ctrlLayout
      // when Ok runs saveCtrlLayout.
      case R.id.editor_button_enabled:
        if (selectedCtrl != null) {
          ViewTag tag = (ViewTag)selectedCtrl.getTag();
          tag.enabled = ((CheckBox)view).isChecked();
          selectedCtrl.setTag(tag);
        } else {
          showToast(getResources().getString(R.string.str_cm_selectctrltoast));
        }
        break;
    }
  }
  
  /**
   * Stacks the two screens centered horizontally at equal size, with the secondary 284 units below
   * the primary's top in a 476-unit tall block. Scaled to 192-unit screens, that leaves 92 units
   * between them.
   */
  private void applyGap() {
    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)primaryScreen.getLayoutParams();
    RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)secondaryScreen.getLayoutParams();
    int h;
    float scale;
    if (layoutType == 2) {
      // Portrait first shrinks the larger screen to the smaller one's size. The block is then 476
      // × (height / 192) tall. For example, 300 px screens give scale 1.5625 and a 743 px block,
      // with the secondary 443 px below the primary. If the block exceeds the display height, both
      // screens are resized so that it fits exactly. The block is centered vertically.
      if (p.height != l.height) {
        if (p.height < l.height) {
          l.width = p.width;
          l.height = p.height;
        } else {
          p.width = l.width;
          p.height = l.height;
        }
      }
      scale = ((float)p.height / 192f);
      h = (int)(476f * scale);
      if (h > displaySize.height) {
        h = displaySize.height;
        scale = displaySize.height / 476f;
        l.width = p.width = (int)(256f * scale);
        l.height = p.height = (int)(192f * scale);
      }
      p.leftMargin = (displaySize.width - p.width) / 2;
      l.leftMargin = p.leftMargin;
      p.topMargin = (displaySize.height - h) / 2;
      l.topMargin = p.topMargin + (int)(284f * scale);
    } else {
      // Landscape always sizes the block to fill the height. For example, a 1080 px height gives
      // scale ≈ 2.269, screens of 580 × 435, the primary at top 0 and the secondary at top 644.
      scale = displaySize.height / 476f;
      l.width = p.width = (int)(256f * scale);
      l.height = p.height = (int)(192f * scale);
      p.leftMargin = (displaySize.width - p.width) / 2;
      l.leftMargin = p.leftMargin;
      p.topMargin = 0;
      l.topMargin = (int)(284f * scale);
    }
    primaryScreen.setLayoutParams(p);
    secondaryScreen.setLayoutParams(l);
  }
  
  
  /**
   * Only changes made by the user's drag resize anything, so setProgress calls made elsewhere in
   * this class do not feed back. A rejected value puts the bar back on the target view's real
   * size.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (ctrlEditMode) {
      if (selectedCtrl != null && fromUser) {
        if (!scaleControl(progress)) {
          seekBar.setProgress(toProgress(selectedCtrl));
        }
      }
    } else {
      if (selectedScreen != null && fromUser) {
        if (!setScreenScale(progress)) {
          seekBar.setProgress(toProgress(selectedScreen));
        }
      }
    }
  }
  
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    
  }
  
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  
  }
  
  /**
   * Sets the selected screen to exactly 256·mult × 192·mult pixels, for example 512 × 384 for 2x,
   * then keeps it on the display. It returns false for no selection or a multiplier outside 1 to
   * 8.
   */
  private boolean setIntegerScale(int mult) {
    if (selectedScreen == null) return false;
    if (mult < 1 || mult > 8) return false;
    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
    int dwOrig, dhOrig;
    dwOrig = (256 * mult);
    dhOrig = (192 * mult);
    // The size changes only when 192*mult fits in scaleBase, as for the button's visibility.
    // Otherwise only the edge clamp below runs on the current size.
    if (dhOrig <= this.scaleBase) {
      p.height = dhOrig;
      p.width =  dwOrig;
    }
    if (p.leftMargin + p.width > displaySize.width) {
      p.leftMargin = displaySize.width - p.width;
    }
    if (p.topMargin + p.height > displaySize.height) {
      p.topMargin = displaySize.height - p.height;
    }
    selectedScreen.setLayoutParams(p);
    return true;
  }
  
  /**
   * Stretches the selected screen to the full display width at the left edge. The height is left
   * unchanged, so the aspect ratio is not kept.
   */
  private void fitWidth() {
    if (selectedScreen != null) {
      RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
      p.width = displaySize.width;
      p.leftMargin = 0;
      this.selectedScreen.setLayoutParams(p);
    }
  }
  
  /**
   * In portrait, fills the space above or below the other screen with a 1 px gap. For example,
   * with the other screen's top at 900 and the selected one above it, the result is top 0 and
   * height 899. Below a screen ending at 600, the result is top 601 and the rest of the height.
   * Otherwise the screen spans the full display height.
   */
  private void fitHeight() {
    if (selectedScreen != null) {
      RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)selectedScreen.getLayoutParams();
      if (layoutType == 2) {
        LinearLayout other = selectedScreen == primaryScreen ? secondaryScreen : primaryScreen;
        RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams)other.getLayoutParams();
        if (p2.topMargin >= p.topMargin) {
          p.topMargin = 0;
          p.height = p2.topMargin - 1;
        } else {
          p.topMargin = p2.topMargin + p2.height + 1;
          p.height = displaySize.height - p.topMargin;
        }
      } else {
        p.height = displaySize.height;
        p.topMargin = 0;
      }
      // A result under 10 px in either dimension skips the setLayoutParams call.
      if (p.height < 10 || p.width < 10) {
        return;
      }
      this.selectedScreen.setLayoutParams(p);
    }
  }
   
  /**
   * Handles drag, select and tap for every screen and control view and always returns true, so
   * each view keeps receiving the MOVE and UP events of a gesture it started. A view without a
   * ViewTag gets a fresh enabled one, which is stored on the view only in the paths that call
   * setTag.
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
    ViewTag tag = (ViewTag)view.getTag();
    if (tag == null) {
      tag = new ViewTag(this, true);
    }
    final int action = event.getActionMasked();
    final int aIndex = event.getActionIndex();
    if (ctrlEditMode) {
      switch (action) {
        // Records where inside the view the finger landed and the view's size, both used by the
        // drag below. All controls go back to 0.6 alpha before the touched one is highlighted.
        case MotionEvent.ACTION_DOWN:
          tag.touchX = event.getX(aIndex);
          tag.touchY = event.getY(aIndex);
          tag.width = view.getWidth();
          tag.height = view.getHeight();
          setViewAlpha(dpadView, 0.6f);
          setViewAlpha(buttonsView, 0.6f);
          setViewAlpha(lView, 0.6f);
          setViewAlpha(rView, 0.6f);
          setViewAlpha(startView, 0.6f);
          setViewAlpha(selectView, 0.6f);
          setViewAlpha(extra1View, 0.6f);
          setViewAlpha(extra2View, 0.6f);
          setViewAlpha(extra3View, 0.6f);
          // Only the nine control views can be selected here. A touched screen clears the
          // selection and hides both side panels. The buttons cluster shows the ABXY options, and
          // every other control shows its enabled checkbox.
          if (view.equals(dpadView) || view.equals(buttonsView) ||
            view.equals(lView) || view.equals(rView) || view.equals(selectView) ||
            view.equals(startView) || view.equals(extra1View) || view.equals(extra2View) ||
            view.equals(extra3View)) {
            view.setTag(tag);
            selectedCtrl = (ImageView)view;
            setViewAlpha(selectedCtrl, 0.9f);
            if (selectedCtrl.equals(buttonsView)) {
              abxyPanel.setVisibility(View.VISIBLE);
              enablePanel.setVisibility(View.INVISIBLE);
            } else {
              abxyPanel.setVisibility(View.INVISIBLE);
              enablePanel.setVisibility(View.VISIBLE);
              ((CheckBox)findViewById(R.id.editor_button_enabled)).setChecked(tag.enabled);
            }
          } else {
            selectedCtrl = null;
            enablePanel.setVisibility(View.INVISIBLE);
            abxyPanel.setVisibility(View.INVISIBLE);
          }
          break;
        case MotionEvent.ACTION_MOVE:
          if (view.equals(selectedCtrl)) {
            // The new margin is the finger's raw screen position minus the grab offset. For
            // example, a grab at (40, 30) and a finger at (500, 400) give (460, 370). Each axis
            // updates only while the whole view stays on the display, so the view stops at an edge
            // instead of crossing it.
            float nl = event.getRawX() - tag.touchX;
            float nt = event.getRawY() - tag.touchY;
            if (nl >= 0f && (nl + tag.width) <= displaySize.width) {
              params.leftMargin = (int)nl;
            }
            if (nt >= 0f && (nt + tag.height) <= displaySize.height) {
              params.topMargin = (int)nt;
            }
            view.setLayoutParams(params);
          }
          break;
        case MotionEvent.ACTION_UP:
          // With smart edit, releasing a control snaps its center to the grid.
          if (Settings2.smartEdit) {
            if (selectedCtrl != null) {
              snapToGrid(selectedCtrl);
            }
          }
          break;
      }
    } else {
      switch (action) {
        
        // Touching a screen selects it at 0.7 alpha and dims the other one to 0.4. When the zoom
        // bar is open, the seek bar follows the newly selected screen.
        case MotionEvent.ACTION_DOWN:
          tag.touchX = event.getX(aIndex);
          tag.touchY = event.getY(aIndex);
          tag.width = view.getWidth();
          tag.height = view.getHeight();
          view.setTag(tag);
          setViewAlpha(view, 0.7f);
          if (view.equals(primaryScreen)) {
            if (secondaryScreen != null) setViewAlpha(secondaryScreen, 0.4f);
            selectedScreen = primaryScreen;
          } else {
            setViewAlpha(primaryScreen, 0.4f);
            selectedScreen = secondaryScreen;
          }
          if (resizing) {
            ((SeekBar)findViewById(R.id.sb_screensize)).setProgress(toProgress(selectedScreen));
          }
          break;
        
        case MotionEvent.ACTION_MOVE:
          if (view.equals(selectedScreen)) {
            float nl = event.getRawX() - tag.touchX;
            float nt = event.getRawY() - tag.touchY;
            if (nl >= 0f && (nl + tag.width) <= displaySize.width) {
              params.leftMargin = (int)nl;
            }
            if (nt >= 0f && (nt + tag.height) <= displaySize.height) {
              params.topMargin = (int)nt;
            }
            view.setLayoutParams(params);
          }
          break;
        // lastTapTime is kept in each view's own tag, so only two taps on the same screen within
        // 250 ms count as a double tap. A double tap skips edge snapping and leaves the stored tap
        // time unchanged.
        case MotionEvent.ACTION_UP:
          long cTime = System.currentTimeMillis();
          // A second tap within 250 ms toggles the screen size
          if (cTime - tag.lastTapTime < 250) {
            resetScreenSize(view);
            break;
          }
          // Smart edit snaps a released screen to the other one, except for layouts 3 and 4.
          if (Settings2.smartEdit) {
            if (selectedScreen != null) {
              if (view.equals(selectedScreen)) {
                if (layoutType != 3 && layoutType != 4) {
                  snapToEdges(selectedScreen == primaryScreen ? secondaryScreen : primaryScreen, selectedScreen);
                }
              }
            }
          }
          tag.lastTapTime = cTime;
          break;
      }
    }
    return true;
  }
  

  /**
   * Hides the navigation bar in sticky immersive mode, where a swipe shows the bars briefly and
   * the system hides them again.
   */
  private static final int UI_FLAGS =
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
  
  /**
   * The immersive flags are applied again each time the window regains focus, so the bars stay
   * hidden after focus returns.
   */
  @Override
  @SuppressLint("NewApi")
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      rootLayout.setSystemUiVisibility(UI_FLAGS);
    }
  }
}
