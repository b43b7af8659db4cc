package com.aldetro.drastic;

/**
 * OK on the missing-core error: without the core nothing can run, so the dialog and the app
 * close, as DismissAndFinishDialogListener does.
 */
class JniErrorOkListener extends DismissAndFinishDialogListener
{
	JniErrorOkListener(DraSticActivity owner2)
	{
		super(owner2);
	}
}
