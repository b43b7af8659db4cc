/*
 * Caches a list row's name and icon views in the row's tag, so RomListAdapter can fill recycled
 * rows without looking the views up again.
 */
package com.aldetro.drastic.ui;

import android.widget.ImageView;
import android.widget.TextView;

final class RomListViewHolder
{
  TextView name;
  ImageView icon;
  final RomListAdapter adapter;
  
  RomListViewHolder(RomListAdapter adapter)
  {
    this.adapter = adapter;
  }
}
