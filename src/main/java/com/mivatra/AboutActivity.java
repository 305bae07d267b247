package com.mivatra;

import android.os.Bundle;

/**
 * A short text about the app, under the shared header.
 */
public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// The header text is set only after settingCommon, the same order the store screen uses.
		settingCommon();
		txtHeaderText.setText(getString(R.string.about));
		setAdd();
	}
}
