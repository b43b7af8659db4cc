/*
 * Four status values for a ROM, with ordinals 0 to 3 running from RomEncryptedNoBios to RomOK.
 */
package com.aldetro.drastic.ui;

enum RomStatus
{
  RomEncryptedNoBios,  RomUnsupportedArchive,  RomInvalid,  RomOK;
}
