/*
 * Toggles a cheat when its row in the expandable cheat list is tapped, passes each change to the
 * native layer and marks the cheat set as changed. In an unlocked group, every other enabled entry
 * is first switched off, so after such a tap at most one entry in that group is on.
 */
package com.aldetro.drastic.ui;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.DraSticJNI;

class CheatChildClickListener
  implements ExpandableListView.OnChildClickListener
{
  final Cheats cheats;
  
  CheatChildClickListener(Cheats cheats)
  {
    this.cheats = cheats;
  }
  
  public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
  {
    // The list's adapter must be a CheatListAdapter, and its children and groups must be
    // CheatEntry and CheatGroup; otherwise these casts throw.
    CheatListAdapter adapter = (CheatListAdapter)parent.getExpandableListAdapter();
    CheatEntry entry = (CheatEntry)adapter.getChild(groupPosition, childPosition);
    CheatGroup group = (CheatGroup)adapter.getGroup(groupPosition);
    // In a locked group, several cheats can stay on together, and only the tapped entry flips.
    if (!group.locked)
    {
      // Turn off the group's other enabled cheats
      int disabledCount = 0;
      for (CheatEntry otherEntry : group.entries)
      {
        if ((!otherEntry.equals(entry)) && (otherEntry.enabled))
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
    entry.enabled = !entry.enabled;
    DraSticJNI.setCheatEnabled(entry.code, entry.enabled);
    this.cheats.changed = true;
    ((ImageView)view.findViewById(R.id.iv_cheatenabled)).setBackgroundResource(entry.enabled ? R.drawable.cheat_1 : R.drawable.cheat_0);
    adapter.notifyDataSetChanged();
    return true;
  }
}
