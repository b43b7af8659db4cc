package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;

/**
 * Shows the help text whose string id is the int extra CONTEXTHELPID. OK or Back closes it.
 */
public class ContextHelp extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.context_help);
		((TextView)findViewById(R.id.contexthelp_text)).setText(getIntent().getIntExtra("CONTEXTHELPID", R.string.empty));
		findViewById(R.id.contexthelp_ok).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		finish();
	}
}
