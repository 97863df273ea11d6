// The launcher saves what Alarm reads and starts MyService, which sets and cancels the 3:30 alarm.
package com.alvanor.lsplayerlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	// a tap on the row of the preference with this key
	static void tap(Settings settings, String key) {
		// Finds the row whose preference has this key and clicks it; idling the looper afterwards
		// runs whatever the click posted, such as showing a dialog.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savesWhatAlarmReadsAndStartsTheService() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		tap(settings, "txtHostname");
		EditTextPreference host = (EditTextPreference) settings.findPreference("txtHostname");
		// Typing into the dialog's field and pressing OK is what stores the new host name.
		host.getEditText().setText("nas.local");
		((AlertDialog) host.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Tapping the checkbox row switches it from unchecked to checked.
		tap(settings, "rblFirmwareNew");

		SharedPreferences prefs = settings.getSharedPreferences(Alarm.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals("nas.local", prefs.getString("txtHostname", ""));
		assertTrue(prefs.getBoolean("rblFirmwareNew", false));
		// useSSL was never touched, so no value is written for it and Alarm falls back to its
		// default.
		assertFalse(prefs.contains("useSSL"));
		assertEquals(MyService.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void serviceSetsTheDailyAlarmAndCancelsIt() {
		// create() and then one start command, as Android runs them when Settings starts the
		// service.
		ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) service.get().getSystemService(Context.ALARM_SERVICE));
		// Exactly one alarm is set, so starting the service does not stack up duplicates.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// The trigger time is read in the default zone and must be 3:30 local time, repeating
		// every day.
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		// The alarm fires a broadcast to Alarm, the receiver that AlarmTest drives by hand.
		ShadowPendingIntent pi = shadowOf(alarm.operation);
		assertTrue(pi.isBroadcastIntent());
		assertEquals(Alarm.class.getName(), pi.getSavedIntent().getComponent().getClassName());

		// Destroying the service must remove the alarm it set.
		service.destroy();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
