/*
 * Runs an activity that lists one game's savestate files and lets the user load, save over, copy,
 * delete, upload or download them, depending on the SAVEMENUTYPE extra it is started with.
 * onCreate reads the extras, then setupView fills the list from buildSlotList, which scans the
 * savestates folder for the game's files for slots 0 to 9 and reads each header and thumbnail
 * through readSlotInfo and the native layer. The slotExists and slotOnDrive arrays and the
 * firstFreeSlot field are shared state. saveSlot, copySlot, deleteSlot and the Drive results in
 * onActivityResult keep them in step with the files, and updateButtonStates reads them to enable
 * the detail-page buttons for selectedSlot. Hardware keys and a game controller become focus moves
 * over those buttons, and onTouch recolors a pressed button.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.NewAldetro.FreeDraStic.R;
import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.BiosChecker;
import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.layoutdefaults.KeyMapper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StateMenu extends Activity
  implements View.OnClickListener, View.OnTouchListener, ControllerListener
{
  /**
   * The order of these ids is the order focusNextSlot and focusPreviousSlot cycle through, and
   * focusIndex indexes this array.
   */
  private static final int[] buttonIds = { R.id.btn_state_play, R.id.btn_state_copy, R.id.btn_state_delete, R.id.btn_state_download, R.id.btn_state_upload };
  /**
   * Cached BIOS type that savestates must match. It is static so matchesBios and isValidSlotFile
   * can use it without an instance. -1 means not loaded yet, and onCreate or matchesBios fills it
   * from BiosChecker.
   */
  private static int savestateBiosType = -1;
  private String gamePath;
  private StateMenu selfRef;
  private int focusIndex;
  private int[] slotValues = new int[10];
  /**
   * Set only in manage mode, from isNetworkConnected. It gates the Drive panel and the upload and
   * download buttons.
   */
  private boolean driveAvailable = false;

  /**
   * True while the controller stick is deflected past the threshold, so one deflection yields one
   * direction key until the stick returns to center.
   */
  private boolean axisHeld;
  private Controller controller;
  ListView stateList;
  private KeyMapper keyMapper;
  /**
   * Indexed by slot number: 0 to 7 are the regular slots, 8 is Quick-Save and 9 is Autosave, so
   * every slot index used with these arrays must be in 0..9.
   */
  boolean[] slotExists = new boolean[10];
  boolean[] slotOnDrive = new boolean[10];

  /**
   * Lowest regular slot (0..7) with no file, or -1 when all eight are taken. Slots 8 and 9 are
   * never chosen.
   */
  int firstFreeSlot;
  int menuType;
  int selectedSlot;
  ViewAnimator viewAnimator;

  /**
   * Builds a list entry for one savestate file, or returns null for a null file. Thumbnails come
   * from the native snapshot reader as two 256x192 pixel arrays (49152 = 256*192), scaled to
   * 64x48. Header fields then overwrite the defaults. Any failure in either step leaves the
   * defaults set here.
   */
  private SaveSlot readSlotInfo(File file, int slot)
  {
    SaveSlot entry = null;
    if (file != null)
    {
      entry = new SaveSlot(this);
      Date date = new Date(file.lastModified());
      entry.path = file.getAbsolutePath();
      entry.timestamp = file.lastModified();
      entry.label = slotLabel(slot);
      entry.slot = slot;
      entry.dateText = formatDate(date);
      entry.fileSize = file.length();
      entry.playedSeconds = 0L;
      entry.displayMode = 0;
      entry.recordedVersion = null;
      entry.topImage = null;
      entry.bottomImage = null;
      // Provisional validity: a file no longer than the 68-byte header cannot hold a state. The
      // payload-size check below may refine this.
      entry.valid = (file.length() > 68L);
      try
      {
        int[] topPixels = new int[49152];
        int[] bottomPixels = new int[49152];
        DraSticJNI.getSnapshots16Direct(file.getAbsolutePath(), topPixels, bottomPixels);
        Bitmap top = Bitmap.createBitmap(topPixels, 256, 192, Bitmap.Config.ARGB_8888);
        Bitmap bottom = Bitmap.createBitmap(bottomPixels, 256, 192, Bitmap.Config.ARGB_8888);
        entry.topImage = Bitmap.createScaledBitmap(top, 64, 48, true);
        entry.bottomImage = Bitmap.createScaledBitmap(bottom, 64, 48, true);
        top.recycle();
        bottom.recycle();
      }
      catch (Exception e)
      {
      }
      // Read the savestate header: flags, play time, display mode, version and payload size
      DataInputStream in = null;
      try
      {
        in = new DataInputStream(new FileInputStream(file));
        // Offsets traced from the reads: flags at 36, play time at 44, display mode at 52, version
        // at 56 and payload size at 64. That gives the 68-byte header.
        in.skipBytes(36);
        int flags = FileUtil.fromLittleEndian(in.readInt());
        in.skipBytes(4);
        // Flag bit 0x20 says a play time is stored. Otherwise playedSeconds stays 0 and the field
        // is skipped so the later offsets stay aligned.
        if ((flags & 0x20) != 0)
          entry.playedSeconds = FileUtil.fromLittleEndian(in.readInt());
        else
          in.skipBytes(4);
        in.skipBytes(4);
        entry.displayMode = FileUtil.fromLittleEndian(in.readInt());
        int version = in.readInt();
        if (version != 0)
          entry.recordedVersion = ("r" + (0xFF & version >>> 0) + "." + (0xFF & version >>> 8) + "." + (0xFF & version >>> 16) + "." + (0xFF & version >>> 24) + "a");
        in.skipBytes(4);
        // Flag bit 0x1 says a payload size is stored, and the file is valid only when it is
        // exactly header plus payload. For example, a payload of 1000 needs a 1068-byte file.
        if ((flags & 0x1) != 0)
        {
          int payloadSize = FileUtil.fromLittleEndian(in.readInt());
          entry.valid = (68 + payloadSize == entry.fileSize);
        }
        in.close();
      }
      catch (Exception e)
      {
        // A short file ends the read early; its stream is closed all the same.
        try { in.close(); } catch (Exception ignored) { }
      }
    }
    return entry;
  }

  /**
   * Shared by updateButtonStates, the Drive upload and download intents, and onActivityResult, so
   * a slot's file name must be built the same way everywhere.
   */
  private static final String slotPath(String gamePath, int slot)
  {
    // The substring starts at the last "/", so the name keeps its leading slash. The doubled
    // separator is collapsed by File. For example, ".../roms/game.nds" with slot 3 becomes systemPath
    // + "/savestates//game_3.dss". A name without an extension is taken whole. The path must
    // contain a "/", or substring throws.
    return Settings2.systemPath + "/savestates/" + gamePath.replaceFirst("\\.[^./]*$", "").substring(gamePath.lastIndexOf("/")) + "_" + slot + ".dss";
  }

  private String formatDate(Date date)
  {
    // Date's getters count years from 1900 and months from 0, hence the offsets. March 5 of year
    // 124 becomes "2024-03-05 hh:mm:ss".
    return String.format("%04d-%02d-%02d %02d:%02d:%02d", Integer.valueOf(1900 + date.getYear()), Integer.valueOf(1 + date.getMonth()), Integer.valueOf(date.getDate()), Integer.valueOf(date.getHours()), Integer.valueOf(date.getMinutes()), Integer.valueOf(date.getSeconds()));
  }

  /**
   * Refreshes an entry after a save: it stamps the current time and takes thumbnails from the live
   * screen buffers rather than from a file. If the capture throws, the old thumbnails and validity
   * remain. The list is scrolled to the top and redrawn either way.
   */
  void saveToSlot(SlotAdapter adapter, SaveSlot entry)
  {
    Date now = new Date();
    entry.dateText = formatDate(now);
    entry.timestamp = now.getTime();
    try
    {
      int[] topPixels = new int[49152];
      int[] bottomPixels = new int[49152];
      DraSticJNI.getScreenBuffers(topPixels, bottomPixels);
      Bitmap top = Bitmap.createBitmap(topPixels, 256, 192, Bitmap.Config.ARGB_8888);
      Bitmap bottom = Bitmap.createBitmap(bottomPixels, 256, 192, Bitmap.Config.ARGB_8888);
      entry.topImage = Bitmap.createScaledBitmap(top, 64, 48, true);
      entry.bottomImage = Bitmap.createScaledBitmap(bottom, 64, 48, true);
      top.recycle();
      bottom.recycle();
      entry.valid = true;
    }
    catch (Exception e)
    {
    }
    this.stateList.scrollTo(0, 0);
    adapter.refresh();
    adapter.notifyDataSetChanged();
    showToast(getResources().getString(R.string.str_sm_saveok), 0);
  }

  void confirmLoad(String path)
  {
    // A state is loaded only if its BIOS type matches the cached one. A mismatch, or an unreadable
    // file (type -1), shows the error toast instead.
    if (readBiosType(new File(path)) == savestateBiosType)
    {
      // With confirmation on, the dialog listeners take over and this method returns without
      // finishing.
      if (Settings2.confirmLoadEnabled)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.str_ui_loadconfirm)).setCancelable(false).setPositiveButton("Yes", new LoadConfirmListener(this)).setNegativeButton("No", new LoadCancelListener(this));
        builder.create().show();
        return;
      }
      Settings2.setActiveSlot(getApplicationContext(), this.selectedSlot);
      // The chosen slot goes back to the caller as the LOADSLOT extra on the activity's own
      // launching intent, and the activity finishes.
      getIntent().putExtra("LOADSLOT", this.selectedSlot);
      setResult(4102, getIntent());
      finish();
      return;
    }
    showToast(getResources().getString(R.string.str_sm_bioserror), 1);
  }

  /**
   * Checks a slot file for the last game played (Settings2.lastGamePath), not this activity's
   * gamePath. It returns false when systemPath is null or the savestates folder is missing.
   */
  public static boolean slotFileExists(int slot)
  {
    if (Settings2.systemPath != null)
    {
      File dir = new File(Settings2.systemPath + "/savestates");
      if ((dir != null) && (dir.exists()))
      {
        String name = Settings2.lastGamePath.replaceFirst("\\.[^./]*$", "").substring(Settings2.lastGamePath.lastIndexOf("/")) + "_" + slot + ".dss";
        File file = new File(dir.getAbsolutePath() + "/" + name);
        if ((file != null) && (file.exists()))
          return true;
      }
    }
    return false;
  }

  /**
   * Fills the static BIOS cache on first use, so it works before any StateMenu has been created.
   */
  public static boolean matchesBios(File file)
  {
    if (savestateBiosType < 0)
      savestateBiosType = BiosChecker.getBiosFlags();
    return readBiosType(file) == savestateBiosType;
  }

  // The BIOS type is stored in bits 2-3 of the header byte at offset 36
  private static int readBiosType(File file)
  {
    int i = -1;
    try
    {
      DataInputStream in = new DataInputStream(new FileInputStream(file));
      in.skipBytes(36);
      // The shift binds tighter than the mask, so this is (byte >>> 2) & 3. A byte of 0x0C gives 3
      // and 0x04 gives 1. At end of file read() returns -1, which this mask turns into 3. A file
      // that cannot be opened leaves -1.
      i = 0x3 & in.read() >>> 2;
      in.close();
    }
    catch (Exception e)
    {
    }
    return i;
  }

  /**
   * Rebuilds the list and resets slotExists and firstFreeSlot as a side effect, so it must run
   * before any code that reads them. A null gamePath yields an empty list with firstFreeSlot -1.
   */
  private List<SaveSlot> buildSlotList(String gamePath)
  {
    ArrayList<SaveSlot> slots = new ArrayList<SaveSlot>();
    this.firstFreeSlot = -1;
    for (int i = 0; i < this.slotExists.length; i++)
      this.slotExists[i] = false;
    if (gamePath != null)
    {
      String prefix = Settings2.systemPath + "/savestates/" + gamePath.replaceFirst("\\.[^./]*$", "").substring(gamePath.lastIndexOf("/")) + "_";
      File autosave = new File(prefix + "9.dss");
      // The autosave file is hidden while the emulator reports slot 9 as its current saving slot.
      if ((DraSticJNI.getSavingSlot() != 9) && (autosave.exists()))
      {
        slots.add(readSlotInfo(autosave, 9));
        this.slotExists[9] = true;
      }
      File quickSave = new File(prefix + "8.dss");
      if (quickSave.exists())
      {
        slots.add(readSlotInfo(quickSave, 8));
        this.slotExists[8] = true;
      }
      // firstFreeSlot takes the first missing regular slot. If files exist for slots 0, 1 and 3,
      // it becomes 2.
      for (int k = 0; k < 8; k++)
      {
        File file = new File(prefix + k + ".dss");
        if (file.exists())
        {
          slots.add(readSlotInfo(file, k));
          this.slotExists[k] = true;
        }
        else if (this.firstFreeSlot < 0)
        {
          this.firstFreeSlot = k;
        }
      }
      // Sorting happens before the new-save entry is inserted, so that entry always stays at
      // position 0.
      if (slots.size() > 0)
        Collections.sort(slots, new SlotDateComparator(this));
      // In save mode, offer the first free slot as a new entry at the top
      if ((this.menuType == 1) && (this.firstFreeSlot >= 0))
      {
        // The placeholder for a new save has an empty path and no thumbnails. It carries the
        // running emulator's version string and the current time.
        SaveSlot entry = new SaveSlot(this);
        Date now = new Date();
        entry.recordedVersion = DraSticJNI.getVersionString(0);
        entry.dateText = formatDate(now);
        entry.timestamp = now.getTime();
        entry.slot = this.firstFreeSlot;
        entry.label = slotLabel(entry.slot);
        entry.playedSeconds = 0L;
        entry.fileSize = 0L;
        entry.path = "";
        entry.bottomImage = null;
        entry.topImage = null;
        entry.valid = true;
        entry.displayMode = 0;
        slots.add(0, entry);
        getResources().getDrawable(R.drawable.ic_menu_add);
      }
    }
    return slots;
  }

  /**
   * Enables or greys out each detail button for selectedSlot, which must be in 0..9. Without a
   * network, upload and download are always disabled. With one, download needs a Drive copy and
   * upload needs a local file. Delete, copy and play need a local file.
   */
  final void updateButtonStates()
  {
    int i = getResources().getColor(R.color.item_big);
    int j = getResources().getColor(R.color.item_big_disabled);
    if (this.driveAvailable)
    {
      if (this.slotOnDrive[this.selectedSlot])
      {
        ((TextView)findViewById(R.id.btn_state_download)).setEnabled(true);
        ((TextView)findViewById(R.id.btn_state_download)).setTextColor(i);
        ((ImageView)findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_1);
      }
      else
      {
        ((TextView)findViewById(R.id.btn_state_download)).setEnabled(false);
        ((TextView)findViewById(R.id.btn_state_download)).setTextColor(j);
        ((ImageView)findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_0);
      }
      if (this.slotExists[this.selectedSlot])
      {
        ((TextView)findViewById(R.id.btn_state_upload)).setEnabled(true);
        ((TextView)findViewById(R.id.btn_state_upload)).setTextColor(i);
      }
      else
      {
        ((TextView)findViewById(R.id.btn_state_upload)).setEnabled(false);
        ((TextView)findViewById(R.id.btn_state_upload)).setTextColor(j);
      }
    }
    else
    {
      ((TextView)findViewById(R.id.btn_state_upload)).setEnabled(false);
      ((TextView)findViewById(R.id.btn_state_upload)).setTextColor(j);
      ((TextView)findViewById(R.id.btn_state_download)).setEnabled(false);
      ((TextView)findViewById(R.id.btn_state_download)).setTextColor(j);
      ((ImageView)findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_0);
    }
    if (this.slotExists[this.selectedSlot])
    {
      ((TextView)findViewById(R.id.btn_state_delete)).setEnabled(true);
      ((TextView)findViewById(R.id.btn_state_delete)).setTextColor(i);
      ((TextView)findViewById(R.id.btn_state_copy)).setEnabled(true);
      ((TextView)findViewById(R.id.btn_state_copy)).setTextColor(i);
      ((TextView)findViewById(R.id.btn_state_play)).setEnabled(true);
      ((TextView)findViewById(R.id.btn_state_play)).setTextColor(i);
      try
      {
        int[] topPixels = new int[49152];
        int[] bottomPixels = new int[49152];
        // The detail previews are re-read from the slot file at 128x96, twice the list thumbnail
        // size. A read failure leaves the previous images in place.
        DraSticJNI.getSnapshots16Direct(slotPath(this.gamePath, this.selectedSlot), topPixels, bottomPixels);
        Bitmap top = Bitmap.createBitmap(topPixels, 256, 192, Bitmap.Config.ARGB_8888);
        Bitmap bottom = Bitmap.createBitmap(bottomPixels, 256, 192, Bitmap.Config.ARGB_8888);
        Bitmap topPreview = Bitmap.createScaledBitmap(top, 128, 96, true);
        Bitmap bottomPreview = Bitmap.createScaledBitmap(bottom, 128, 96, true);
        ((ImageView)findViewById(R.id.save_img_top_detail)).setImageBitmap(topPreview);
        ((ImageView)findViewById(R.id.save_img_bottom_detail)).setImageBitmap(bottomPreview);
        top.recycle();
        bottom.recycle();
      }
      catch (Exception e)
      {
      }
    }
    else
    {
      ((TextView)findViewById(R.id.btn_state_delete)).setEnabled(false);
      ((TextView)findViewById(R.id.btn_state_delete)).setTextColor(j);
      ((TextView)findViewById(R.id.btn_state_copy)).setEnabled(false);
      ((TextView)findViewById(R.id.btn_state_copy)).setTextColor(j);
      ((TextView)findViewById(R.id.btn_state_play)).setEnabled(false);
      ((TextView)findViewById(R.id.btn_state_play)).setTextColor(j);
      // A 4x4 all-black bitmap blanks both previews for an empty slot. The same bitmap object is
      // shared by both views.
      Bitmap blank = Bitmap.createBitmap(new int[] { Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK }, 4, 4, Bitmap.Config.ARGB_8888);
      ((ImageView)findViewById(R.id.save_img_top_detail)).setImageBitmap(blank);
      ((ImageView)findViewById(R.id.save_img_bottom_detail)).setImageBitmap(blank);
    }
  }

  private void showToast(String text, int duration)
  {
    // Posting through runOnUiThread lets this be called from non-UI threads such as listener
    // callbacks. The duration value is passed through unchanged.
    runOnUiThread(new StateToastRunnable(this, text, duration));
  }

  /**
   * Static check used from outside the menu. It returns true only when the last game's slot file
   * exists and passes the BIOS match.
   */
  public static boolean isValidSlotFile(int slot)
  {
    File dir = new File(Settings2.systemPath + "/savestates");
    if ((dir != null) && (dir.exists()))
    {
      String name = Settings2.lastGamePath.replaceFirst("\\.[^./]*$", "").substring(Settings2.lastGamePath.lastIndexOf("/")) + "_" + slot + ".dss";
      File file = new File(dir.getAbsolutePath() + "/" + name);
      // This uses the same file name as slotPath, built from lastGamePath. The file must also
      // pass the BIOS check.
      if ((file != null) && (file.exists()) && (matchesBios(file)))
        return true;
    }
    return false;
  }

  /**
   * The ViewAnimator's child 0 is the slot list, and onClick and onKeyDown treat any other child
   * as the detail page. The list adapter is built here, so buildSlotList runs once per setup.
   */
  private void setupView(int menuType)
  {
    this.viewAnimator = ((ViewAnimator)findViewById(R.id.state_animator));
    Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    this.viewAnimator.setInAnimation(fadeIn);
    this.viewAnimator.setOutAnimation(fadeOut);
    this.viewAnimator.setDisplayedChild(0);
    this.stateList = ((ListView)findViewById(R.id.state_list));
    this.stateList.setAdapter(new SlotAdapter(this, getApplicationContext(), buildSlotList(this.gamePath)));
    // menuType 0 is load, 1 is save and 2 is manage. Only manage mode shows the Drive panel and
    // wires the action buttons.
    switch (this.menuType)
    {
    case 0:
      ((TextView)findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.str_sm_load));
      ((LinearLayout)findViewById(R.id.state_drive)).setVisibility(View.INVISIBLE);
      this.stateList.setOnItemClickListener(new StateItemClickListener(this));
      break;
    case 1:
      ((TextView)findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.str_sm_save));
      ((LinearLayout)findViewById(R.id.state_drive)).setVisibility(View.INVISIBLE);
      // Save mode uses a listener that receives this activity as both context and owner, so it can
      // call back into saveSlot and saveToSlot.
      this.stateList.setOnItemClickListener(new StateOverwriteListener(this, this));
      break;
    case 2:
      this.driveAvailable = isNetworkConnected();
      ((TextView)findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.str_sm_manage));
      // Drive flags are cleared before the optional auto-open, whose result comes back through
      // onActivityResult with request code 11.
      for (int i = 0; i < this.slotOnDrive.length; i++)
        this.slotOnDrive[i] = false;
      if (this.driveAvailable)
      {
        ((LinearLayout)findViewById(R.id.state_drive)).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.btn_state_driveupdate)).setOnClickListener(this);
        if (Settings2.autoOpenDrive)
          openDrive();
      }
      else
      {
        ((LinearLayout)findViewById(R.id.state_drive)).setVisibility(View.INVISIBLE);
      }
      this.stateList.setOnItemClickListener(new StateSlotClickListener(this, this));
      ((TextView)findViewById(R.id.btn_state_download)).setOnClickListener(this);
      ((TextView)findViewById(R.id.btn_state_upload)).setOnClickListener(this);
      ((TextView)findViewById(R.id.btn_state_delete)).setOnClickListener(this);
      ((TextView)findViewById(R.id.btn_state_copy)).setOnClickListener(this);
      ((TextView)findViewById(R.id.btn_state_play)).setOnClickListener(this);
      break;
    default:
      break;
    }
  }

  /**
   * Any failure reading the connectivity service is reported as not connected.
   */
  private boolean isNetworkConnected()
  {
    try
    {
      NetworkInfo info = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      if ((info != null) && (info.isConnected()))
        return true;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  /**
   * Maps the slot number to its display name. Regular slots are shown one-based, so slot 3 becomes
   * "Slot 4".
   */
  private static final String slotLabel(int slot)
  {
    if (slot == 9)
      return "Autosave";
    if (slot == 8)
      return "Quick-Save";
    return "Slot " + (slot + 1);
  }

  /**
   * Asks DriveActivity to list the game's slots, using request code 11. The game name is the part
   * after the last slash with its extension kept, so "/roms/game.nds" sends "game.nds". Without a
   * slash nothing starts.
   */
  private void openDrive()
  {
    if ((this.gamePath != null) && (this.gamePath.contains("/")))
    {
      String gameName = this.gamePath.substring(1 + this.gamePath.lastIndexOf("/"));
      Intent intent = new Intent(this, DriveActivity.class);
      intent.putExtra("GAMENAME", gameName);
      intent.putExtra("DRIVEACTION", 11);
      startActivityForResult(intent, 11);
    }
  }

  /**
   * Sets the active slot before the native save, then records the new file in the slot state.
   */
  final void saveSlot()
  {
    Settings2.setActiveSlot(getApplicationContext(), this.selectedSlot);
    DraSticJNI.saveState(this.selectedSlot);
    markSlotExists();
  }

  /**
   * Marks selectedSlot as present. If that slot was the first free one, it scans the higher
   * regular slots on disk for the next gap. With firstFreeSlot 2 and a file in slot 3 but not 4,
   * the result is 4. If slots up to 7 are all taken, it becomes -1.
   */
  private void markSlotExists()
  {
    this.slotExists[this.selectedSlot] = true;
    if (this.selectedSlot == this.firstFreeSlot)
    {
      String prefix = Settings2.systemPath + "/savestates/" + this.gamePath.replaceFirst("\\.[^./]*$", "").substring(this.gamePath.lastIndexOf("/")) + "_";
      int i = 1 + this.firstFreeSlot;
      this.firstFreeSlot = -1;
      // Only slots above the old free slot are scanned, since the lower ones were already known to
      // be taken.
      for (; i < 8; i++)
      {
        if (!new File(prefix + i + ".dss").exists())
        {
          this.firstFreeSlot = i;
          return;
        }
      }
    }
  }

  /**
   * Does nothing unless slotExists says the slot has a file, and the state changes only when the
   * file is actually deleted. The file name comes from lastGamePath.
   */
  final void deleteSlot(int slot)
  {
    if (this.slotExists[slot])
    {
      String name = Settings2.lastGamePath.replaceFirst("\\.[^./]*$", "").substring(Settings2.lastGamePath.lastIndexOf("/")) + "_" + slot + ".dss";
      File file = new File(Settings2.systemPath + "/savestates/" + name);
      if ((file.exists()) && (file.delete()))
      {
        this.slotExists[slot] = false;
        showToast(getResources().getString(R.string.str_sm_deleteok), 0);
        // A freed regular slot becomes firstFreeSlot if it is lower. Deleting slot 1 while
        // firstFreeSlot is 4 makes it 1, and deleting 8 or 9 never changes it.
        if ((slot != 9) && (slot != 8) && ((this.firstFreeSlot < 0) || (slot < this.firstFreeSlot)))
          this.firstFreeSlot = slot;
      }
    }
  }

  /**
   * Moves focus forward to the next enabled button, wrapping at the end of buttonIds. From
   * focusIndex 4 the search starts at 5, wraps to 0 and continues. If no button is enabled,
   * focusIndex stays the same. Every button's pressed state is then reset so only the focused one
   * looks pressed.
   */
  private void focusNextSlot()
  {
    int i = 1 + this.focusIndex;
    for (int j = 0; j < buttonIds.length; j++)
    {
      if (i >= buttonIds.length)
        i = 0;
      View view = findViewById(buttonIds[i]);
      if ((view != null) && (view.isEnabled()))
      {
        this.focusIndex = i;
        break;
      }
      i++;
    }
    for (int k = 0; k < buttonIds.length; k++)
      findViewById(buttonIds[k]).setPressed(k == this.focusIndex);
  }

  /**
   * Copies the selected slot's file into firstFreeSlot and clones its list metadata, sharing the
   * same thumbnail bitmaps. Copying slot 2 with firstFreeSlot 5 writes _5.dss and selects slot 5.
   * Nothing happens if the source slot has no file, and the slot error toast appears if no free
   * slot remains.
   */
  private void copySlot(int slot)
  {
    if (this.slotExists[slot])
    {
      if (this.firstFreeSlot >= 0)
      {
        SlotAdapter adapter = (SlotAdapter)this.stateList.getAdapter();
        SaveSlot source = adapter.getSlot(this.selectedSlot);
        SaveSlot copy = new SaveSlot(this);
        copy.slot = this.firstFreeSlot;
        String prefix = Settings2.systemPath + "/savestates/" + this.gamePath.replaceFirst("\\.[^./]*$", "").substring(this.gamePath.lastIndexOf("/")) + "_";
        copy.path = prefix + this.firstFreeSlot + ".dss";
        copy.label = slotLabel(this.firstFreeSlot);
        copy.bottomImage = source.bottomImage;
        copy.topImage = source.topImage;
        copy.playedSeconds = source.playedSeconds;
        copy.fileSize = source.fileSize;
        copy.recordedVersion = source.recordedVersion;
        copy.valid = source.valid;
        copy.displayMode = source.displayMode;
        // State changes only when FileUtil reports the copy succeeded, so a failed copy leaves the
        // list and the slot arrays untouched.
        if (FileUtil.copyFile(new File(source.path), new File(copy.path)))
        {
          Date now = new Date();
          copy.dateText = formatDate(now);
          copy.timestamp = now.getTime();
          // After a copy, the new slot becomes the selected and active one, and the next free
          // slot is searched as in saveSlot.
          this.selectedSlot = this.firstFreeSlot;
          Settings2.setActiveSlot(getApplicationContext(), this.selectedSlot);
          markSlotExists();
          this.stateList.scrollTo(0, 0);
          adapter.addSlot(copy);
          ((TextView)findViewById(R.id.save_slot_detail)).setText(copy.label);
          ((TextView)findViewById(R.id.save_date_detail)).setText(copy.dateText);
          updateButtonStates();
          showToast(getResources().getString(R.string.str_sm_copyok), 0);
        }
      }
      else
      {
        showToast(getResources().getString(R.string.str_sm_sloterror), 1);
      }
    }
  }

  /**
   * Mirror of focusNextSlot that moves backward and wraps from index 0 to the last button.
   * Starting from focusIndex -1 it begins at the last button.
   */
  public void focusPreviousSlot()
  {
    int i = -1 + this.focusIndex;
    for (int j = 0; j < buttonIds.length; j++)
    {
      if (i < 0)
        i = -1 + buttonIds.length;
      View view = findViewById(buttonIds[i]);
      if ((view != null) && (view.isEnabled()))
      {
        this.focusIndex = i;
        break;
      }
      i--;
    }
    for (int k = 0; k < buttonIds.length; k++)
      findViewById(buttonIds[k]).setPressed(k == this.focusIndex);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // Every key goes through the shared KeyMapper first. A null result swallows the key, because
    // returning true stops further dispatch.
    KeyEvent mapped = this.keyMapper.mapKeyEvent(event);
    if (mapped != null)
      return super.dispatchKeyEvent(mapped);
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The request codes match the DRIVEACTION extras sent with each DriveActivity intent: 9 for
    // upload, 10 for download and 11 for listing.
    switch (requestCode)
    {
    case 9:
      if (resultCode == 4111)
      {
        SlotAdapter adapter = (SlotAdapter)this.stateList.getAdapter();
        this.slotOnDrive[this.selectedSlot] = true;
        ((ImageView)findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_1);
        adapter.notifyDataSetChanged();
      }
      break;
    case 10:
      if (resultCode == 4110)
      {
        // After a download the slot file is re-read from disk. markSlotExists must run before
        // updateButtonStates, which reads slotExists to enable the buttons.
        File file = new File(slotPath(this.gamePath, this.selectedSlot));
        if (file.exists())
        {
          SlotAdapter adapter = (SlotAdapter)this.stateList.getAdapter();
          SaveSlot entry = readSlotInfo(file, this.selectedSlot);
          markSlotExists();
          updateButtonStates();
          ((TextView)findViewById(R.id.save_date_detail)).setText(entry.dateText);
          String playedLabel = "Played: ";
          String played;
          if (entry.playedSeconds > 0L)
            played = playedLabel + entry.playedSeconds / 3600L + ":" + entry.playedSeconds / 60L % 60L + ":" + entry.playedSeconds % 60L;
          else
            played = playedLabel + "00:00:00";
          ((TextView)findViewById(R.id.save_info_detail)).setText(played + String.format("\nSize: %2.2fMB", new Object[] { Double.valueOf(entry.fileSize / 1048576.0D) }) + "\nRecorded on: " + entry.recordedVersion);
          // The downloaded entry replaces any existing one for this slot, including a Drive-only
          // placeholder.
          adapter.removeSlot(this.selectedSlot);
          adapter.addSlot(entry);
          adapter.notifyDataSetChanged();
        }
      }
      break;
    case 11:
      // The Drive flags are cleared whatever the result, so a failed or cancelled listing shows
      // nothing on Drive.
      for (int i = 0; i < this.slotOnDrive.length; i++)
        this.slotOnDrive[i] = false;
      if ((data != null) && (resultCode == 4108))
      {
        boolean[] onDrive = data.getExtras().getBooleanArray("AVAILSLOTS");
        // The returned array is used only if it has exactly ten flags, one per slot number.
        if ((onDrive != null) && (onDrive.length == this.slotOnDrive.length))
        {
          SlotAdapter adapter = (SlotAdapter)this.stateList.getAdapter();
          for (int j = 0; j < this.slotOnDrive.length; j++)
          {
            this.slotOnDrive[j] = onDrive[j];
            // Add placeholder entries for slots that exist only on Drive
            if ((this.slotOnDrive[j]) && (!this.slotExists[j]))
            {
              SaveSlot entry = new SaveSlot(this);
              entry.dateText = getResources().getString(R.string.str_sm_empty);
              entry.timestamp = 0L;
              entry.playedSeconds = 0L;
              entry.fileSize = 0L;
              entry.slot = j;
              entry.label = slotLabel(j);
              entry.path = "";
              entry.valid = true;
              entry.displayMode = 0;
              entry.recordedVersion = null;
              Bitmap blank = Bitmap.createBitmap(new int[] { Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK }, 4, 4, Bitmap.Config.ARGB_8888);
              entry.bottomImage = blank;
              entry.topImage = blank;
              adapter.addSlot(entry);
            }
          }
          adapter.notifyDataSetChanged();
        }
      }
      break;
    default:
      break;
    }
  }

  @Override
  public void onClick(View view)
  {
    // Play, copy, delete, upload and download all act on selectedSlot. The delete dialog's
    // listeners decide what happens next.
    switch (view.getId())
    {
    case R.id.btn_state_play:
    {
      SaveSlot entry = ((SlotAdapter)this.stateList.getAdapter()).getSlot(this.selectedSlot);
      if ((entry != null) && (entry.path != null))
        confirmLoad(entry.path);
      break;
    }
    case R.id.btn_state_copy:
      copySlot(this.selectedSlot);
      break;
    case R.id.btn_state_delete:
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getResources().getString(R.string.str_menu_del_confirm)).setCancelable(false).setPositiveButton("Yes", new DeleteConfirmListener(this)).setNegativeButton("No", new DeleteCancelListener(this));
      builder.create().show();
      break;
    }
    case R.id.btn_state_download:
    {
      Intent intent = new Intent(this, DriveActivity.class);
      intent.putExtra("SLOTPATH", slotPath(this.gamePath, this.selectedSlot));
      intent.putExtra("DRIVEACTION", 10);
      startActivityForResult(intent, 10);
      break;
    }
    case R.id.btn_state_upload:
    {
      Intent intent = new Intent(this, DriveActivity.class);
      intent.putExtra("SLOTPATH", slotPath(this.gamePath, this.selectedSlot));
      intent.putExtra("DRIVEACTION", 9);
      startActivityForResult(intent, 9);
      break;
    }
    case R.id.btn_back_statemenu:
      // Back closes the activity from the list page. From the detail page it returns to the list
      // and shows the Drive panel again in manage mode with a network.
      if (this.viewAnimator.getDisplayedChild() == 0)
      {
        finish();
        break;
      }
      if ((this.menuType == 2) && (this.driveAvailable))
        ((LinearLayout)findViewById(R.id.state_drive)).setVisibility(View.VISIBLE);
      this.viewAnimator.setDisplayedChild(0);
      break;
    case R.id.btn_state_driveupdate:
      openDrive();
      break;
    default:
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // setContentView must come before any findViewById. The BIOS cache is filled here so
    // confirmLoad has a value to compare against.
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.state_menu);
    this.selfRef = this;
    this.firstFreeSlot = -1;
    ViewGroup root = (ViewGroup)findViewById(R.id.state_menu_root);
    FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), root);
    if (savestateBiosType < 0)
      savestateBiosType = BiosChecker.getBiosFlags();
    Bundle extras = getIntent().getExtras();
    // The intent must carry extras. menuType is stored before setupView because its switch reads
    // the field.
    this.menuType = extras.getInt("SAVEMENUTYPE");
    this.gamePath = extras.getString("GAMEPATH");
    ((LinearLayout)findViewById(R.id.btn_back_statemenu)).setOnClickListener(this);
    setupView(this.menuType);
    this.controller = Controller.getInstance(getApplicationContext());
    if ((this.controller != null) && (this.controller.init()))
      this.controller.setListener(this, new Handler());
    this.axisHeld = false;
    // -1 means no detail button has focus yet, so the first DOWN focuses the first enabled button.
    this.focusIndex = -1;
    this.keyMapper = KeyMapper.getInstance();
  }

  @Override
  public void onDestroy()
  {
    // The controller connection is released before the activity is torn down. onPause and onResume
    // below forward the same lifecycle to it.
    if (this.controller != null)
      this.controller.exit();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    int key = event.getKeyCode();
    // BACK, ENTER, DPAD_UP and DPAD_DOWN are each paired with a user-bound key from keyMappings.
    if (this.viewAnimator.getDisplayedChild() == 0)
    {
      if (key == KeyEvent.KEYCODE_BACK)
      {
        finish();
        return true;
      }
    }
    else
    {
      // ENTER is always consumed on the detail page, even when no enabled button has focus.
      if ((key == KeyEvent.KEYCODE_ENTER) || (key == Settings2.keyMappings[2]))
      {
        if ((this.focusIndex >= 0) && (this.focusIndex < buttonIds.length))
        {
          View view = findViewById(buttonIds[this.focusIndex]);
          if ((view != null) && (view.isEnabled()))
          {
            view.performClick();
            return true;
          }
        }
        return true;
      }
      if ((key == KeyEvent.KEYCODE_BACK) || (key == Settings2.keyMappings[3]))
      {
        onClick(findViewById(R.id.btn_back_statemenu));
        return true;
      }
      if ((key == KeyEvent.KEYCODE_DPAD_DOWN) || (key == Settings2.keyMappings[14]))
      {
        focusNextSlot();
        return true;
      }
      if ((key == KeyEvent.KEYCODE_DPAD_UP) || (key == Settings2.keyMappings[12]))
      {
        focusPreviousSlot();
        return true;
      }
    }
    return false;
  }

  @Override
  public void onKeyEvent(com.bda.controller.KeyEvent event)
  {
    int i;
    // ACTION_DOWN is 0, so i is 0 for a press and 1 for a release. i is used both as the KeyEvent
    // action and as the press test below.
    if (event.getAction() == KeyEvent.ACTION_DOWN)
      i = 0;
    else
      i = 1;
    // Map controller buttons to navigation key codes
    int j;
    switch (event.getKeyCode())
    {
    case KeyEvent.KEYCODE_DPAD_UP:
      j = KeyEvent.KEYCODE_DPAD_UP;
      break;
    case KeyEvent.KEYCODE_DPAD_DOWN:
      j = KeyEvent.KEYCODE_DPAD_DOWN;
      break;
    case KeyEvent.KEYCODE_DPAD_LEFT:
      j = KeyEvent.KEYCODE_DPAD_LEFT;
      break;
    case KeyEvent.KEYCODE_DPAD_RIGHT:
      j = KeyEvent.KEYCODE_DPAD_RIGHT;
      break;
    // Button A acts as ENTER. Button B is sent at once as BACK, with the same press or
    // release action, and never repeats.
    case KeyEvent.KEYCODE_BUTTON_A:
      j = KeyEvent.KEYCODE_ENTER;
      break;
    case KeyEvent.KEYCODE_BUTTON_B:
      dispatchKeyEvent(new KeyEvent(i, KeyEvent.KEYCODE_BACK));
      return;
    default:
      j = -1;
      break;
    }
    // Only presses start a KeyRepeatThread, for the D-pad and A buttons. Releases and unmapped
    // buttons do nothing here.
    if ((j != -1) && (i == 0))
    {
      try
      {
        new KeyRepeatThread(this, j).start();
      }
      catch (Exception e)
      {
      }
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // Only the BACK release is consumed, matching the BACK handling in onKeyDown.
    return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
  }

  @Override
  public void onMotionEvent(MotionEvent event)
  {
    // The vertical axis is tested first, so a diagonal push such as x 0.8 and y 0.8 produces DOWN.
    // Both axes must be within 0.5 of center to clear axisHeld and allow the next direction.
    float x = event.getAxisValue(android.view.MotionEvent.AXIS_X);
    float y = event.getAxisValue(android.view.MotionEvent.AXIS_Y);
    int i;
    // Convert stick deflection into a single directional key until it returns to center
    if (y > 0.5F)
    {
      if (!this.axisHeld)
      {
        i = KeyEvent.KEYCODE_DPAD_DOWN;
        this.axisHeld = true;
      }
      else
      {
        i = -1;
      }
    }
    else if (y < -0.5F)
    {
      if (!this.axisHeld)
      {
        i = KeyEvent.KEYCODE_DPAD_UP;
        this.axisHeld = true;
      }
      else
      {
        i = -1;
      }
    }
    else if (x > 0.5F)
    {
      if (!this.axisHeld)
      {
        i = KeyEvent.KEYCODE_DPAD_RIGHT;
        this.axisHeld = true;
      }
      else
      {
        i = -1;
      }
    }
    else if (x < -0.5F)
    {
      if (!this.axisHeld)
      {
        i = KeyEvent.KEYCODE_DPAD_LEFT;
        this.axisHeld = true;
      }
      else
      {
        i = -1;
      }
    }
    else
    {
      this.axisHeld = false;
      i = -1;
    }
    if (i != -1)
    {
      try
      {
        new AxisRepeatThread(this, i).start();
      }
      catch (Exception e)
      {
      }
    }
  }

  @Override
  public void onPause()
  {
    if (this.controller != null)
      this.controller.onPause();
    super.onPause();
  }

  @Override
  public void onResume()
  {
    if (this.controller != null)
      this.controller.onResume();
    super.onResume();
  }

  @Override
  public void onStateEvent(StateEvent event)
  {
  }

  @Override
  public boolean onTouch(View view, android.view.MotionEvent event)
  {
    // The view must be a Button, or the cast throws. Returning false lets the normal click
    // handling still run after the color change.
    Button button = (Button)view;
    if (view.isEnabled())
    {
      switch (event.getAction())
      {
      case 0:
        button.setTextColor(-39424);
        break;
      case 1:
        button.setTextColor(-2);
        break;
      default:
        break;
      }
    }
    return false;
  }
}
