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

/**
 * Adapter over a RomEntry array; a null array gives zero rows and no entries.
 */
final class RomListAdapter
  extends BaseAdapter
{
  private LayoutInflater inflater;
  private int count;
  private RomEntry[] entries;
  private Bitmap[] icons;
  private Context context;
  final GamePickerView picker;
  
  public RomListAdapter(GamePickerView paramGamePickerView, Context paramContext, RomEntry[] paramArrayOfRomEntry)
  {
    super();
    // Indexed by entry type: 0 folder, 1 ROM, 2 fallback for any other type.
    this.icons = new Bitmap[3];
    this.picker = paramGamePickerView;
    this.context = paramContext;
    this.count = 0;
    if (paramArrayOfRomEntry != null)
    {
      this.count = paramArrayOfRomEntry.length;
      this.entries = paramArrayOfRomEntry;
    }
    this.inflater = LayoutInflater.from(paramContext);
    this.icons[0] = BitmapFactory.decodeResource(paramContext.getResources(), R.drawable.ico_folder);
    this.icons[1] = BitmapFactory.decodeResource(paramContext.getResources(), R.drawable.con_ds);
    this.icons[2] = BitmapFactory.decodeResource(paramContext.getResources(), R.drawable.ico_mark);
  }
  
  public RomEntry getEntry(int paramInt)
  {
    return this.entries[paramInt];
  }
  
  public String getDisplayName(int paramInt)
  {
    // Folders and names without a dot are shown whole; others lose only the last extension, so
    // "a.b.nds" becomes "a.b".
    if ((this.entries[paramInt].type == 0) || (!this.entries[paramInt].fileName.contains("."))) {
      return this.entries[paramInt].fileName;
    }
    return this.entries[paramInt].fileName.substring(0, this.entries[paramInt].fileName.lastIndexOf("."));
  }
  
  public String getFileName(int paramInt)
  {
    return this.entries[paramInt].fileName;
  }
  
  public int getCount()
  {
    return this.count;
  }
  
  /**
   * Items are plain positions; callers use getEntry or getFileName for data.
   */
  public Object getItem(int paramInt)
  {
    return Integer.valueOf(paramInt);
  }
  
  public long getItemId(int paramInt)
  {
    return paramInt;
  }
  
  public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    RomListViewHolder holder;
    if (paramView == null)
    {
      paramView = this.inflater.inflate(R.layout.list_view, null);
      holder = new RomListViewHolder(this);
      holder.name = ((TextView)paramView.findViewById(R.id.text));
      holder.icon = ((ImageView)paramView.findViewById(R.id.icon));
      paramView.setTag(holder);
    }
    else
    {
      holder = (RomListViewHolder)paramView.getTag();
    }
    holder.name.setText(getDisplayName(paramInt));
    holder.name.setTextColor(-15658735);
    // In mode 1, entries whose name preceded by "/" occurs in Settings2.recentRomPaths are drawn
    // in a second color.
    if ((this.picker.mode == 1) && (Settings2.recentRomPaths != null) && (Settings2.recentRomPaths.contains("/" + this.entries[paramInt].fileName))) {
      holder.name.setTextColor(-3407872);
    }
    holder.name.setTypeface(FontHelper.getTypeface(this.context));
    int i = this.entries[paramInt].type;
    // An out-of-range type falls back to the marker icon.
    if ((i < 0) || (i >= this.icons.length)) {
      i = 2;
    }
    // Load the game's icon once; remember a failure so it isn't tried again
    if ((i == 1) && (this.entries[paramInt].icon == null) && (!this.entries[paramInt].failed) && (!RomSelector.loadRomInfo(this.picker.entryPath(paramInt, this.entries[paramInt].fileName), this.entries[paramInt]))) {
      this.entries[paramInt].failed = true;
    }
    // The game's own icon is used only when it loaded; otherwise the type icon is shown.
    if ((i == 1) && (this.entries[paramInt].icon != null) && (!this.entries[paramInt].failed)) {
      holder.icon.setImageBitmap(this.entries[paramInt].icon);
    } else {
      holder.icon.setImageBitmap(this.icons[i]);
    }
    return paramView;
  }
}
