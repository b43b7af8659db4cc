/*
 * One row of the ROM list; type is 0 for a folder and 1 for a file.
 */
package com.aldetro.drastic.ui;

import android.graphics.Bitmap;

class RomEntry
{
  String fileName;
  String title;
  int type;
  Bitmap icon;
  boolean failed;
}
