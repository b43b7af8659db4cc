package com.aldetro.drastic.ui;

import android.view.View;

/**
 * Shows recent ROMs; does nothing if the list is already in mode 2.
 */
class RecentRomsClickListener
  implements View.OnClickListener
{
  final GamePickerView picker;
  final RomSelector selector;
  
  RecentRomsClickListener(GamePickerView paramGamePickerView, RomSelector paramRomSelector)
  {
    this.picker = paramGamePickerView;
    this.selector = paramRomSelector;
  }
  
  public void onClick(View paramView)
  {
    this.picker.setMode(2, false);
  }
}
