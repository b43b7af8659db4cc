package com.aldetro.drastic.ui;

import java.io.File;
import java.util.Comparator;

// Folders before files, each sorted by name
final class FileOrderComparator
  implements Comparator
{
  final GamePickerView picker;
  
  FileOrderComparator(GamePickerView paramGamePickerView)
  {
    this.picker = paramGamePickerView;
  }
  
  /**
   * Names use String.compareTo, which is case-sensitive, so "Zelda" sorts before "apple".
   */
  public int compareFiles(File paramFile1, File paramFile2)
  {
    if (paramFile1.isDirectory() == paramFile2.isDirectory()) {
      return paramFile1.getName().compareTo(paramFile2.getName());
    }
    if (paramFile1.isDirectory()) {
      return -1;
    }
    return 1;
  }
  
  public int compare(Object paramObject1, Object paramObject2)
  {
    return compareFiles((File)paramObject1, (File)paramObject2);
  }
}
