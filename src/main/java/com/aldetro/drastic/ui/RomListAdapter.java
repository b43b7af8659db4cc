/*
 * Feeds RomEntry rows to the picker's ListView, showing each row as a name plus an icon. Game
 * icons and titles are loaded lazily in getView through RomSelector.loadRomInfo, which fills the
 * entry in place, so each entry is tried once and then either keeps its icon or is marked failed.
 * Folders, and games without an icon, use one of three bitmaps decoded from resources when the
 * adapter is built.
 */
package com.aldetro.drastic.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

final class RomListAdapter
  extends BaseAdapter
{
  private LayoutInflater inflater;
  private int count;
  private RomEntry[] entries;
  /**
   * Fallback icons indexed by type: 0 for a folder, 1 for a game, and 2 for any other type.
   */
  private Bitmap[] icons;
  private Context context;
  final GamePickerView picker;
  
  public RomListAdapter(GamePickerView picker, Context context, RomEntry[] entries)
  {
    super();
    this.icons = new Bitmap[3];
    this.picker = picker;
    this.context = context;
    this.count = 0;
    // A null entry array gives a count of 0, so the list asks for no rows and entries is never
    // read.
    if (entries != null)
    {
      this.count = entries.length;
      this.entries = entries;
    }
    this.inflater = LayoutInflater.from(context);
    this.icons[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_folder);
    this.icons[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.con_ds);
    this.icons[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_mark);
  }
  
  public RomEntry getEntry(int position)
  {
    return this.entries[position];
  }
  
  public String getDisplayName(int position)
  {
    // Folders and names without a dot are shown whole. Files lose their last extension, so
    // "My.Game.nds" shows as "My.Game".
    if ((this.entries[position].type == 0) || (!this.entries[position].fileName.contains("."))) {
      return this.entries[position].fileName;
    }
    return this.entries[position].fileName.substring(0, this.entries[position].fileName.lastIndexOf("."));
  }
  
  public String getFileName(int position)
  {
    return this.entries[position].fileName;
  }
  
  public int getCount()
  {
    return this.count;
  }
  
  public Object getItem(int position)
  {
    // Items are just their positions; callers read row data through getEntry or getFileName.
    return Integer.valueOf(position);
  }
  
  public long getItemId(int position)
  {
    return position;
  }
  
  public View getView(int position, View view, ViewGroup parent)
  {
    RomListViewHolder holder;
    if (view == null)
    {
      // A row is inflated only when no recycled view is passed in. The holder stored in the view's
      // tag saves repeated findViewById calls.
      view = this.inflater.inflate(R.layout.list_view, null);
      holder = new RomListViewHolder(this);
      holder.name = ((TextView)view.findViewById(R.id.text));
      holder.icon = ((ImageView)view.findViewById(R.id.icon));
      view.setTag(holder);
    }
    else
    {
      holder = (RomListViewHolder)view.getTag();
    }
    holder.name.setText(getDisplayName(position));
    holder.name.setTextColor(-15658735);
    // In folder mode, a row gets the highlight color when recentRomPaths contains "/" followed by
    // its file name.
    if ((this.picker.mode == 1) && (Settings2.recentRomPaths != null) && (Settings2.recentRomPaths.contains("/" + this.entries[position].fileName))) {
      holder.name.setTextColor(-3407872);
    }
    holder.name.setTypeface(FontHelper.getTypeface(this.context));
    int i = this.entries[position].type;
    // Unknown types fall back to index 2, so the fallback icon array is never overrun.
    if ((i < 0) || (i >= this.icons.length)) {
      i = 2;
    }
    // Load the game's icon once; remember a failure so it isn't tried again
    if ((i == 1) && (this.entries[position].icon == null) && (!this.entries[position].failed) && (!RomSelector.loadRomInfo(this.picker.entryPath(position, this.entries[position].fileName), this.entries[position]))) {
      this.entries[position].failed = true;
    }
    // A game whose icon loaded shows that icon; every other row shows the fallback bitmap for its
    // type.
    if ((i == 1) && (this.entries[position].icon != null) && (!this.entries[position].failed)) {
      holder.icon.setImageBitmap(this.entries[position].icon);
    } else {
      holder.icon.setImageBitmap(this.icons[i]);
    }
    return view;
  }
}
