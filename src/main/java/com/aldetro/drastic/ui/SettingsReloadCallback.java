package com.aldetro.drastic.ui;

class SettingsReloadCallback
  implements NavCancelListener
{
  final Settings settings;
  
  SettingsReloadCallback(Settings paramSettings)
  {
    this.settings = paramSettings;
  }
  
  /**
   * Cancelling navigation returns to the previous settings screen.
   */
  public void onCancel()
  {
    this.settings.goBack();
  }
}
