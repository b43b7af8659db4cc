/*
 * Builds the ROM picker screen: a list that shows either the current folder's sub folders and NDS
 * files or the recent ROMs, plus a detail panel for the chosen game. The listing state lives in
 * static RomSelector fields (currentPath, romEntries, listState), so it outlives a rebuilt view.
 * Tapping a folder rescans it with scanDirectory. Tapping a game fills the detail panel and
 * records selectedPath, which the new game, continue, load state and shortcut actions then use.
 * setMode switches between the two lists.
 */
package com.aldetro.drastic.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.DraSticActivity;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.Settings2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class GamePickerView extends TableLayout
  implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener
{
  private Context context;
  private ListView romList;
  private TextView pathView;
  /**
   * Recent ROM paths from Settings2. buildRecentEntries trims this array to files that still
   * exist, and entryPath indexes it by list position in mode 2.
   */
  private String[] recentPaths;
  /**
   * Owning screen. It holds selectedPath, selectedIndex and detailSwitcher, which this view reads
   * and writes.
   */
  final RomSelector selector;
  // 1: all ROMs of the current folder, 2: recent ROMs
  int mode;
  
  public GamePickerView(RomSelector selector, Context context, String path)
  {
    super(context);
    this.selector = selector;
    this.context = context;
    RomSelector.currentPath = path;
    // A null path or one that is not a folder falls back to the root; for example, a deleted ROM
    // folder opens as "/".
    boolean bool = RomSelector.currentPath == null;
    if ((RomSelector.currentPath != null) && (!new File(RomSelector.currentPath).isDirectory())) {
      bool = true;
    }
    if (bool) {
      RomSelector.currentPath = "/";
    }
    ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.game_picker, this);
    Typeface typeface = FontHelper.getTypeface(context);
    ((TextView)findViewById(R.id.romselect_title_detail)).setTypeface(typeface);
    this.pathView = ((TextView)findViewById(R.id.rompath_view));
    this.pathView.setTypeface(typeface);
    ((LinearLayout)findViewById(R.id.btn_settings_back_rompick)).setOnClickListener(this);
    ((LinearLayout)findViewById(R.id.btn_settings_back_romdetail)).setOnClickListener(this);
    ((Button)findViewById(R.id.btn_rom_all)).setTypeface(typeface);
    ((Button)findViewById(R.id.btn_rom_recent)).setTypeface(typeface);
    ((Button)findViewById(R.id.btn_rom_all)).setOnTouchListener(this);
    ((Button)findViewById(R.id.btn_rom_all)).setOnClickListener(new AllRomsClickListener(this, selector));
    // Starts from the saved list mode, but mode 1 is forced below when there are no recent paths,
    // because the recent button is then disabled.
    this.mode = Settings2.romListMode;
    this.recentPaths = Settings2.getRecentPaths();
    if (this.recentPaths == null)
    {
      ((Button)findViewById(R.id.btn_rom_recent)).setEnabled(false);
      ((Button)findViewById(R.id.btn_rom_recent)).setTextColor(-3355444);
      this.mode = 1;
    }
    else
    {
      ((Button)findViewById(R.id.btn_rom_recent)).setOnClickListener(new RecentRomsClickListener(this, selector));
      ((Button)findViewById(R.id.btn_rom_recent)).setOnTouchListener(this);
      ((Button)findViewById(R.id.btn_rom_recent)).setTextColor(-2);
    }
    // A folder scan runs only when no listing is cached in RomSelector; otherwise the cached
    // entries are reused.
    if (RomSelector.romEntries == null) {
      RomSelector.romEntries = scanDirectory(RomSelector.currentPath);
    }
    this.romList = ((ListView)findViewById(R.id.romlist));
    this.romList.setOnItemClickListener(this);
    // force is true so that the adapter is set even though the mode already equals this.mode.
    setMode(this.mode, true);
    ((TextView)findViewById(R.id.rom_newgame)).setOnClickListener(this);
    ((TextView)findViewById(R.id.rom_continue)).setOnClickListener(this);
    ((TextView)findViewById(R.id.rom_loadstate)).setOnClickListener(this);
    ((TextView)findViewById(R.id.rom_shortcut)).setOnClickListener(this);
  }
  
  /**
   * Rebuilds the list only when the mode changes or force is true, and saves 1 or 2 to
   * Settings2.romListMode; other values change this.mode but leave the view as it was.
   */
  final void setMode(int mode, boolean force)
  {
    if ((this.mode != mode) || (force))
    {
      this.mode = mode;
      if (this.mode == 1)
      {
        findViewById(R.id.romlist_marker_all).setVisibility(View.VISIBLE);
        findViewById(R.id.romlist_marker_recent).setVisibility(View.INVISIBLE);
        this.pathView.setText(RomSelector.currentPath);
        this.romList.setAdapter(new RomListAdapter(this, this.context, RomSelector.romEntries));
        // Restores the scroll position saved when a game was last tapped, so returning to the list
        // lands on the same row.
        if (RomSelector.listState != null) {
          this.romList.onRestoreInstanceState(RomSelector.listState);
        }
        Settings2.romListMode = 1;
      }
      else if (this.mode == 2)
      {
        findViewById(R.id.romlist_marker_all).setVisibility(View.INVISIBLE);
        findViewById(R.id.romlist_marker_recent).setVisibility(View.VISIBLE);
        this.pathView.setText(RomSelector.currentPath);
        // The recent list is rebuilt on every switch, which also drops files deleted since the
        // last build.
        this.romList.setAdapter(new RomListAdapter(this, this.context, buildRecentEntries()));
        Settings2.romListMode = 2;
      }
    }
  }
  
  /**
   * Returns null when there are no recent paths. Paths whose file is gone are first dropped from
   * recentPaths, so no row is null and indexes still match recentPaths.
   */
  private final RomEntry[] buildRecentEntries()
  {
    RomEntry[] entries = null;
    int i = 0;
    if (this.recentPaths != null)
    {
      List<String> kept = new ArrayList<String>();
      // Example: three recent paths with the second one deleted leave two kept paths and a two-row
      // list, so position 1 maps to the third original path.
      for (String recentPath : this.recentPaths)
      {
        if (new File(recentPath).exists()) {
          kept.add(recentPath);
        }
      }
      this.recentPaths = kept.toArray(new String[0]);
      entries = new RomEntry[this.recentPaths.length];
      while (i < this.recentPaths.length)
      {
        File file = new File(this.recentPaths[i]);
        if (file.exists())
        {
          entries[i] = new RomEntry();
          entries[i].fileName = file.getName();
          // Type 1 marks a file, so the adapter tries to load the game icon for the row.
          entries[i].type = 1;
          entries[i].icon = null;
          entries[i].failed = false;
        }
        i += 1;
      }
    }
    return entries;
  }
  
  // Lists the sub folders and NDS files of a folder, with ".." first unless it is the root
  private final RomEntry[] scanDirectory(String path)
  {
    RomEntry[] entries;
    File file = new File(path);
    // listFiles returns null for an unreadable folder; the listing then holds only "..", or
    // nothing at the root.
    File[] files = file.listFiles();
    List shown = new ArrayList();
    if (file.getParent() != null) {
      // ".." is stored as a bare relative name; entryPath later joins it to currentPath, and
      // onItemClick resolves it to the parent folder.
      shown.add(new File(".."));
    }
    if (files != null)
    {
      for (int i = 0; i < files.length; i++)
      {
        // Every sub folder is listed, but a file only when the native check accepts it as an NDS
        // ROM.
        if (files[i].isDirectory()) {
          shown.add(files[i]);
        } else if (DraSticJNI.isNdsFile(files[i].getAbsolutePath())) {
          shown.add(files[i]);
        }
      }
    }
    if (shown.size() > 0)
    {
      Collections.sort(shown, new FileOrderComparator(this));
      entries = new RomEntry[shown.size()];
      for (int i = 0; i < shown.size(); i++)
      {
        entries[i] = new RomEntry();
        file = (File)shown.get(i);
        entries[i].fileName = file.getName();
        // Folders get type 0 and files type 1, which the adapter uses to pick the row icon.
        entries[i].type = file.isFile() ? 1 : 0;
        entries[i].icon = null;
        entries[i].failed = false;
      }
    }
    else
    {
      // With nothing to show, the cached listing is cleared and null is returned. The adapter
      // treats null as zero rows.
      RomSelector.romEntries = null;
      entries = null;
    }
    return entries;
  }
  
  public void onClick(View view)
  {
    // Dispatches the picker and detail-panel buttons. Each game action uses selectedPath from the
    // last game tapped in the list.
    switch (view.getId())
    {
    case R.id.btn_settings_back_romdetail:
      this.selector.detailSwitcher.setDisplayedChild(0);
      break;
    case R.id.rom_newgame:
      // New game passes slot -1, while continue passes the newest slot found for the same path.
      RomSelector.startGame(this.selector, this.selector.selectedPath, -1);
      break;
    case R.id.rom_continue:
      RomSelector.startGame(this.selector, this.selector.selectedPath, DraSticActivity.findLatestSaveSlot(this.selector.selectedPath));
      break;
    case R.id.rom_loadstate:
      // Opens the state menu for this game with menu type 0, and its result returns to the
      // selector under request code 3.
      Intent intent = new Intent(RomSelector.context, StateMenu.class);
      intent.putExtra("GAMEPATH", this.selector.selectedPath);
      intent.putExtra("SAVEMENUTYPE", 0);
      this.selector.startActivityForResult(intent, 3);
      break;
    case R.id.rom_shortcut:
      createShortcut(this.selector.selectedPath);
      break;
    case R.id.btn_settings_back_rompick:
      this.selector.finish();
      break;
    default:
      break;
    }
  }
  
  private void createShortcut(String path)
  {
    if (path == null) {
      return;
    }
    // Name is the text after the last "/" without its extension; "/sdcard/roms/Game.nds" gives
    // "Game".
    String name = path.replaceFirst("\\.[^./]*$", "").substring(path.lastIndexOf("/") + 1);
    File file = new File(path);
    // Only an existing regular file gets a shortcut; folders and missing paths return with nothing
    // sent.
    if ((!file.exists()) || (file.isDirectory())) {
      return;
    }
    Intent gameIntent = new Intent(this.context, DraSticActivity.class);
    // These flags start the game in a new task and clear any activities above an existing game
    // screen.
    gameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    gameIntent.putExtra("GAMEPATH", path);
    Intent shortcut = new Intent();
    shortcut.putExtra("android.intent.extra.shortcut.INTENT", gameIntent);
    shortcut.putExtra("android.intent.extra.shortcut.NAME", name);
    // The icon is scaled to a square of the platform's launcher icon size, read from resources in
    // pixels.
    int size = (int)getResources().getDimension(android.R.dimen.app_icon_size);
    RomEntry entry = new RomEntry();
    // Use the game's own icon, or the app icon if it can't be read
    Bitmap icon = RomSelector.loadRomInfo(path, entry) ? entry.icon
      : ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
    shortcut.putExtra("android.intent.extra.shortcut.ICON", Bitmap.createScaledBitmap(icon, size, size, false));
    shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
    // The shortcut request goes out as a broadcast to the launcher's install-shortcut action, so
    // this method gets no result back.
    this.selector.sendBroadcast(shortcut);
  }
  
  // Recent ROMs may lie in other folders than currentPath
  final String entryPath(int position, String fileName)
  {
    // Example: in mode 1, with currentPath "/sdcard/roms" and name "Game.nds", this gives
    // "/sdcard/roms/Game.nds". In mode 2 the name is ignored and the stored full path is used.
    return this.mode == 2 ? this.recentPaths[position] : RomSelector.currentPath + "/" + fileName;
  }
  
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    RomListAdapter adapter = (RomListAdapter)((ListView)parent).getAdapter();
    // Entries hold only names, so the full path is rebuilt (see entryPath).
    String path = entryPath(position, adapter.getFileName(position));
    File file = new File(path);
    if (file == null) {
      return;
    }
    if (file.isDirectory())
    {
      try
      {
        // The canonical path resolves "..", so "/sdcard/roms/.." becomes "/sdcard".
        RomSelector.currentPath = file.getCanonicalPath();
      }
      catch (Exception e)
      {
        // If the canonical lookup throws, the "/.." is instead removed as plain text.
        RomSelector.currentPath = file.getAbsolutePath().replace("/..", "");
      }
      // An empty result is mapped back to the root folder.
      if (RomSelector.currentPath.equals("")) {
        RomSelector.currentPath = "/";
      }
      this.pathView.setText(RomSelector.currentPath);
      // The new listing also replaces the cached romEntries, so a rebuilt picker opens in this
      // folder.
      this.romList.setAdapter(new RomListAdapter(this, this.context, RomSelector.romEntries = scanDirectory(RomSelector.currentPath)));
    }
    else if (file.exists())
    {
      this.selector.selectedIndex = position;
      // The saved scroll state lets setMode restore this position when the folder list is shown
      // again.
      RomSelector.listState = this.romList.onSaveInstanceState();
      RomEntry entry = adapter.getEntry(position);
      ((ImageView)findViewById(R.id.game_detail_img)).setImageBitmap(entry.icon);
      ((TextView)findViewById(R.id.game_detail_title)).setText(entry.title);
      this.selector.selectedPath = file.getAbsolutePath();
      // A slot of 0 or more enables continue and load state; a negative result disables both and
      // shows them in the disabled color.
      int slot = DraSticActivity.findLatestSaveSlot(this.selector.selectedPath);
      int i = getResources().getColor(R.color.item_big);
      int j = getResources().getColor(R.color.item_big_disabled);
      ((TextView)findViewById(R.id.rom_shortcut)).setEnabled(true);
      ((TextView)findViewById(R.id.rom_shortcut)).setTextColor(i);
      if (slot >= 0)
      {
        ((TextView)findViewById(R.id.rom_continue)).setEnabled(true);
        ((TextView)findViewById(R.id.rom_continue)).setTextColor(i);
        ((TextView)findViewById(R.id.rom_loadstate)).setEnabled(true);
        ((TextView)findViewById(R.id.rom_loadstate)).setTextColor(i);
      }
      else
      {
        ((TextView)findViewById(R.id.rom_continue)).setEnabled(false);
        ((TextView)findViewById(R.id.rom_continue)).setTextColor(j);
        ((TextView)findViewById(R.id.rom_loadstate)).setEnabled(false);
        ((TextView)findViewById(R.id.rom_loadstate)).setTextColor(j);
      }
      // Child 1 of the switcher is the detail panel; the detail back button returns to child 0.
      this.selector.detailSwitcher.setDisplayedChild(1);
    }
  }
  
  public boolean onTouch(View view, MotionEvent event)
  {
    Button button = (Button)view;
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      button.setTextColor(-39424);
      break;
    case MotionEvent.ACTION_UP:
      button.setTextColor(-2);
      break;
    default:
      break;
    }
    // Returning false lets the click listeners still receive the tap after the color change.
    return false;
  }
}
