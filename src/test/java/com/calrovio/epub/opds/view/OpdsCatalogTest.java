package com.calrovio.epub.opds.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.entity.IconInfo;
import com.calrovio.epub.start.AppDriver;
import com.compassmedia.epub.reader.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class OpdsCatalogTest {

	private CatalogServer server;
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		ShadowLog.stream = System.out;
		server = new CatalogServer(0);
		driver = new AppDriver();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** From the launcher to the shelf, then the drawer's "OPDS catalog" item. */
	private OpdsCatalogList openCatalogList() throws Exception {
		driver.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(driver.app, AppMainLauncher.class));
		Activity shelf = driver.settle(20000);
		System.out.println("== " + shelf.getClass().getName() + " " + driver.visibleTexts());
		// the action bar's home button opens the drawer
		shadowOf(shelf).clickMenuItem(android.R.id.home);
		driver.settle(1000);
		ListView menu = (ListView) shelf.findViewById(R.id.home_menu_listview);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			System.out.println("menu " + i + " " + ((IconInfo) menu.getAdapter().getItem(i)).title);
			if (((IconInfo) menu.getAdapter().getItem(i)).menuId == R.string.home_menu_opds_catalog) {
				System.out.println("click " + menu.performItemClick(menu.getChildAt(i - menu.getFirstVisiblePosition()), i, i));
			}
		}
		Activity front = driver.settle(5000);
		System.out.println("== " + front.getClass().getName() + " " + driver.visibleTexts());
		return (OpdsCatalogList) front;
	}

	private void addCatalog(OpdsCatalogList list, String name, String url) throws Exception {
		list.findViewById(R.id.action_add_btn).performClick();
		driver.settle(1000);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.catalog_name)).setText(name);
		((TextView) dialog.findViewById(R.id.catalog_url)).setText(url);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle(2000);
	}

	private void dumpDialogs() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("dialog " + d + " " + (d != null && d.isShowing()));
		if (d instanceof AlertDialog) System.out.println("  msg " + shadowOf((AlertDialog) d).getMessage() + " title " + shadowOf((AlertDialog) d).getTitle());
	}

	@Test
	public void explore() throws Exception {
		OpdsCatalogList list = openCatalogList();
		addCatalog(list, "Stand-in", server.getCatalogUrl());
		System.out.println("== after add " + driver.visibleTexts() + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		for (Object o : list.catalogs) {
			com.calrovio.epub.reader.entity.CatalogEntry e = (com.calrovio.epub.reader.entity.CatalogEntry) o;
			System.out.println("cat " + e.catalogName + " " + e.catalogUrl + " " + e.defaultYn + " " + e.userSeq);
		}
		ListView rows = (ListView) list.findViewById(R.id.opds_catalog_listview);
		int pos = list.catalogs.size() - 1;
		rows.setSelection(pos);
		driver.settle(500);
		rows.performItemClick(rows.getChildAt(pos - rows.getFirstVisiblePosition()), pos, pos);
		Activity viewer = driver.settle(8000);
		System.out.println("== viewer " + viewer.getClass().getName() + " " + driver.visibleTexts());
		dumpDialogs();
		OpdsCatalogViewer v = (OpdsCatalogViewer) viewer;
		tap(v, 0);
		System.out.println("== books " + driver.visibleTexts());
		dumpDialogs();
		driver.settle(3000);
		System.out.println("== books2 " + driver.visibleTexts());
		v.onBackPressed();
		driver.settle(2000);
		System.out.println("== back " + driver.front() + driver.visibleTexts());
		tap(v, 0);
		tap(v, 0);
		System.out.println("== detail " + driver.front() + driver.visibleTexts());
		driver.front().findViewById(R.id.entry_download_epub).performClick();
		driver.settle(8000);
		System.out.println("== downloaded " + driver.front() + driver.visibleTexts());
		dumpDialogs();
	}

	private void tap(OpdsCatalogViewer v, int pos) throws Exception {
		ListView rows = ((EntryListFragment) v.fragmentManager.findFragmentByTag(v.currentNode.url)).getListView();
		rows.performItemClick(rows.getChildAt(pos - rows.getFirstVisiblePosition()), pos, pos);
		driver.settle(5000);
	}
}
