package com.elvotec.assettocorsa;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that MainActivity.openSettings starts. Every value is stored in the default
 * SharedPreferences under the key that AppSettings.loadSettings reads.
 */
public class PrefsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Which settings appear, and under which keys, comes from R.xml.preferences alone.
		addPreferencesFromResource(R.xml.preferences);
	}

}
