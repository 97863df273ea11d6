// The launcher: the NAS and HopTime settings, saved where Alarm reads them; opening it starts MyService.
package com.alvanor.lsplayerlite;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to come before addPreferencesFromResource, so that the screen reads and writes
		// the file named Alarm.PREFS_NAME and not the default one.
		getPreferenceManager().setSharedPreferencesName(Alarm.PREFS_NAME);
		addPreferencesFromResource(R.xml.preferences);
		// Runs on every create, not only the first time the launcher opens.
		startService(new Intent(this, MyService.class));
	}
}
