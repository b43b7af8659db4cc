/*
 * Polls the native layer every 50 ms until saving ends, then finishes the activity. It blocks its
 * thread while waiting.
 */
package com.aldetro.drastic.ui;

import com.aldetro.drastic.DraSticJNI;

class SaveFinishRunnable
  implements Runnable
{
  final SaveActivity activity;
  
  SaveFinishRunnable(SaveActivity activity)
  {
    this.activity = activity;
  }
  
  public void run()
  {
    while (DraSticJNI.isSaving()) {
      try
      {
        // An interrupt only cuts the current sleep short, and polling continues.
        Thread.sleep(50L);
      }
      catch (InterruptedException e) {}
    }
    this.activity.finish();
  }
}
