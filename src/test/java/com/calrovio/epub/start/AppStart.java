package com.calrovio.epub.start;

import android.content.Intent;
import android.net.Uri;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.config.PathConfig;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.CatalogServer;
import stubserver.StoreServer;

/**
 * The start command (see README): launches the app from its launcher icon, or hands it the file
 * named by -Dstart.file as a file manager would, with the stand-in servers running on this
 * machine, and prints the screen in front and the dialog over it, if one shows (-Dstart.log=true
 * adds the app's log). Not a test; surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("start.log")) {
			ShadowLog.stream = System.out;
		}
		CatalogServer catalog = new CatalogServer(0);
		StoreServer store = new StoreServer(0);
		try {
			PathConfig.storeBase = store.getBaseUrl();
			System.out.println("OPDS catalog of the stand-in server: " + catalog.getCatalogUrl());
			AppDriver driver = new AppDriver();
			String file = System.getProperty("start.file", "");
			Intent intent;
			if (file.isEmpty()) {
				intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
			}
			intent.setClass(driver.app, AppMainLauncher.class);
			driver.start(intent);
			driver.settle(20000);
			System.out.println("== " + driver.front().getClass().getName());
			for (String line : driver.visibleTexts()) {
				System.out.println(line);
			}
			List<String> dialog = driver.dialogTexts();
			if (!dialog.isEmpty()) {
				System.out.println("== dialog");
				for (String line : dialog) {
					System.out.println(line);
				}
			}
		} finally {
			catalog.stop();
			store.stop();
		}
	}
}
