/*
 * Raw Comparator that sorts the picker's folder listing. compare casts both arguments to File and
 * passes them to compareFiles.
 */
package com.aldetro.drastic.ui;

import java.io.File;
import java.util.Comparator;

// Folders before files, each sorted by name
final class FileOrderComparator
  implements Comparator
{
  final GamePickerView picker;
  
  FileOrderComparator(GamePickerView picker)
  {
    this.picker = picker;
  }
  
  public int compareFiles(File first, File second)
  {
    if (first.isDirectory() == second.isDirectory()) {
      // For items of the same kind, String.compareTo is case-sensitive, so "Zelda" sorts before
      // "apple".
      return first.getName().compareTo(second.getName());
    }
    if (first.isDirectory()) {
      return -1;
    }
    return 1;
  }
  
  public int compare(Object first, Object second)
  {
    return compareFiles((File)first, (File)second);
  }
}
