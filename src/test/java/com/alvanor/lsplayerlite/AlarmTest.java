// The nightly download from the NAS stand-in in each mode, its error paths, and RestClient's listings.
package com.alvanor.lsplayerlite;

import static com.alvanor.lsplayerlite.HoptimeTest.ago;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import nas.NasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	@Rule
	public TemporaryFolder root = new TemporaryFolder();
	Context context;
	File pictures;
	NasServer nas;
	// today's pictures of earlier years, in the three name forms; a is a JPEG with EXIF orientation 6
	String a, b, x;

	// the default time zone set so that local time is now hour:30
	static void localTime(int hour) {
		long minutes = new Date().getTime() / 60000 % 1440;
		// This is the shift from UTC, in minutes, that puts local time at hour:30, wrapped into
		// 0..1439. For example, at 10:00 UTC (600) with hour 3 it is 180+30-600 = -390, which
		// wraps to 1050.
		long offset = ((hour * 60 + 30 - minutes) % 1440 + 1440) % 1440;
		// Shifts above 12 hours are taken as negative, so 1050 becomes -390 minutes, which is
		// UTC-6:30 and gives 3:30 local time.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > 720 ? offset - 1440 : offset) * 60000, "HopTime"));
	}

	// Alarm's download runs on a thread of its own: wait for it
	static void awaitDownload() throws InterruptedException {
		// Pending main-looper work runs first. Then every live thread whose class is declared
		// inside Alarm is joined, each for at most a minute; a plain Thread built from a lambda
		// has no enclosing class and is not waited for.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getEnclosingClass() == Alarm.class) t.join(60000);
	}

	@Before
	public void makeNasFolder() throws Exception {
		// 3:30 is inside the hours in which the download runs; nothingHappensOutsideTheNightHours
		// moves it to 5:30.
		localTime(3);
		context = RuntimeEnvironment.getApplication();
		pictures = new File(Environment.getExternalStorageDirectory(), "lsplayer");
		pictures.mkdirs();
		// A leftover HopTime file: after a run it is gone in every download test, but it stays
		// when the run is outside the night hours.
		new File(pictures, "HT_old.jpg").createNewFile();
		File photos = root.newFolder("share", "photos"), more = root.newFolder("share", "more");
		a = ago(1, "MMddyy") + "_a.jpg";
		b = ago(2, "yyyy-MM-dd") + " b.jpg";
		x = "x_" + ago(3, "yyyyMMdd") + "_y.jpg";
		// 40x20 with the left half red and the right half blue. After the EXIF orientation 6 turn
		// (90° clockwise) it must come back 20x40, red on top and blue below.
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		int[] blue = new int[20 * 20];
		Arrays.fill(blue, Color.BLUE);
		bitmap.setPixels(blue, 0, 20, 20, 0, 20, 20);
		try (FileOutputStream out = new FileOutputStream(new File(photos, a))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		ExifInterface exif = new ExifInterface(new File(photos, a).getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		Files.write(new File(photos, b).toPath(), "picture b".getBytes());
		Files.write(new File(more, x).toPath(), "picture x".getBytes());
		// A sub-folder, which must show in RestClient's listing as "Dir > zoo" and must never be
		// downloaded.
		new File(more, "zoo").mkdir();
		Calendar otherDay = Calendar.getInstance();
		otherDay.add(Calendar.DATE, -400);
		// The same name form as a, but dated 400 days back, and below it today's date with a .txt
		// file: neither one may arrive.
		new File(photos, new SimpleDateFormat("MMddyy").format(otherDay.getTime()) + "_other day.jpg").createNewFile();
		new File(photos, ago(1, "MMddyy") + "_notes.txt").createNewFile();
	}

	@After
	public void stopNas() throws Exception {
		nas.close();
	}

	void runAlarm(boolean newFirmware, boolean login, boolean ssl, String password) throws Exception {
		// The old firmware's folders leave out the share name, while the new firmware's start with
		// /share.
		context.getSharedPreferences(Alarm.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("txtHostname", "127.0.0.1").putString("txtPort", "" + nas.port())
				.putString("txtShare", "share").putString("txtUsername", "bob").putString("txtPassword", password)
				.putBoolean("useSSL", ssl).putBoolean("rblFirmwareNew", newFirmware).putBoolean("useUsernamePass", login)
				.putString("hoptimedir2", newFirmware ? "/share/photos/,/share/more/" : "/photos/,/more/").commit();
		// as Android delivers a broadcast to a manifest receiver: a new instance each time
		new Alarm().onReceive(context, new Intent(context, Alarm.class));
		awaitDownload();
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	void assertHopTimeArrived() throws Exception {
		// Compares sets, so the order of listing does not matter; HT_old.jpg being absent is part
		// of the check.
		assertEquals(new HashSet<>(Arrays.asList("HT_" + a, "HT_" + b, "HT_" + x)), new HashSet<>(Arrays.asList(pictures.list())));
		assertEquals("picture b", new String(Files.readAllBytes(new File(pictures, "HT_" + b).toPath())));
		Bitmap turned = BitmapFactory.decodeFile(new File(pictures, "HT_" + a).getPath());
		assertEquals(20, turned.getWidth());
		assertEquals(40, turned.getHeight());
		// The thresholds leave room for the colour shift that JPEG compression causes.
		assertTrue(Color.red(turned.getPixel(10, 5)) > 200 && Color.blue(turned.getPixel(10, 5)) < 50);
		assertTrue(Color.blue(turned.getPixel(10, 35)) > 200 && Color.red(turned.getPixel(10, 35)) < 50);

		List<Notification> posted = notifications().getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Today's HopTime is ready!", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		ShadowPendingIntent open = shadowOf(posted.get(0).contentIntent);
		assertTrue(open.isActivityIntent());
		assertEquals(Hoptime.class.getName(), open.getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void newFirmwareHoldingTheWakeLockUntilTheDownloadEnds() throws Exception {
		nas = new NasServer(root.getRoot(), 0, null, null, false);
		// An array, so the anonymous ContextWrapper can change it from inside.
		boolean[] heldWhenNotifying = { false };
		context = new ContextWrapper(context) {
			@Override
			public Object getSystemService(String name) {
				// Records whether the latest wake lock was held when the notification service was
				// fetched; the OR keeps a true once seen.
				if (name.equals(NOTIFICATION_SERVICE)) heldWhenNotifying[0] |= ShadowPowerManager.getLatestWakeLock().isHeld();
				return super.getSystemService(name);
			}
		};
		runAlarm(true, false, false, "");
		assertHopTimeArrived();
		assertTrue(heldWhenNotifying[0]);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void newFirmwareWithLoginThenAWrongPassword() throws Exception {
		nas = new NasServer(root.getRoot(), 0, "bob", "secret", false);
		runAlarm(true, true, false, "secret");
		assertHopTimeArrived();

		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		runAlarm(true, true, false, "wrong");
		// The HT_ files from the first run are gone as well, so the failed run still leaves the
		// folder empty.
		assertArrayEquals(new String[0], pictures.list());
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void oldFirmware() throws Exception {
		nas = new NasServer(root.getRoot(), 0, null, null, false);
		runAlarm(false, false, false, "");
		assertHopTimeArrived();
	}

	@Test
	public void oldFirmwareWithLoginOverHttps() throws Exception {
		nas = new NasServer(root.getRoot(), 0, "bob", "secret", true);
		runAlarm(false, true, true, "secret");
		assertHopTimeArrived();
	}

	@Test
	public void nothingHappensOutsideTheNightHours() throws Exception {
		nas = new NasServer(root.getRoot(), 0, null, null, false);
		localTime(5);
		runAlarm(true, false, false, "");
		assertArrayEquals(new String[] { "HT_old.jpg" }, pictures.list());
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void restClientListsDirectoriesAndPictures() throws Exception {
		nas = new NasServer(root.getRoot(), 0, null, null, false);
		String url = "http://127.0.0.1:" + nas.port();
		// With false, the listing puts x before "Dir > zoo", and with true the directory comes
		// first. The "." and ".." entries that the new firmware sends never appear.
		assertEquals(Arrays.asList(x, "Dir > zoo"), RestClient.connect("", url, "/share/more/", "share", false));
		assertEquals(Arrays.asList("Dir > zoo", x), RestClient.connect("", url, "/share/more/", "share", true));
	}
}
