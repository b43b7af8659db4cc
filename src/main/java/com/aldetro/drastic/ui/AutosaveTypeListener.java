/*
 * Dialog choice handler that stores the picked index as the autosave type and shows its label from
 * the set_autosave_type string array.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class AutosaveTypeListener
  implements DialogInterface.OnClickListener
{
  final Settings settings;
  
  AutosaveTypeListener(Settings settings)
  {
    this.settings = settings;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    // The labels are read from resources on each click, and the index is checked against them
    // before it is saved.
    String[] types = this.settings.getResources().getStringArray(R.array.set_autosave_type);
    if ((types == null) || (which < 0) || (which >= types.length)) {
      return;
    }
    Settings2.autosaveType = which;
    ((TextView)this.settings.findViewById(R.id.set_selection_autosave)).setText(types[which]);
  }
}
