// The README's start (not in the plain test run): the app in its host against a NAS, the stand-in on -Dnas.folder or
// one at -Dnas.host and -Dnas.port. It opens Settings and saves the given settings, runs the MyService that Settings
// started, fires its alarm as AlarmManager would at 3:30, and opens the Hoptime that the notification points to.
package com.alvanor.lsplayerlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import nas.NasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class HopTimeExample {
	@Test
	public void run() throws Exception {
		// Each property falls back to a default when it is not given; an empty nas.user means no
		// login.
		String user = System.getProperty("nas.user", ""), password = System.getProperty("nas.password", "");
		String port = System.getProperty("nas.port", "");
		boolean ssl = Boolean.getBoolean("nas.ssl");
		NasServer nas = null;
		// When nas.folder is given, a local server starts on a free port (0) and its port replaces
		// nas.port; without it, nas.host and nas.port are used as given.
		if (System.getProperty("nas.folder") != null) {
			nas = new NasServer(new File(System.getProperty("nas.folder")), 0, user.isEmpty() ? null : user, password, ssl);
			port = "" + nas.port();
		}
		// Sets local time to 3:30 so that the alarm's run falls in the night hours.
		AlarmTest.localTime(3);

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		String[][] texts = { { "txtHostname", System.getProperty("nas.host", "127.0.0.1") }, { "txtPort", port },
				{ "txtShare", System.getProperty("nas.share", "share") }, { "txtUsername", user },
				{ "txtPassword", password }, { "hoptimedir2", System.getProperty("nas.dirs", "/photos/") } };
		// setText and setChecked persist their values to the preferences file that Settings named,
		// which is the one Alarm reads.
		for (String[] text : texts)
			((EditTextPreference) settings.findPreference(text[0])).setText(text[1]);
		((CheckBoxPreference) settings.findPreference("useSSL")).setChecked(ssl);
		((CheckBoxPreference) settings.findPreference("rblFirmwareNew")).setChecked(System.getProperty("nas.firmware", "old").equals("new"));
		((CheckBoxPreference) settings.findPreference("useUsernamePass")).setChecked(!user.isEmpty());
		// The TreeMap sorts the keys so the printout keeps the same order, and the password is
		// removed before it is printed.
		Map<String, ?> saved = new TreeMap<>(settings.getSharedPreferences(Alarm.PREFS_NAME, Context.MODE_PRIVATE).getAll());
		saved.remove("txtPassword");
		System.out.println("Settings saved in " + Alarm.PREFS_NAME + ": " + saved);

		// The service is built from the exact intent that Settings started, and its start command
		// is what sets the alarm.
		MyService service = Robolectric.buildService(MyService.class, shadowOf(settings).getNextStartedService())
				.create().startCommand(0, 1).get();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		// The interval is in milliseconds, so it is divided by 3600000 to print hours.
		System.out.println("Alarm set for " + new Date(alarm.getTriggerAtMs()) + ", every " + alarm.getIntervalMs() / 3600000 + " h");
		// Sends the alarm's PendingIntent, which delivers the broadcast to Alarm as AlarmManager
		// would.
		alarm.operation.send();
		AlarmTest.awaitDownload();
		System.out.println("Files downloaded: " + Arrays.toString(new File(Environment.getExternalStorageDirectory(), "lsplayer").list()));

		List<Notification> posted = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		System.out.println("Notification: " + (posted.isEmpty() ? "none" : posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
		if (!posted.isEmpty()) {
			// Opens Hoptime with the intent saved in the notification, so the page shows what the
			// download left.
			Hoptime hoptime = Robolectric.buildActivity(Hoptime.class, shadowOf(posted.get(0).contentIntent).getSavedIntent()).setup().get();
			System.out.println("Hoptime page: " + shadowOf((WebView) hoptime.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data);
		}
		// Closes only the server this run started itself.
		if (nas != null) nas.close();
	}
}
