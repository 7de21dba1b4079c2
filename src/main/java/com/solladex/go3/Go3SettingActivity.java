/*
 * Edits the unit's settings in the "go3uisetting" preference file and always reports
 * RESULT_FIRST_USER back to the caller.
 */
package com.solladex.go3;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the "go3uisetting" preferences that Go3MainActivity filled from the unit before starting
 * it. It always returns RESULT_FIRST_USER, on which Go3MainActivity sends what changed to the unit.
 */
public class Go3SettingActivity extends PreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The file name has to be set before the preferences are inflated, so that they read and
		// write "go3uisetting" rather than the default preference file.
		getPreferenceManager().setSharedPreferencesName("go3uisetting");
		addPreferencesFromResource(R.xml.go3_setting);
		setResult(RESULT_FIRST_USER);
	}
}
