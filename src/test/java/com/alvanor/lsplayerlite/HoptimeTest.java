// The HopTime screen over HT_ files, Share, Save and Back.
package com.alvanor.lsplayerlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HoptimeTest {
	File dir;
	String oneYear, twoYears, threeYears;

	/**
	 * Today's date moved back a number of years, formatted in the default zone and locale;
	 * AlarmTest uses it too, to build its NAS file names.
	 */
	static String ago(int years, String format) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, -years);
		return new SimpleDateFormat(format).format(cal.getTime());
	}

	@Before
	public void makeFiles() throws Exception {
		dir = new File(Environment.getExternalStorageDirectory(), "lsplayer");
		dir.mkdirs();
		// One name in each of the three date forms, plus an SV_ file that the page must neither
		// show nor delete.
		oneYear = "HT_" + ago(1, "MMddyy") + "_a.jpg";
		twoYears = "HT_" + ago(2, "yyyy-MM-dd") + " b.jpg";
		threeYears = "HT_c_" + ago(3, "yyyyMMdd") + "_d.jpg";
		// Empty files are enough, because the page is checked only by the names it holds.
		for (String name : new String[] { oneYear, twoYears, threeYears, "SV_old.jpg" })
			new File(dir, name).createNewFile();
	}

	ActivityController<Hoptime> open() {
		// setup() takes the activity through create, start and resume, so the page has already
		// been loaded.
		return Robolectric.buildActivity(Hoptime.class).setup();
	}

	String page(Hoptime activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
	}

	// what the page's onclick does: ok.performClick(src), then the user picks an item
	void tap(Hoptime activity, String name, int item) throws Exception {
		// Gets the object the activity registered under "ok". setAccessible lets the reflective
		// call through even if that class is not public.
		Object ok = shadowOf((WebView) activity.findViewById(R.id.webView1)).getJavascriptInterface("ok");
		Method performClick = ok.getClass().getMethod("performClick", String.class);
		performClick.setAccessible(true);
		performClick.invoke(ok, "file://" + new File(dir, name).getAbsolutePath());
		// In the dialog the page opens, item 0 is Share and item 1 is Save.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void showsPicturesUnderTheirYear() {
		String html = page(open().get());
		int h1 = html.indexOf("<h2>1 year ago today... (" + ago(1, "EEE") + ")</h2>");
		int h2 = html.indexOf("<h2>2 years ago today... (" + ago(2, "EEE") + ")</h2>");
		int h3 = html.indexOf("<h2>3 years ago today... (" + ago(3, "EEE") + ")</h2>");
		// The headings must come in the order 1, 2, 3 years, and each picture must sit between its
		// own heading and the next one.
		assertTrue(html, h1 >= 0 && h1 < h2 && h2 < h3);
		assertTrue(html.indexOf(oneYear) > h1 && html.indexOf(oneYear) < h2);
		assertTrue(html.indexOf(twoYears) > h2 && html.indexOf(twoYears) < h3);
		assertTrue(html.indexOf(threeYears) > h3);
		// No file is four years old, so that heading must not be there, and SV_ files are never
		// listed.
		assertFalse(html.contains("4 years ago") || html.contains("SV_old"));
		assertTrue(html.contains("upgrade now"));
	}

	@Test
	public void shareSendsThePicture() throws Exception {
		Hoptime activity = open().get();
		tap(activity, oneYear, 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.parse("file://" + new File(dir, oneYear).getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void saveKeepsThePictureAsSV() throws Exception {
		Hoptime activity = open().get();
		tap(activity, twoYears, 1);
		// Saving renames the file, changing HT_ to SV_, so the original name no longer exists.
		String saved = twoYears.replace("HT_", "SV_");
		assertFalse(new File(dir, twoYears).exists());
		assertTrue(new File(dir, saved).exists());
		// The saved file is announced to the media scanner so the gallery sees it.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertTrue(scan.getData().toString().endsWith("/lsplayer/" + saved));
		assertEquals("Saved to gallery", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backDeletesTheHopTimeFiles() {
		open().get().onBackPressed();
		String[] left = dir.list();
		// Only HT_ files are removed on Back, and the SV_ file stays.
		assertArrayEquals(new String[] { "SV_old.jpg" }, left);
	}

	@Test
	public void aFolderThatCannotBeListedGivesAnEmptyPageAndBack() throws Exception {
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
		dir.createNewFile(); // lsplayer is there, but listFiles() gives null
		Hoptime activity = open().get();
		// A null listing gives a page with no year headings, and Back still finishes the activity.
		assertFalse(page(activity).contains("ago today"));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
