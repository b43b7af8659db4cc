package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
  private static final int[] buttonIds = { R.id.btn_state_play, R.id.btn_state_copy, R.id.btn_state_delete, R.id.btn_state_download, R.id.btn_state_upload };
  private static int savestateBiosType = -1;
  private String gamePath;
  private StateMenu selfRef;
  private int focusIndex;
  private int[] slotValues = new int[10];
  private boolean driveAvailable = false;

  private boolean axisHeld;
  private Controller controller;
  ListView stateList;
  private KeyMapper keyMapper;
  boolean[] slotExists = new boolean[10];
  boolean[] slotOnDrive = new boolean[10];

  int firstFreeSlot;
  int menuType;
  int selectedSlot;
  ViewAnimator viewAnimator;

  private SaveSlot readSlotInfo(File paramFile, int paramInt)
  {
    SaveSlot localSaveSlot = null;
    if (paramFile != null)
    {
      localSaveSlot = new SaveSlot(this);
      Date localDate = new Date(paramFile.lastModified());
      localSaveSlot.path = paramFile.getAbsolutePath();
      localSaveSlot.timestamp = paramFile.lastModified();
      localSaveSlot.label = slotLabel(paramInt);
      localSaveSlot.slot = paramInt;
      localSaveSlot.dateText = formatDate(localDate);
      localSaveSlot.fileSize = paramFile.length();
      localSaveSlot.playedSeconds = 0L;
      localSaveSlot.displayMode = 0;
      localSaveSlot.recordedVersion = null;
      localSaveSlot.topImage = null;
      localSaveSlot.bottomImage = null;
      // This is the first check on validity: anything of 68 bytes or less cannot hold more than
      // the header. If the header read below fails, this value stands.
      localSaveSlot.valid = (paramFile.length() > 68L);
      try
      {
        // 49152 is 256 × 192, one full screen of pixels. Each buffer must be at least this size
        // for createBitmap with those dimensions.
        int[] arrayOfInt1 = new int[49152];
        int[] arrayOfInt2 = new int[49152];
        DraSticJNI.getSnapshots16Direct(paramFile.getAbsolutePath(), arrayOfInt1, arrayOfInt2);
        Bitmap localBitmap1 = Bitmap.createBitmap(arrayOfInt1, 256, 192, Bitmap.Config.ARGB_8888);
        Bitmap localBitmap2 = Bitmap.createBitmap(arrayOfInt2, 256, 192, Bitmap.Config.ARGB_8888);
        // Thumbnails are a quarter of the screen size, 64 × 48. The full-size bitmaps are recycled
        // once the scaled copies exist. If thumbnails fail, the fields stay null and the slot is
        // still returned.
        localSaveSlot.topImage = Bitmap.createScaledBitmap(localBitmap1, 64, 48, true);
        localSaveSlot.bottomImage = Bitmap.createScaledBitmap(localBitmap2, 64, 48, true);
        localBitmap1.recycle();
        localBitmap2.recycle();
      }
      catch (Exception localException1)
      {
      }
      // Read the savestate header: flags, play time, display mode, version and payload size
      DataInputStream localDataInputStream = null;
      try
      {
        localDataInputStream = new DataInputStream(new FileInputStream(paramFile));
        // The header is 68 bytes, and these offsets are fixed. The flags word is at 36, played
        // time at 44, display mode at 52, version at 56 and payload size at 64. Every skip must
        // stay in step, or each later field is read from the wrong place.
        localDataInputStream.skipBytes(36);
        int i = FileUtil.fromLittleEndian(localDataInputStream.readInt());
        localDataInputStream.skipBytes(4);
        // Bit 0x20 of the flags says the played-time field is filled in. When it is clear, the
        // four bytes are skipped so the next field stays aligned, and playedSeconds stays 0.
        if ((i & 0x20) != 0)
          localSaveSlot.playedSeconds = FileUtil.fromLittleEndian(localDataInputStream.readInt());
        else
          localDataInputStream.skipBytes(4);
        localDataInputStream.skipBytes(4);
        localSaveSlot.displayMode = FileUtil.fromLittleEndian(localDataInputStream.readInt());
        int j = localDataInputStream.readInt();
        if (j != 0)
          localSaveSlot.recordedVersion = ("r" + (0xFF & j >>> 0) + "." + (0xFF & j >>> 8) + "." + (0xFF & j >>> 16) + "." + (0xFF & j >>> 24) + "a");
        localDataInputStream.skipBytes(4);
        // When flag bit 0 is set, the file must be exactly the header plus the payload size. For
        // example, a payload of 1000 gives valid only for a 1068-byte file. Without the flag,
        // validity stays as "larger than the header".
        if ((i & 0x1) != 0)
        {
          int k = FileUtil.fromLittleEndian(localDataInputStream.readInt());
          localSaveSlot.valid = (68 + k == localSaveSlot.fileSize);
        }
        localDataInputStream.close();
      }
      catch (Exception localException2)
      {
        // A short file ends the read early; its stream is closed all the same.
        try { localDataInputStream.close(); } catch (Exception localException3) { }
      }
    }
    return localSaveSlot;
  }

  private static final String slotPath(String paramString, int paramInt)
  {
    // The substring starts at the last "/", so the name keeps its leading slash. The doubled
    // separator is collapsed by File. For example, ".../roms/game.nds" with slot 3 becomes systemPath
    // + "/savestates//game_3.dss". A name without an extension is taken whole. The path must
    // contain a "/", or substring throws.
    return Settings2.systemPath + "/savestates/" + paramString.replaceFirst("\\.[^./]*$", "").substring(paramString.lastIndexOf("/")) + "_" + paramInt + ".dss";
  }

  private String formatDate(Date paramDate)
  {
    return String.format("%04d-%02d-%02d %02d:%02d:%02d", Integer.valueOf(1900 + paramDate.getYear()), Integer.valueOf(1 + paramDate.getMonth()), Integer.valueOf(paramDate.getDate()), Integer.valueOf(paramDate.getHours()), Integer.valueOf(paramDate.getMinutes()), Integer.valueOf(paramDate.getSeconds()));
  }

  static void access$100(StateMenu paramStateMenu, SlotAdapter paramSlotAdapter, SaveSlot paramSaveSlot)
  {
    paramStateMenu.saveToSlot(paramSlotAdapter, paramSaveSlot);
  }

  static void access$200(StateMenu paramStateMenu, String paramString)
  {
    paramStateMenu.confirmLoad(paramString);
  }

  void saveToSlot(SlotAdapter paramSlotAdapter, SaveSlot paramSaveSlot)
  {
    Date localDate = new Date();
    paramSaveSlot.dateText = formatDate(localDate);
    paramSaveSlot.timestamp = localDate.getTime();
    try
    {
      int[] arrayOfInt1 = new int[49152];
      int[] arrayOfInt2 = new int[49152];
      DraSticJNI.getScreenBuffers(arrayOfInt1, arrayOfInt2);
      Bitmap localBitmap1 = Bitmap.createBitmap(arrayOfInt1, 256, 192, Bitmap.Config.ARGB_8888);
      Bitmap localBitmap2 = Bitmap.createBitmap(arrayOfInt2, 256, 192, Bitmap.Config.ARGB_8888);
      paramSaveSlot.topImage = Bitmap.createScaledBitmap(localBitmap1, 64, 48, true);
      paramSaveSlot.bottomImage = Bitmap.createScaledBitmap(localBitmap2, 64, 48, true);
      localBitmap1.recycle();
      localBitmap2.recycle();
      // The slot is marked valid only when the screen capture succeeds. If it throws, the old
      // thumbnails are kept.
      paramSaveSlot.valid = true;
    }
    catch (Exception localException)
    {
    }
    // The list is scrolled to the top before refreshing, so the updated entry is in view.
    this.stateList.scrollTo(0, 0);
    paramSlotAdapter.refresh();
    paramSlotAdapter.notifyDataSetChanged();
    showToast(getResources().getString(R.string.str_sm_saveok), 0);
  }

  void confirmLoad(String paramString)
  {
    // A state is loaded only when its BIOS type matches the cached type of the current BIOS. When
    // they differ, only the error toast is shown.
    if (readBiosType(new File(paramString)) == savestateBiosType)
    {
      if (Settings2.confirmLoadEnabled)
      {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
        localBuilder.setMessage(getResources().getString(R.string.str_ui_loadconfirm)).setCancelable(false).setPositiveButton("Yes", new LoadConfirmListener(this)).setNegativeButton("No", new LoadCancelListener(this));
        localBuilder.create().show();
        return;
      }
      // Result code 4102 carries the slot number in the LOADSLOT extra. The active slot is stored
      // before the activity finishes.
      Settings2.setActiveSlot(getApplicationContext(), this.selectedSlot);
      getIntent().putExtra("LOADSLOT", this.selectedSlot);
      setResult(4102, getIntent());
      finish();
      return;
    }
    showToast(getResources().getString(R.string.str_sm_bioserror), 1);
  }

  public static boolean slotFileExists(int paramInt)
  {
    if (Settings2.systemPath != null)
    {
      File localFile = new File(Settings2.systemPath + "/savestates");
      if ((localFile != null) && (localFile.exists()))
      {
        String str = Settings2.lastGamePath.replaceFirst("\\.[^./]*$", "").substring(Settings2.lastGamePath.lastIndexOf("/")) + "_" + paramInt + ".dss";
        File localFile2 = new File(localFile.getAbsolutePath() + "/" + str);
        if ((localFile2 != null) && (localFile2.exists()))
          return true;
      }
    }
    return false;
  }

  public static boolean matchesBios(File paramFile)
  {
    // The cached BIOS type is filled in on first use, so this static check also works before
    // onCreate has run.
    if (savestateBiosType < 0)
      savestateBiosType = BiosChecker.getBiosFlags();
    return readBiosType(paramFile) == savestateBiosType;
  }

  // The BIOS type is stored in bits 2-3 of the header byte at offset 36
  private static int readBiosType(File paramFile)
  {
    int i = -1;
    try
    {
      DataInputStream localDataInputStream = new DataInputStream(new FileInputStream(paramFile));
      localDataInputStream.skipBytes(36);
      // The first byte of the little-endian flags word is its low byte. The result is 0 to 3, or
      // -1 when the file cannot be opened or read.
      i = 0x3 & localDataInputStream.read() >>> 2;
      localDataInputStream.close();
    }
    catch (Exception localException)
    {
    }
    return i;
  }

  private List<SaveSlot> buildSlotList(String paramString)
  {
    ArrayList<SaveSlot> localArrayList = new ArrayList<SaveSlot>();
    // slotExists is indexed by slot number 0–9, not by list position. It is reset here so that a
    // rebuild never keeps stale flags.
    this.firstFreeSlot = -1;
    for (int i = 0; i < this.slotExists.length; i++)
      this.slotExists[i] = false;
    if (paramString != null)
    {
      String str = Settings2.systemPath + "/savestates/" + paramString.replaceFirst("\\.[^./]*$", "").substring(paramString.lastIndexOf("/")) + "_";
      File localFile1 = new File(str + "9.dss");
      // Slot 9 is left out of the list while the native side reports it as the saving slot, and
      // slotExists[9] stays false.
      if ((DraSticJNI.getSavingSlot() != 9) && (localFile1.exists()))
      {
        localArrayList.add(readSlotInfo(localFile1, 9));
        this.slotExists[9] = true;
      }
      File localFile2 = new File(str + "8.dss");
      if (localFile2.exists())
      {
        localArrayList.add(readSlotInfo(localFile2, 8));
        this.slotExists[8] = true;
      }
      // Only slots 0–7 can be the first free slot. Slot 8 (Quick-Save) and slot 9 (Autosave) are
      // never offered for new saves or copies. firstFreeSlot stays -1 when all eight exist.
      for (int k = 0; k < 8; k++)
      {
        File localFile3 = new File(str + k + ".dss");
        if (localFile3.exists())
        {
          localArrayList.add(readSlotInfo(localFile3, k));
          this.slotExists[k] = true;
        }
        else if (this.firstFreeSlot < 0)
        {
          this.firstFreeSlot = k;
        }
      }
      // The new entry is added after sorting so that it always stays at index 0.
      if (localArrayList.size() > 0)
        Collections.sort(localArrayList, new SlotDateComparator(this));
      // In save mode, offer the first free slot as a new entry at the top
      if ((this.menuType == 1) && (this.firstFreeSlot >= 0))
      {
        SaveSlot localSaveSlot = new SaveSlot(this);
        Date localDate = new Date();
        localSaveSlot.recordedVersion = DraSticJNI.getVersionString(0);
        localSaveSlot.dateText = formatDate(localDate);
        localSaveSlot.timestamp = localDate.getTime();
        localSaveSlot.slot = this.firstFreeSlot;
        localSaveSlot.label = slotLabel(localSaveSlot.slot);
        localSaveSlot.playedSeconds = 0L;
        localSaveSlot.fileSize = 0L;
        localSaveSlot.path = "";
        localSaveSlot.bottomImage = null;
        localSaveSlot.topImage = null;
        localSaveSlot.valid = true;
        localSaveSlot.displayMode = 0;
        localArrayList.add(0, localSaveSlot);
        getResources().getDrawable(R.drawable.ic_menu_add);
      }
    }
    return localArrayList;
  }

  final void updateButtonStates()
  {
    int i = getResources().getColor(R.color.item_big);
    int j = getResources().getColor(R.color.item_big_disabled);
    if (this.driveAvailable)
    {
      // selectedSlot must be a slot number from 0 to 9, because it indexes the per-slot arrays.
      // Download needs the slot on Drive, and upload needs a local file.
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
        int[] arrayOfInt5 = new int[49152];
        int[] arrayOfInt6 = new int[49152];
        DraSticJNI.getSnapshots16Direct(slotPath(this.gamePath, this.selectedSlot), arrayOfInt5, arrayOfInt6);
        Bitmap localBitmap3 = Bitmap.createBitmap(arrayOfInt5, 256, 192, Bitmap.Config.ARGB_8888);
        Bitmap localBitmap4 = Bitmap.createBitmap(arrayOfInt6, 256, 192, Bitmap.Config.ARGB_8888);
        // The detail previews are half screen size, 128 × 96. The full-size bitmaps are recycled
        // after scaling.
        Bitmap localBitmap5 = Bitmap.createScaledBitmap(localBitmap3, 128, 96, true);
        Bitmap localBitmap6 = Bitmap.createScaledBitmap(localBitmap4, 128, 96, true);
        ((ImageView)findViewById(R.id.save_img_top_detail)).setImageBitmap(localBitmap5);
        ((ImageView)findViewById(R.id.save_img_bottom_detail)).setImageBitmap(localBitmap6);
        localBitmap3.recycle();
        localBitmap4.recycle();
      }
      catch (Exception localException1)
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
      // A 4 × 4 opaque black bitmap is used as the blank preview when the slot has no file.
      Bitmap localBitmap1 = Bitmap.createBitmap(new int[] { -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216 }, 4, 4, Bitmap.Config.ARGB_8888);
      ((ImageView)findViewById(R.id.save_img_top_detail)).setImageBitmap(localBitmap1);
      ((ImageView)findViewById(R.id.save_img_bottom_detail)).setImageBitmap(localBitmap1);
    }
  }

  private void showToast(String paramString, int paramInt)
  {
    // The toast is posted to the UI thread, so it may be called from any thread. The int is passed
    // through as the toast length.
    runOnUiThread(new StateToastRunnable(this, paramString, paramInt));
  }

  public static boolean isValidSlotFile(int paramInt)
  {
    File localFile = new File(Settings2.systemPath + "/savestates");
    if ((localFile != null) && (localFile.exists()))
    {
      String str = Settings2.lastGamePath.replaceFirst("\\.[^./]*$", "").substring(Settings2.lastGamePath.lastIndexOf("/")) + "_" + paramInt + ".dss";
      File localFile2 = new File(localFile.getAbsolutePath() + "/" + str);
      // This uses the same file name as slotPath, built from lastGamePath. The file must also
      // pass the BIOS check.
      if ((localFile2 != null) && (localFile2.exists()) && (matchesBios(localFile2)))
        return true;
    }
    return false;
  }

  private void setupView(int paramInt)
  {
    this.viewAnimator = ((ViewAnimator)findViewById(R.id.state_animator));
    Animation localAnimation1 = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    Animation localAnimation2 = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    this.viewAnimator.setInAnimation(localAnimation1);
    this.viewAnimator.setOutAnimation(localAnimation2);
    this.viewAnimator.setDisplayedChild(0);
    this.stateList = ((ListView)findViewById(R.id.state_list));
    // The slot list is built before the menu type is applied. In save mode, that puts the new-slot
    // entry at the top.
    this.stateList.setAdapter(new SlotAdapter(this, getApplicationContext(), buildSlotList(this.gamePath)));
    // menuType 0 is load, 1 is save and 2 is manage. Only manage mode shows the Drive panel and
    // wires the action buttons. Visibility 4 is INVISIBLE, and 0 is VISIBLE.
    switch (this.menuType)
    {
    case 0:
      ((TextView)findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.str_sm_load));
      ((LinearLayout)findViewById(R.id.state_drive)).setVisibility(4);
      this.stateList.setOnItemClickListener(new StateItemClickListener(this));
      break;
    case 1:
      ((TextView)findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.str_sm_save));
      ((LinearLayout)findViewById(R.id.state_drive)).setVisibility(4);
      this.stateList.setOnItemClickListener(new StateOverwriteListener(this, this));
      break;
    case 2:
      // Network availability is checked only once, when the view is set up. It is not rechecked
      // when focus changes.
      this.driveAvailable = isNetworkConnected();
      ((TextView)findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.str_sm_manage));
      for (int i = 0; i < this.slotOnDrive.length; i++)
        this.slotOnDrive[i] = false;
      if (this.driveAvailable)
      {
        ((LinearLayout)findViewById(R.id.state_drive)).setVisibility(0);
        ((ImageView)findViewById(R.id.btn_state_driveupdate)).setOnClickListener(this);
        if (Settings2.autoOpenDrive)
          openDrive();
      }
      else
      {
        ((LinearLayout)findViewById(R.id.state_drive)).setVisibility(4);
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

  private boolean isNetworkConnected()
  {
    try
    {
      // Any failure while querying connectivity is treated as offline.
      NetworkInfo localNetworkInfo = ((ConnectivityManager)getSystemService("connectivity")).getActiveNetworkInfo();
      if ((localNetworkInfo != null) && (localNetworkInfo.isConnected()))
        return true;
    }
    catch (Exception localException)
    {
    }
    return false;
  }

  private static final String slotLabel(int paramInt)
  {
    if (paramInt == 9)
      return "Autosave";
    if (paramInt == 8)
      return "Quick-Save";
    // Slots 0–7 are shown 1-based, so slot 0 appears as "Slot 1".
    return "Slot " + (paramInt + 1);
  }

  private void openDrive()
  {
    if ((this.gamePath != null) && (this.gamePath.contains("/")))
    {
      // Only the file name after the last "/" is passed. For example, "/sd/roms/game.nds" becomes
      // "game.nds". The result comes back with request code 11.
      String str = this.gamePath.substring(1 + this.gamePath.lastIndexOf("/"));
      Intent localIntent = new Intent(this, DriveActivity.class);
      localIntent.putExtra("GAMENAME", str);
      localIntent.putExtra("DRIVEACTION", 11);
      startActivityForResult(localIntent, 11);
    }
  }

  final void saveSlot()
  {
    Settings2.setActiveSlot(getApplicationContext(), this.selectedSlot);
    DraSticJNI.saveState(this.selectedSlot);
    markSlotExists();
  }

  private void markSlotExists()
  {
    this.slotExists[this.selectedSlot] = true;
    // firstFreeSlot is always the lowest free slot. That means only the slots above it need
    // checking for the next free one. If none of slots up to 7 is free, it becomes -1.
    if (this.selectedSlot == this.firstFreeSlot)
    {
      String str = Settings2.systemPath + "/savestates/" + this.gamePath.replaceFirst("\\.[^./]*$", "").substring(this.gamePath.lastIndexOf("/")) + "_";
      int i = 1 + this.firstFreeSlot;
      this.firstFreeSlot = -1;
      for (; i < 8; i++)
      {
        if (!new File(str + i + ".dss").exists())
        {
          this.firstFreeSlot = i;
          return;
        }
      }
    }
  }

  final void deleteSlot(int paramInt)
  {
    if (this.slotExists[paramInt])
    {
      String str = Settings2.lastGamePath.replaceFirst("\\.[^./]*$", "").substring(Settings2.lastGamePath.lastIndexOf("/")) + "_" + paramInt + ".dss";
      File localFile = new File(Settings2.systemPath + "/savestates/" + str);
      if ((localFile.exists()) && (localFile.delete()))
      {
        this.slotExists[paramInt] = false;
        showToast(getResources().getString(R.string.str_sm_deleteok), 0);
        // A deleted slot from 0–7 becomes the first free slot only if it is lower than the current
        // one. Deleting slot 8 or 9 never changes it.
        if ((paramInt != 9) && (paramInt != 8) && ((this.firstFreeSlot < 0) || (paramInt < this.firstFreeSlot)))
          this.firstFreeSlot = paramInt;
      }
    }
  }

  private void focusNextSlot()
  {
    int i = 1 + this.focusIndex;
    // At most one full cycle is tried, wrapping from the last button to the first. If no button is
    // enabled, focusIndex stays unchanged. Starting from -1, the search begins at button 0.
    for (int j = 0; j < buttonIds.length; j++)
    {
      if (i >= buttonIds.length)
        i = 0;
      View localView2 = findViewById(buttonIds[i]);
      if ((localView2 != null) && (localView2.isEnabled()))
      {
        this.focusIndex = i;
        break;
      }
      i++;
    }
    // Exactly one button, the focused one, is shown pressed. This is the only focus highlight for
    // controller navigation.
    for (int k = 0; k < buttonIds.length; k++)
      findViewById(buttonIds[k]).setPressed(k == this.focusIndex);
  }

  private void copySlot(int paramInt)
  {
    if (this.slotExists[paramInt])
    {
      // A copy always goes to the first free slot. When none is left, only the error toast is
      // shown.
      if (this.firstFreeSlot >= 0)
      {
        SlotAdapter localSlotAdapter = (SlotAdapter)this.stateList.getAdapter();
        SaveSlot localSaveSlot1 = localSlotAdapter.getSlot(this.selectedSlot);
        SaveSlot localSaveSlot2 = new SaveSlot(this);
        localSaveSlot2.slot = this.firstFreeSlot;
        String str = Settings2.systemPath + "/savestates/" + this.gamePath.replaceFirst("\\.[^./]*$", "").substring(this.gamePath.lastIndexOf("/")) + "_";
        localSaveSlot2.path = str + this.firstFreeSlot + ".dss";
        localSaveSlot2.label = slotLabel(this.firstFreeSlot);
        // The metadata of the source entry is reused, so the new entry needs no re-read of the
        // file. Thumbnail bitmaps are shared between the two entries.
        localSaveSlot2.bottomImage = localSaveSlot1.bottomImage;
        localSaveSlot2.topImage = localSaveSlot1.topImage;
        localSaveSlot2.playedSeconds = localSaveSlot1.playedSeconds;
        localSaveSlot2.fileSize = localSaveSlot1.fileSize;
        localSaveSlot2.recordedVersion = localSaveSlot1.recordedVersion;
        localSaveSlot2.valid = localSaveSlot1.valid;
        localSaveSlot2.displayMode = localSaveSlot1.displayMode;
        // If the file copy fails, no state changes and no entry is added.
        if (FileUtil.copyFile(new File(localSaveSlot1.path), new File(localSaveSlot2.path)))
        {
          Date localDate = new Date();
          localSaveSlot2.dateText = formatDate(localDate);
          localSaveSlot2.timestamp = localDate.getTime();
          // After a copy, the new slot becomes the selected and active one, and the next free
          // slot is searched as in saveSlot.
          this.selectedSlot = this.firstFreeSlot;
          Settings2.setActiveSlot(getApplicationContext(), this.selectedSlot);
          markSlotExists();
          this.stateList.scrollTo(0, 0);
          localSlotAdapter.addSlot(localSaveSlot2);
          ((TextView)findViewById(R.id.save_slot_detail)).setText(localSaveSlot2.label);
          ((TextView)findViewById(R.id.save_date_detail)).setText(localSaveSlot2.dateText);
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

  public void focusPreviousSlot()
  {
    int i = -1 + this.focusIndex;
    // The search wraps from the first button to the last. Starting from -1, the first candidate is
    // the last button.
    for (int j = 0; j < buttonIds.length; j++)
    {
      if (i < 0)
        i = -1 + buttonIds.length;
      View localView2 = findViewById(buttonIds[i]);
      if ((localView2 != null) && (localView2.isEnabled()))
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
  public boolean dispatchKeyEvent(KeyEvent paramKeyEvent)
  {
    // Events that the mapper turns into null are consumed and never reach the views.
    KeyEvent localKeyEvent = this.keyMapper.mapKeyEvent(paramKeyEvent);
    if (localKeyEvent != null)
      return super.dispatchKeyEvent(localKeyEvent);
    return true;
  }

  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // Request codes are 9 for upload, 10 for download and 11 for listing Drive slots. Each case
    // acts only on its own success result code.
    switch (paramInt1)
    {
    case 9:
      if (paramInt2 == 4111)
      {
        SlotAdapter localSlotAdapter2 = (SlotAdapter)this.stateList.getAdapter();
        this.slotOnDrive[this.selectedSlot] = true;
        ((ImageView)findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_1);
        localSlotAdapter2.notifyDataSetChanged();
      }
      break;
    case 10:
      if (paramInt2 == 4110)
      {
        File localFile = new File(slotPath(this.gamePath, this.selectedSlot));
        if (localFile.exists())
        {
          SlotAdapter localSlotAdapter1 = (SlotAdapter)this.stateList.getAdapter();
          SaveSlot localSaveSlot = readSlotInfo(localFile, this.selectedSlot);
          markSlotExists();
          updateButtonStates();
          ((TextView)findViewById(R.id.save_date_detail)).setText(localSaveSlot.dateText);
          String str1 = "Played: ";
          String str2;
          // Fields are not zero-padded. For example, 3725 seconds shows as "1:2:5".
          if (localSaveSlot.playedSeconds > 0L)
            str2 = str1 + localSaveSlot.playedSeconds / 3600L + ":" + localSaveSlot.playedSeconds / 60L % 60L + ":" + localSaveSlot.playedSeconds % 60L;
          else
            str2 = str1 + "00:00:00";
          ((TextView)findViewById(R.id.save_info_detail)).setText(str2 + String.format("\nSize: %2.2fMB", new Object[] { Double.valueOf(localSaveSlot.fileSize / 1048576.0D) }) + "\nRecorded on: " + localSaveSlot.recordedVersion);
          // The old entry for this slot is replaced with the freshly read one, so the list shows
          // the downloaded file's data.
          localSlotAdapter1.removeSlot(this.selectedSlot);
          localSlotAdapter1.addSlot(localSaveSlot);
          localSlotAdapter1.notifyDataSetChanged();
        }
      }
      break;
    case 11:
      // All Drive flags are cleared first, so a cancelled or failed listing shows no slots on
      // Drive.
      for (int i = 0; i < this.slotOnDrive.length; i++)
        this.slotOnDrive[i] = false;
      if ((paramIntent != null) && (paramInt2 == 4108))
      {
        boolean[] arrayOfBoolean = paramIntent.getExtras().getBooleanArray("AVAILSLOTS");
        // The reply is used only when it has one flag per slot, which is ten.
        if ((arrayOfBoolean != null) && (arrayOfBoolean.length == this.slotOnDrive.length))
        {
          SlotAdapter localSlotAdapter3 = (SlotAdapter)this.stateList.getAdapter();
          for (int j = 0; j < this.slotOnDrive.length; j++)
          {
            this.slotOnDrive[j] = arrayOfBoolean[j];
            // Add placeholder entries for slots that exist only on Drive
            if ((this.slotOnDrive[j]) && (!this.slotExists[j]))
            {
              SaveSlot localSaveSlot = new SaveSlot(this);
              localSaveSlot.dateText = getResources().getString(R.string.str_sm_empty);
              // A timestamp of 0 marks a Drive-only placeholder that has no local file.
              localSaveSlot.timestamp = 0L;
              localSaveSlot.playedSeconds = 0L;
              localSaveSlot.fileSize = 0L;
              localSaveSlot.slot = j;
              localSaveSlot.label = slotLabel(j);
              localSaveSlot.path = "";
              localSaveSlot.valid = true;
              localSaveSlot.displayMode = 0;
              localSaveSlot.recordedVersion = null;
              Bitmap localBitmap = Bitmap.createBitmap(new int[] { -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216, -16777216 }, 4, 4, Bitmap.Config.ARGB_8888);
              localSaveSlot.bottomImage = localBitmap;
              localSaveSlot.topImage = localBitmap;
              localSlotAdapter3.addSlot(localSaveSlot);
            }
          }
          localSlotAdapter3.notifyDataSetChanged();
        }
      }
      break;
    default:
      break;
    }
  }

  @Override
  public void onClick(View paramView)
  {
    switch (paramView.getId())
    {
    case R.id.btn_state_play:
    {
      SaveSlot localSaveSlot2 = ((SlotAdapter)this.stateList.getAdapter()).getSlot(this.selectedSlot);
      if ((localSaveSlot2 != null) && (localSaveSlot2.path != null))
        confirmLoad(localSaveSlot2.path);
      break;
    }
    case R.id.btn_state_copy:
      copySlot(this.selectedSlot);
      break;
    case R.id.btn_state_delete:
    {
      AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
      localBuilder.setMessage(getResources().getString(R.string.str_menu_del_confirm)).setCancelable(false).setPositiveButton("Yes", new DeleteConfirmListener(this)).setNegativeButton("No", new DeleteCancelListener(this));
      localBuilder.create().show();
      break;
    }
    case R.id.btn_state_download:
    {
      Intent localIntent2 = new Intent(this, DriveActivity.class);
      localIntent2.putExtra("SLOTPATH", slotPath(this.gamePath, this.selectedSlot));
      localIntent2.putExtra("DRIVEACTION", 10);
      startActivityForResult(localIntent2, 10);
      break;
    }
    case R.id.btn_state_upload:
    {
      Intent localIntent1 = new Intent(this, DriveActivity.class);
      localIntent1.putExtra("SLOTPATH", slotPath(this.gamePath, this.selectedSlot));
      localIntent1.putExtra("DRIVEACTION", 9);
      startActivityForResult(localIntent1, 9);
      break;
    }
    case R.id.btn_back_statemenu:
      // Back closes the menu from the list view. From the detail view, it returns to the list and
      // restores the Drive panel if that panel applies.
      if (this.viewAnimator.getDisplayedChild() == 0)
      {
        finish();
        break;
      }
      if ((this.menuType == 2) && (this.driveAvailable))
        ((LinearLayout)findViewById(R.id.state_drive)).setVisibility(0);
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
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // 1024 is the window's full-screen flag.
    getWindow().setFlags(1024, 1024);
    setContentView(R.layout.state_menu);
    this.selfRef = this;
    this.firstFreeSlot = -1;
    ViewGroup localViewGroup = (ViewGroup)findViewById(R.id.state_menu_root);
    FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), localViewGroup);
    // The BIOS type is cached in a static field, so later instances and the static helpers reuse
    // one lookup.
    if (savestateBiosType < 0)
      savestateBiosType = BiosChecker.getBiosFlags();
    Bundle localBundle = getIntent().getExtras();
    // The starting intent must carry extras with SAVEMENUTYPE and GAMEPATH.
    this.menuType = localBundle.getInt("SAVEMENUTYPE");
    this.gamePath = localBundle.getString("GAMEPATH");
    ((LinearLayout)findViewById(R.id.btn_back_statemenu)).setOnClickListener(this);
    setupView(this.menuType);
    this.controller = Controller.getInstance(getApplicationContext());
    if ((this.controller != null) && (this.controller.init()))
      this.controller.setListener(this, new Handler());
    this.axisHeld = false;
    // -1 means no button has focus until the first navigation key.
    this.focusIndex = -1;
    this.keyMapper = KeyMapper.getInstance();
  }

  @Override
  public void onDestroy()
  {
    if (this.controller != null)
      this.controller.exit();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    int i = paramKeyEvent.getKeyCode();
    // Key codes 4, 66, 19 and 20 are BACK, ENTER, DPAD_UP and DPAD_DOWN. Each is paired with a
    // user-bound key from keyBindings.
    if (this.viewAnimator.getDisplayedChild() == 0)
    {
      if (i == 4)
      {
        finish();
        return true;
      }
    }
    else
    {
      if ((i == 66) || (i == Settings2.keyMappings[2]))
      {
        if ((this.focusIndex >= 0) && (this.focusIndex < buttonIds.length))
        {
          View localView = findViewById(buttonIds[this.focusIndex]);
          if ((localView != null) && (localView.isEnabled()))
          {
            localView.performClick();
            return true;
          }
        }
        // On the detail view, the confirm key is always consumed, even when no enabled button has
        // focus.
        return true;
      }
      if ((i == 4) || (i == Settings2.keyMappings[3]))
      {
        onClick(findViewById(R.id.btn_back_statemenu));
        return true;
      }
      if ((i == 20) || (i == Settings2.keyMappings[14]))
      {
        focusNextSlot();
        return true;
      }
      if ((i == 19) || (i == Settings2.keyMappings[12]))
      {
        focusPreviousSlot();
        return true;
      }
    }
    return false;
  }

  @Override
  public void onKeyEvent(com.bda.controller.KeyEvent paramKeyEvent)
  {
    int i;
    // Action 0 is a press, and any other action counts as a release.
    if (paramKeyEvent.getAction() == 0)
      i = 0;
    else
      i = 1;
    // Map controller buttons to navigation key codes
    int j;
    switch (paramKeyEvent.getKeyCode())
    {
    case 19:
      j = 19;
      break;
    case 20:
      j = 20;
      break;
    case 21:
      j = 21;
      break;
    case 22:
      j = 22;
      break;
    // Button A (96) acts as ENTER. Button B (97) is sent at once as BACK, with the same press or
    // release action, and never repeats.
    case 96:
      j = 66;
      break;
    case 97:
      dispatchKeyEvent(new KeyEvent(i, 4));
      return;
    default:
      j = -1;
      break;
    }
    // A repeat thread is started only on a press of a mapped key, never on release.
    if ((j != -1) && (i == 0))
    {
      try
      {
        new KeyRepeatThread(this, j).start();
      }
      catch (Exception localException)
      {
      }
    }
  }

  @Override
  public boolean onKeyUp(int paramInt, KeyEvent paramKeyEvent)
  {
    // Only the BACK release is consumed, so it does not also reach the default handling.
    return paramKeyEvent.getKeyCode() == 4;
  }

  @Override
  public void onMotionEvent(MotionEvent paramMotionEvent)
  {
    float f1 = paramMotionEvent.getAxisValue(0);
    float f2 = paramMotionEvent.getAxisValue(1);
    int i;
    // Convert stick deflection into a single directional key until it returns to center
    if (f2 > 0.5F)
    {
      if (!this.axisHeld)
      {
        i = 20;
        this.axisHeld = true;
      }
      else
      {
        i = -1;
      }
    }
    else if (f2 < -0.5F)
    {
      if (!this.axisHeld)
      {
        i = 19;
        this.axisHeld = true;
      }
      else
      {
        i = -1;
      }
    }
    else if (f1 > 0.5F)
    {
      if (!this.axisHeld)
      {
        i = 22;
        this.axisHeld = true;
      }
      else
      {
        i = -1;
      }
    }
    else if (f1 < -0.5F)
    {
      if (!this.axisHeld)
      {
        i = 21;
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
      catch (Exception localException)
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
  public void onStateEvent(StateEvent paramStateEvent)
  {
  }

  @Override
  public boolean onTouch(View paramView, android.view.MotionEvent paramMotionEvent)
  {
    // This listener may only be attached to Buttons, because of the cast. Returning false lets
    // normal click handling go on after the color change.
    Button localButton = (Button)paramView;
    if (paramView.isEnabled())
    {
      switch (paramMotionEvent.getAction())
      {
      case 0:
        localButton.setTextColor(-39424);
        break;
      case 1:
        localButton.setTextColor(-2);
        break;
      default:
        break;
      }
    }
    return false;
  }
}
