package com.aldetro.drastic.ui;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.DraSticJNI;

/**
 * Toggles a cheat. In an unlocked group, all other enabled cheats are switched off first, so at
 * most one stays on.
 */
class CheatChildClickListener
  implements ExpandableListView.OnChildClickListener
{
  final Cheats cheats;
  
  CheatChildClickListener(Cheats paramCheats)
  {
    this.cheats = paramCheats;
  }
  
  public boolean onChildClick(ExpandableListView paramExpandableListView, View paramView, int paramInt1, int paramInt2, long paramLong)
  {
    CheatListAdapter adapter = (CheatListAdapter)paramExpandableListView.getExpandableListAdapter();
    CheatEntry localCheatEntry = (CheatEntry)adapter.getChild(paramInt1, paramInt2);
    CheatGroup localCheatGroup = (CheatGroup)adapter.getGroup(paramInt1);
    if (!localCheatGroup.locked)
    {
      // Turn off the group's other enabled cheats
      int disabledCount = 0;
      for (CheatEntry otherEntry : localCheatGroup.entries)
      {
        if ((!otherEntry.equals(localCheatEntry)) && (otherEntry.enabled))
        {
          otherEntry.enabled = false;
          DraSticJNI.setCheatEnabled(otherEntry.code, false);
          disabledCount += 1;
        }
      }
      // The notice appears when another cheat was switched off.
      if (disabledCount > 0) {
        this.cheats.showMessage(this.cheats.getResources().getString(R.string.str_gm_cheats_ondisabled), 1);
      }
    }
    localCheatEntry.enabled = !localCheatEntry.enabled;
    DraSticJNI.setCheatEnabled(localCheatEntry.code, localCheatEntry.enabled);
    // Marks the cheat list as changed.
    this.cheats.changed = true;
    ((ImageView)paramView.findViewById(R.id.iv_cheatenabled)).setBackgroundResource(localCheatEntry.enabled ? R.drawable.cheat_1 : R.drawable.cheat_0);
    adapter.notifyDataSetChanged();
    // Returning true consumes the click.
    return true;
  }
}
