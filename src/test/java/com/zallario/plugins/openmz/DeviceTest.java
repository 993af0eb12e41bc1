/*
 * Runs the device plugins under Robolectric and checks their answers together with the dialogs,
 * files, window settings and intents they leave behind. Each plugin call goes through
 * Launcher.exec, and the static dialog and webView fields of TabletOpenReceiver, VideoBroadCast
 * and WebBroadCast give access to the overlays the plugins open. setUp resets the device and
 * launches the activity first, so the static fields and package manager start fresh in each test.
 * Where a plugin acts through a posted message or broadcast, Launcher.pump runs the main looper
 * before the check.
 */
package com.zallario.plugins.openmz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.Launcher;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zallario.ebook.YDSYH131.R;
import com.zallario.ebook.YDSYH131.YDSYH131Activity;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private YDSYH131Activity activity;

	@Before
	public void setUp() throws Exception {
		Launcher.resetDevice();
		activity = Launcher.launch(null);
	}

	private static String exec(String service, String action, String args) {
		return Launcher.exec(service, action, args).toString();
	}

	private static void touch(View view, int action, float x, float y) {
		// The event starts at down time 0 with no meta state; x and y are in the view's own
		// coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void drawingPadDrawsSavesAndReopensItsPicture() throws Exception {
		// The arguments are folder, picture name, then six numbers; with only a folder, as below,
		// the plugin answers ERROR.
		assertEquals("[OK null]", exec("TabletPlugin", "openAction", "[\"/sdcard/pad/\",\"page1\",80,60,0,0,480,320]"));
		assertTrue(TabletOpenReceiver.dialog.isShowing());
		View pad = TabletOpenReceiver.dialog.findViewById(R.id.view_layout);
		View canvas = ((LinearLayout) pad).getChildAt(0);
		// Gives the canvas a 480 by 200 size by hand, so it has a nonzero area when the touches
		// arrive.
		canvas.layout(0, 0, 480, 200);
		View thin = TabletOpenReceiver.dialog.findViewById(R.id.thin_size);
		thin.performClick();
		// Choosing the thin pen swaps its background to the select drawable.
		assertEquals(R.drawable.select, shadowOf(thin.getBackground()).getCreatedFromResId());
		// A down, a move and an up draw one stroke before the picture is saved.
		touch(canvas, MotionEvent.ACTION_DOWN, 5, 5);
		touch(canvas, MotionEvent.ACTION_MOVE, 40, 30);
		touch(canvas, MotionEvent.ACTION_UP, 40, 30);
		TabletOpenReceiver.dialog.findViewById(R.id.close).performClick();
		// Closing saves the picture as the folder plus the name plus .png.
		File picture = new File("/sdcard/pad/page1.png");
		assertTrue(picture.isFile());
		assertFalse(TabletOpenReceiver.dialog.isShowing());

		// Reopening the same name must show the dialog again, now with the saved picture behind
		// it.
		exec("TabletPlugin", "openAction", "[\"/sdcard/pad/\",\"page1\",80,60,0,0,480,320]");
		assertTrue(TabletOpenReceiver.dialog.isShowing());
		assertEquals("[OK null]", exec("TabletPlugin", "closeAction", "[]"));
		assertFalse(TabletOpenReceiver.dialog.isShowing());
		assertEquals("[ERROR \"ERROR\"]", exec("TabletPlugin", "openAction", "[\"/sdcard/pad/\"]"));
	}

	@Test
	public void videoIsCopiedPlayedAndClosed() throws Exception {
		assertEquals("[OK true]", exec("VideoPlugin", "init", "[\"www/video/sample.mp4\",\"/sdcard/video/sample.mp4\"]"));
		InputStream asset = activity.getAssets().open("www/video/sample.mp4");
		// available gives the whole asset size here, so one read fills the buffer.
		byte[] bytes = new byte[asset.available()];
		asset.read(bytes);
		// init must copy the asset byte for byte to the sdcard path.
		assertArrayEquals(bytes, Files.readAllBytes(new File("/sdcard/video/sample.mp4").toPath()));

		assertEquals("[OK \"play\"]", exec("VideoPlugin", "play", "[\"/sdcard/video/sample.mp4\",\"1\",0,0,320,480]"));
		Dialog first = VideoBroadCast.dialog;
		exec("VideoPlugin", "play", "[\"/sdcard/video/sample.mp4\",\"1\",0,0,320,480]");
		// A second play dismisses the first dialog and replaces the static field with a new,
		// showing one.
		assertFalse(first.isShowing());
		assertTrue(VideoBroadCast.dialog.isShowing());
		// windowFlag tracks whether the video window is open; flag, errorFlag and pauseFlag stay
		// false with no playback events.
		assertEquals("[OK true]", exec("VideoPlugin", "windowFlag", "[]"));
		assertEquals("[OK false]", exec("VideoPlugin", "flag", "[]"));
		assertEquals("[OK false]", exec("VideoPlugin", "errorFlag", "[]"));
		assertEquals("[OK false]", exec("VideoPlugin", "pauseFlag", "[]"));
		assertEquals("[OK null]", exec("VideoPlugin", "close", "[]"));
		assertEquals("[OK false]", exec("VideoPlugin", "windowFlag", "[]"));
		assertEquals("[ERROR \"ERROR\"]", exec("VideoPlugin", "play", "[\"x.mp4\"]"));
	}

	@Test
	public void webPageOpensInAnOverlayAndCloses() throws Exception {
		assertEquals("[OK \"play\"]", exec("WebPlugin", "open", "[\"http://site.test/index.html\",0,0,320,480,\"1\"]"));
		assertEquals("[OK true]", exec("WebPlugin", "flag", "[]"));
		// The overlay web view must have loaded the exact URL that was passed to open.
		assertEquals("http://site.test/index.html", shadowOf(WebBroadCast.webView).getLastLoadedUrl());
		assertTrue(WebBroadCast.dialog.isShowing());
		assertEquals("[OK null]", exec("WebPlugin", "close", "[]"));
		assertEquals("[OK false]", exec("WebPlugin", "flag", "[]"));

		exec("WebPlugin", "open", "[\"http://site.test/index.html\",0,0,320,480,\"1\"]");
		WebBroadCast.dialog.onBackPressed();
		// Back press closes the dialog through a posted message, so the looper is pumped before
		// flag is read.
		Launcher.pump(50);
		assertEquals("[OK false]", exec("WebPlugin", "flag", "[]"));
	}

	private void install(String packageName, String label) {
		PackageInfo app = new PackageInfo();
		app.packageName = packageName;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = packageName;
		// nonLocalizedLabel gives the app a label without a resource, which openAppAction matches
		// against.
		app.applicationInfo.nonLocalizedLabel = label;
		shadowOf(activity.getPackageManager()).installPackage(app);
	}

	@Test
	public void anInstalledAppIsFoundByItsLabelAndLaunched() throws Exception {
		install("com.example.notes", "Notes");
		ResolveInfo main = new ResolveInfo();
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = "com.example.notes";
		main.activityInfo.name = "com.example.notes.Main";
		// Only Notes gets a launcher activity; openAppAction starts it through its ACTION_MAIN,
		// CATEGORY_LAUNCHER intent.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.notes"), main);

		// The lower-case name finds the app labelled Notes, so the label match ignores case.
		assertEquals("[OK null]", exec("OpenAppPlugin", "openAppAction", "[\"notes\"]"));
		assertEquals("com.example.notes", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		assertEquals("[ERROR \"未找到应用\"]", exec("OpenAppPlugin", "openAppAction", "[\"nothing here\"]"));
		install("com.example.widgets", "Widgets");
		// Widgets has a matching label but no launcher activity, so it is still not found.
		assertEquals("[ERROR \"未找到应用\"]", exec("OpenAppPlugin", "openAppAction", "[\"widgets\"]"));
	}

	@Test
	public void deviceSettingsAndStateAreReadAndSet() throws Exception {
		// Reads the system brightness on the 0 to 255 scale; 102 is 0.4 of full.
		assertEquals("[OK 102]", exec("ScreenLightPlugin", "brightness", "[]"));
		assertEquals("[OK null]", exec("ScreenLightPlugin", "setBrightness", "[51]"));
		// setBrightness takes 0 to 255 and sets the window value on the 0 to 1 scale: 51 / 255 =
		// 0.2.
		assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		// Setting a brightness also switches the system brightness mode to manual.
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
				Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
		// Leaving out the value gives a JSON_EXCEPTION answer.
		assertEquals("[JSON_EXCEPTION \"JSON_EXCEPTION\"]", exec("ScreenLightPlugin", "setBrightness", "[]"));

		exec("LandscapeAndPortraitPlugin", "landscape", "[]");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		exec("LandscapeAndPortraitPlugin", "portrait", "[]");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		assertEquals("[OK \"80\"]", exec("BatteryChangedPlugin", "batteryChangedAction", "[]"));
		assertEquals("[OK true]", exec("CpuInformationPlugin", "getCpuCoreNumber", "[]"));
	}

	@Test
	public void adLayerFlagsFollowTheCallsAndTheActivity() throws Exception {
		// With no argument, display makes the layer VISIBLE; displayState then reads true.
		assertEquals("[OK \"VISIBLE\"]", exec("AdDisplayPlugin", "display", "[]"));
		assertEquals("[OK true]", exec("AdDisplayPlugin", "displayState", "[]"));
		assertEquals("[OK \"INVISIBLE\"]", exec("AdDisplayPlugin", "display", "[\"INVISIBLE\"]"));
		assertEquals("[OK 0]", exec("AdDisplayPlugin", "displayFlag", "[]"));
		// Pausing the activity sets displayFlag to 1, so the flag follows the lifecycle as well as
		// the calls.
		activity.onPause();
		assertEquals("[OK 1]", exec("AdDisplayPlugin", "displayFlag", "[]"));
		exec("AdDisplayPlugin", "display", "[]");
		// stopThread leaves displayState false even after a display call.
		assertEquals("[OK null]", exec("AdDisplayPlugin", "stopThread", "[]"));
		assertEquals("[OK false]", exec("AdDisplayPlugin", "displayState", "[]"));
	}

	@Test
	public void theExitBroadcastTellsTheUser() {
		// The exit action is a broadcast, so the looper is pumped before the toast is read.
		activity.sendBroadcast(new Intent("com.zallario.exitAppAction"));
		Launcher.pump(50);
		assertEquals("应用无法正常启动，请和厂商联系。", ShadowToast.getTextOfLatestToast());
	}
}
