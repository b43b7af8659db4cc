package com.aldetro.drastic.ui;

import android.view.View;

/**
 * Shows all ROMs of the current folder; does nothing if already in mode 1.
 */
class AllRomsClickListener
  implements View.OnClickListener
{
  final GamePickerView picker;
  final RomSelector selector;
  
  AllRomsClickListener(GamePickerView paramGamePickerView, RomSelector paramRomSelector)
  {
    this.picker = paramGamePickerView;
    this.selector = paramRomSelector;
  }
  
  public void onClick(View paramView)
  {
    this.picker.setMode(1, false);
  }
}
