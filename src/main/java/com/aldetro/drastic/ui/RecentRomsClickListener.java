/*
 * Click handler for the recent ROMs button; it switches the picker to mode 2 and rebuilds the
 * recent list unless that mode is already shown.
 */
package com.aldetro.drastic.ui;

import android.view.View;

class RecentRomsClickListener
  implements View.OnClickListener
{
  final GamePickerView picker;
  final RomSelector selector;
  
  RecentRomsClickListener(GamePickerView picker, RomSelector selector)
  {
    this.picker = picker;
    this.selector = selector;
  }
  
  public void onClick(View view)
  {
    this.picker.setMode(2, false);
  }
}
