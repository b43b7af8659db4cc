/*
 * Click handler for the all-ROMs button; it switches the picker to mode 1, the current folder's
 * listing, and rebuilds the list only if that mode is not already shown.
 */
package com.aldetro.drastic.ui;

import android.view.View;

class AllRomsClickListener
  implements View.OnClickListener
{
  final GamePickerView picker;
  final RomSelector selector;
  
  AllRomsClickListener(GamePickerView picker, RomSelector selector)
  {
    this.picker = picker;
    this.selector = selector;
  }
  
  public void onClick(View view)
  {
    this.picker.setMode(1, false);
  }
}
