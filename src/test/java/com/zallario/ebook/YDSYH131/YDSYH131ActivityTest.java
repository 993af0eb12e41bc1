/*
 * Robolectric test of the two start-up paths. A first launch loads the bundled index from assets
 * while www is copied into the cache in the background and the finish flag is set. A restart then
 * loads the cached index and has an UpgradeThread running.
 */
package com.zallario.ebook.YDSYH131;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

import com.zallario.plugins.update.UpgradeThread;

@RunWith(RobolectricTestRunner.class)
public class YDSYH131ActivityTest {

	@Before
	public void setUp() throws Exception {
		Launcher.resetDevice();
	}

	@Test
	public void firstStartCopiesWwwThenLaterStartLoadsTheCacheAndUpgrades() throws Exception {
		final YDSYH131Activity first = Launcher.launch(null);
		assertEquals("file:///android_asset/www/index.html", shadowOf(first.appView).getLastLoadedUrl());
		// The copy runs on another thread, so the flag is polled until it holds instead of being
		// read once.
		assertTrue(Launcher.waitFor(new Launcher.Condition() {
			public boolean holds() {
				return first.getSharedPreferences("flag", 0).getBoolean("finish", false);
			}
		}));
		assertTrue(new File(first.getCacheDir(), "www/index.html").isFile());
		// A nested file shows that subdirectories were copied too, not just the top level.
		assertTrue(new File(first.getCacheDir(), "www/content/version/1.0").isFile());

		YDSYH131Activity later = Launcher.restart();
		assertEquals("file://" + later.getCacheDir() + "/www/index.html", shadowOf(later.appView).getLastLoadedUrl());
		boolean upgrading = false;
		// Scans every live thread, because the test holds no reference to the upgrade thread it
		// expects.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			upgrading |= thread instanceof UpgradeThread;
		}
		assertTrue(upgrading);
	}
}
