/*
 * Cancel callback that sends the settings screen back a step through goBack.
 */
package com.aldetro.drastic.ui;

class SettingsReloadCallback
  implements NavCancelListener
{
  final Settings settings;
  
  SettingsReloadCallback(Settings settings)
  {
    this.settings = settings;
  }
  
  public void onCancel()
  {
    this.settings.goBack();
  }
}
