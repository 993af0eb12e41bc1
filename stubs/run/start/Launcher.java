/*
 * The start launcher: runs YDSYH131Activity under Robolectric, starts the stand-in servers, and
 * sends bridge calls read from standard input through PluginManager.exec, as the web UI would.
 * Tests drive the app through the same methods.
 */
package start;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.api.PluginManager;
import org.apache.cordova.api.PluginResult;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static final File APP_DATA = new File("/data/data/com.zallario.ebook.YDSYH131");
	public static final File SDCARD = new File("/sdcard");
	/** How long a call may take, and how long a kept callback may stay quiet, before the wait ends. */
	public static long timeoutMs = 20000;
	public static long quietMs = 1500;

	private static ActivityController<YDSYH131Activity> controller;
	private static Intent intent;
	private static final List<String> results = Collections.synchronizedList(new ArrayList<String>());
	private static final List<String> finished = Collections.synchronizedList(new ArrayList<String>());
	private static PrintStream out = System.out;
	private static int calls;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** A device with a fresh app data folder and a mounted SD card with free space. */
	public static void resetDevice() throws Exception {
		controller = null;
		delete(APP_DATA);
		delete(SDCARD);
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(SDCARD.getPath()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setFreeBlocks(1 << 20);
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
		PluginManager.listener = new PluginManager.Listener() {
			public void onResult(String callbackId, PluginResult result) {
				String status = PluginResult.Status.values()[result.getStatus()].name();
				String line = callbackId.substring(0, callbackId.indexOf('#')) + " " + status + " " + result.getMessage();
				results.add(callbackId + " " + line);
				if (!result.getKeepCallback()) {
					finished.add(callbackId);
				}
				out.println(line);
			}

			public void onLoadUrl(String url) {
				out.println("loadUrl " + url);
			}
		};
	}

	/** Free space on the SD card, in blocks of ShadowStatFs.BLOCK_SIZE bytes. */
	public static void setFreeBlocks(int blocks) {
		ShadowStatFs.registerStats(SDCARD, 1 << 21, blocks, blocks);
	}

	/** Launches the activity: a VIEW intent for the file when one is given, else the launcher's. */
	public static YDSYH131Activity launch(File open) {
		intent = new Intent(Intent.ACTION_MAIN);
		if (open != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + open.getAbsolutePath()));
		}
		return relaunch();
	}

	private static YDSYH131Activity relaunch() {
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		controller = Robolectric.buildActivity(YDSYH131Activity.class, intent).setup();
		pump(50);
		return controller.get();
	}

	/** Destroys the activity and launches it again, with the same intent, on the same app data. */
	public static YDSYH131Activity restart() {
		return relaunch();
	}

	/** Sends one bridge call and waits for its callback; returns its results, "STATUS payload" each. */
	public static List<String> exec(String service, String action, String args) {
		return await(send(service, action, args));
	}

	/** Sends one bridge call without waiting; returns its callback id. */
	public static String send(String service, String action, String args) {
		String callbackId = service + "." + action + "#" + (++calls);
		controller.get().pluginManager.exec(service, action, args, callbackId);
		return callbackId;
	}

	/** Waits for the callback to finish, or to stay quiet after a kept result, or the time-out. */
	public static List<String> await(String callbackId) {
		long start = System.currentTimeMillis();
		int seen = 0;
		long lastChange = start;
		while (!finished.contains(callbackId) && System.currentTimeMillis() - start < timeoutMs) {
			pump(10);
			int now = resultsOf(callbackId).size();
			if (now != seen) {
				seen = now;
				lastChange = System.currentTimeMillis();
			} else if (now > 0 && System.currentTimeMillis() - lastChange > quietMs) {
				break;
			}
		}
		pump(50);
		return resultsOf(callbackId);
	}

	private static List<String> resultsOf(String callbackId) {
		List<String> mine = new ArrayList<String>();
		synchronized (results) {
			for (String line : results) {
				if (line.startsWith(callbackId + " ")) {
					mine.add(line.substring(line.indexOf(' ', callbackId.length() + 1) + 1));
				}
			}
		}
		return mine;
	}

	/** A condition that a test waits for. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Pumps the UI thread until the condition holds or the time-out passes; says whether it holds. */
	public static boolean waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pump(20);
		}
		return true;
	}

	/**
	 * Lets the UI thread run what was posted to it for about ms milliseconds. Meanwhile the device
	 * reports its battery (80%) to whoever listens for it.
	 */
	public static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100);
		do {
			if (shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(battery)) {
				RuntimeEnvironment.getApplication().sendBroadcast(battery);
			}
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * A fresh device with the servers on a copy of the sample data, the activity launched and its
	 * database installed; returns the data folder, which a test may change.
	 */
	public static File launchOnSampleData() throws Exception {
		resetDevice();
		File data = sampleData();
		StubServer.start(data);
		launch(null);
		exec("XxtebookInit", "startup", "[]");
		return data;
	}

	/** A copy of the sample data folder that a test may change. */
	public static File sampleData() throws Exception {
		File data = new File(System.getProperty("java.io.tmpdir"), "stub-data");
		delete(data);
		copy(new File("stubs/sample"), data);
		return data;
	}

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (String child : from.list()) {
				copy(new File(from, child), new File(to, child));
			}
		} else {
			java.nio.file.Files.copy(from.toPath(), to.toPath());
		}
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** The launcher itself: the app's own printing goes to standard error, the results to standard output. */
	@Test
	public void start() throws Exception {
		System.setOut(System.err);
		resetDevice();
		String data = System.getProperty("start.data");
		StubServer.start(new File(data == null || data.isEmpty() ? "stubs/sample" : data));
		String open = System.getProperty("start.open");
		launch(open == null || open.isEmpty() ? null : new File(open));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] words = line.split("\\s+", 3);
			if (words[0].equals("restart")) {
				restart();
			} else if (words[0].equals("wait")) {
				pump(Long.parseLong(words[1]));
			} else if (words.length < 2) {
				out.println("? " + line);
			} else {
				exec(words[0], words[1], words.length > 2 ? words[2] : "[]");
			}
		}
		controller.pause().stop().destroy();
	}
}
