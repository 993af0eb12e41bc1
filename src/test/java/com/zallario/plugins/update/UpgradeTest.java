/*
 * Tests the update plugins against the stub server. In one test, a restarted app fetches a newer
 * web UI and records webversion 2 in its setting table. In the other, an app zip is downloaded to
 * the SD card while a notification shows its progress. Both tests poll with Launcher.waitFor,
 * because the work continues after the triggering call returns.
 */
package com.zallario.plugins.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;
import start.StubServer;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallario.ebook.YDSYH131.R;
import com.zallario.ebook.YDSYH131.YDSYH131Activity;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	private File data;

	@Before
	public void setUp() throws Exception {
		// Keeps the sample-data folder, so the expected bytes of the download can be read straight
		// from the site.test copy.
		data = Launcher.launchOnSampleData();
	}

	@Test
	public void aLaterStartUpgradesTheWebUiFromTheUpdateServer() throws Exception {
		// The upgrade happens only on a later start, so the test restarts and then polls the
		// setting table until webversion reads "2".
		final YDSYH131Activity activity = Launcher.restart();
		final DataService settings = new DataService(activity);
		assertTrue(Launcher.waitFor(new Launcher.Condition() {
			public boolean holds() {
				return "2".equals(settings.getParamValue("select value from setting where name = 'webversion'"));
			}
		}));
		// The new web UI is unpacked under the cache folder's www; the test checks the page text
		// and files in nested folders.
		File www = new File(activity.getCacheDir(), "www");
		assertTrue(StubServer.read(new File(www, "index.html")).contains("web 2"));
		assertTrue(new File(www, "css/app.css").isFile());
		assertTrue(new File(www, "content/gallery/readme.txt").isFile());
	}

	@Test
	public void anAppIsDownloadedWithItsProgressInTheNotification() throws Exception {
		final byte[] app = Files.readAllBytes(new File(data, "site.test/club/5001.zip").toPath());
		// installApp answers done at once, before the file has arrived, which is why the test then
		// waits on the file and the notification.
		assertEquals("[OK \"done\"]", Launcher.exec("AppInstall", "installApp", "[\"http://site.test/club/5001.zip\"]").toString());
		final File file = new File(Launcher.SDCARD, "zallario/download/5001.zip");
		final YDSYH131Activity activity = YDSYH131Activity.xxteActivity;
		final FrameLayout parent = new FrameLayout(activity);
		assertTrue(Launcher.waitFor(new Launcher.Condition() {
			public boolean holds() {
				NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
				// Notification 1000 carries RemoteViews, so they are inflated into a throwaway
				// parent to read the bar with id pb. Its progress is counted in bytes, since it is
				// compared with the zip's length.
				ProgressBar bar = (ProgressBar) shadowOf(nm).getNotification(1000).contentView.apply(activity, parent).findViewById(R.id.pb);
				// The file and the bar must both reach the full length; for a zip of n bytes, both
				// must equal n.
				return file.length() == app.length && bar.getProgress() == app.length;
			}
		}));
		assertArrayEquals(app, Files.readAllBytes(file.toPath()));
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		TextView text = (TextView) shadowOf(nm).getNotification(1000).contentView.apply(activity, parent).findViewById(R.id.down_tv);
		// The text view reads this label only after the download has finished.
		assertEquals("已完成100%", text.getText().toString());
	}
}
