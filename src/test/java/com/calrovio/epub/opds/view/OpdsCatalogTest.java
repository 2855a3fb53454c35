/*
 * Drives the app under Robolectric from the launcher through the shelf's drawer into the OPDS
 * catalog list, then adds, edits, deletes and browses catalogs served by a local CatalogServer.
 * setUp builds a new server and a new catalog list for each test, and tearDown stops that server.
 * The helpers wrap the dialogs and list rows, and each UI action is followed by driver.settle
 * before anything is checked. Stored state is read straight from list.catalogs, beside what the
 * rows show.
 */
package com.calrovio.epub.opds.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.entity.CatalogEntry;
import com.calrovio.epub.reader.entity.EntityOpdsCatalogEntryInfo;
import com.calrovio.epub.reader.entity.IconInfo;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.store.order.BookShelfMain;
import com.compassmedia.epub.reader.app.R;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.CatalogServer;

/**
 * OPDS catalogs from the shelf's drawer, against the stand-in catalog server on this machine:
 * the catalog list, the feed browser, the entry view and its download.
 */
@RunWith(RobolectricTestRunner.class)
public class OpdsCatalogTest {

	private CatalogServer server;
	private AppDriver driver;
	private OpdsCatalogList list;

	@Before
	public void setUp() throws Exception {
		server = new CatalogServer(0);
		driver = new AppDriver();
		// launcher, shelf, then the drawer (opened by the action bar's home button) and its item
		driver.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(driver.app, AppMainLauncher.class));
		// settle hands back an Activity; here it is the shelf, whose menu items and views are used
		// next.
		Activity shelf = driver.settle(20000);
		shadowOf(shelf).clickMenuItem(android.R.id.home);
		driver.settle(1000);
		ListView menu = (ListView) shelf.findViewById(R.id.home_menu_listview);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// The drawer's items are IconInfo, matched by their string resource id, so the row's
			// position in the menu does not matter.
			if (((IconInfo) menu.getAdapter().getItem(i)).menuId == R.string.home_menu_opds_catalog) {
				// getChildAt takes an index among the visible children, so the adapter position is
				// shifted by the first visible position.
				menu.performItemClick(menu.getChildAt(i - menu.getFirstVisiblePosition()), i, i);
			}
		}
		// The cast fails when the drawer item did not bring the catalog list to the front.
		list = (OpdsCatalogList) driver.settle(5000);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void addedCatalogIsBrowsedAndItsBookDownloadedToTheShelf() throws Exception {
		AlertDialog add = addCatalog("Stand-in", server.getCatalogUrl());
		// The dialog is returned even after confirming; it is no longer showing only when the
		// input was accepted.
		assertFalse(add.isShowing());
		View row = catalogRow("Stand-in");
		assertEquals(server.getCatalogUrl(), ((TextView) row.findViewById(R.id.opds_catalog_url)).getText().toString());

		// the navigation feed
		ListView rows = (ListView) list.findViewById(R.id.opds_catalog_listview);
		// performItemClick needs the adapter position, so it is looked up from the row view
		// itself.
		int pos = rows.getPositionForView(row);
		rows.performItemClick(row, pos, pos);
		OpdsCatalogViewer viewer = (OpdsCatalogViewer) driver.settle(5000);
		assertTrue(driver.visibleTexts().containsAll(List.of("All books", "More books")));

		// a navigation entry: the acquisition feed, whose next page comes in below it
		tapEntry(viewer, "All books");
		List<String> texts = driver.visibleTexts();
		assertTrue(texts.toString(), texts.containsAll(List.of("First Sample Book", "Ada Example", "Sample Paper", "Second Sample Book")));
		// "More books" missing shows that the acquisition feed replaced the navigation feed
		// instead of being added below it.
		assertFalse(texts.contains("More books"));
		viewer.onBackPressed();
		driver.settle(1000);
		assertTrue(driver.visibleTexts().containsAll(List.of("All books", "More books")));
		// Back stays in the same viewer and shows the navigation feed again, without the
		// acquisition entries.
		assertFalse(driver.visibleTexts().contains("First Sample Book"));

		// the entry, its EPUB downloaded, unpacked and stored, then opened
		tapEntry(viewer, "All books");
		tapEntry(viewer, "First Sample Book");
		Activity detail = driver.front();
		assertTrue(detail instanceof OpdsCatalogDetailedEntryView);
		assertTrue(driver.visibleTexts().containsAll(List.of("First Sample Book", "Ada Example", "Download EPUB")));
		detail.findViewById(R.id.entry_download_epub).performClick();
		driver.settle(10000);
		// the default user is asked to log in first; "Not now" opens the book
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Activity reader = driver.settle(5000);
		assertTrue(reader.getClass().getName(), reader.getClass().getName().startsWith("com.calrovio.epub.reader.epub.ReflowBook"));
		// Presses back from the reader until the detail view is in front, at most three times, so
		// a view that never comes back cannot loop forever.
		for (int i = 0; i < 3 && driver.front() != detail; i++) {
			driver.front().onBackPressed();
			driver.settle(3000);
		}
		// the book is on the shelf now: the entry offers to open it, also when it is shown anew
		assertTrue(driver.visibleTexts().contains("Open EPUB"));
		detail.onBackPressed();
		driver.settle(1000);
		tapEntry(viewer, "First Sample Book");
		// A new detail activity is shown, so "Open EPUB" here comes from the stored book and not
		// from the earlier view's state.
		assertTrue(driver.front() != detail);
		assertTrue(driver.visibleTexts().contains("Open EPUB"));
		assertFalse(driver.visibleTexts().contains("Download EPUB"));

		// Up to five back presses, then the shelf must be in front and list the downloaded title.
		for (int i = 0; i < 5 && !(driver.front() instanceof BookShelfMain); i++) {
			driver.front().onBackPressed();
			driver.settle(3000);
		}
		assertTrue(driver.front() instanceof BookShelfMain);
		assertTrue(driver.visibleTexts().toString(), driver.visibleTexts().contains("First Sample Book"));
	}

	@Test
	public void emptyOrDuplicateNameIsRefusedWithItsMessage() throws Exception {
		addCatalog("Taken", server.getCatalogUrl());
		// Counted after "Taken" is stored, so only the refused attempts below are compared against
		// it.
		int before = list.catalogs.size();
		AlertDialog add = addCatalog("", server.getCatalogUrl());
		// A refused name leaves the dialog open, which is what lets the same dialog be corrected
		// next.
		assertTrue(add.isShowing());
		assertEquals(list.getString(R.string.opds_catalog_invalid_name_msg), ShadowToast.getTextOfLatestToast());
		// corrected in the same dialog, to a name that is taken
		((TextView) add.findViewById(R.id.catalog_name)).setText("Taken");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle(500);
		assertTrue(add.isShowing());
		assertEquals(list.getString(R.string.opds_catalog_duplicated_name_msg), ShadowToast.getTextOfLatestToast());
		add.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(before, list.catalogs.size());

		// renaming a catalog to another one's name is refused too, keeping its own name is not
		addCatalog("Mine", server.getCatalogUrl());
		AlertDialog edit = editCatalog("Mine", "Taken", server.getCatalogUrl());
		assertTrue(edit.isShowing());
		assertEquals(list.getString(R.string.opds_catalog_duplicated_name_msg), ShadowToast.getTextOfLatestToast());
		edit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		driver.settle(1000);
		// Keeping its own name with a new address is accepted; the changed address shows the edit
		// was stored.
		edit = editCatalog("Mine", "Mine", server.getCatalogUrl() + "?page=1");
		assertFalse(edit.isShowing());
		assertEquals(server.getCatalogUrl() + "?page=1", catalog("Mine").catalogUrl);
	}

	@Test
	public void catalogIsEditedAndDeleted() throws Exception {
		// the address is stored with the scheme that the user left out
		String address = server.getCatalogUrl().substring("http://".length());
		addCatalog("Edit me", address);
		assertEquals(server.getCatalogUrl(), catalog("Edit me").catalogUrl);

		AlertDialog edit = editCatalog("Edit me", "Local books", server.getCatalogUrl());
		assertFalse(edit.isShowing());
		// After the rename no catalog has the old name left.
		assertEquals(null, catalog("Edit me"));
		assertEquals("Local books", ((TextView) catalogRow("Local books").findViewById(R.id.opds_catalog_name)).getText().toString());

		int before = list.catalogs.size();
		select("Local books").findViewById(R.id.opds_catalog_delete_button).performClick();
		driver.settle(1000);
		// Deleting drops exactly one catalog from the stored list.
		assertEquals(before - 1, list.catalogs.size());
		assertEquals(null, catalog("Local books"));
	}

	@Test
	public void unreachableCatalogEndsInTheErrorDialog() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; try-with-resources closes the socket again, so
		// nothing listens on that port.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		addCatalog("Nowhere", "http://127.0.0.1:" + port + "/opds/root.xml");
		View row = catalogRow("Nowhere");
		ListView rows = (ListView) list.findViewById(R.id.opds_catalog_listview);
		rows.performItemClick(row, rows.getPositionForView(row), 0);
		driver.settle(5000);
		// The viewer opens first and the error dialog is shown over it.
		assertTrue(driver.front() instanceof OpdsCatalogViewer);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals(list.getString(R.string.alert_title_info), shadowOf(error).getTitle().toString());
		// with nothing shown, confirming closes the viewer
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle(2000);
		// The viewer has closed and the catalog list is back in front.
		assertTrue(driver.front() instanceof OpdsCatalogList);
	}

	/** The add button's dialog, filled and confirmed; returns the dialog. */
	private AlertDialog addCatalog(String name, String url) throws Exception {
		list.findViewById(R.id.action_add_btn).performClick();
		driver.settle(500);
		// The newest dialog is taken to be the one just opened by the add button.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.catalog_name)).setText(name);
		((TextView) dialog.findViewById(R.id.catalog_url)).setText(url);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle(1000);
		return dialog;
	}

	/** The selected row's edit button, its dialog filled and confirmed. */
	private AlertDialog editCatalog(String name, String newName, String newUrl) throws Exception {
		select(name).findViewById(R.id.opds_catalog_edit_button).performClick();
		driver.settle(500);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The edit dialog must come prefilled with the selected catalog's name.
		assertEquals(name, ((TextView) dialog.findViewById(R.id.catalog_name)).getText().toString());
		((TextView) dialog.findViewById(R.id.catalog_name)).setText(newName);
		((TextView) dialog.findViewById(R.id.catalog_url)).setText(newUrl);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle(1000);
		return dialog;
	}

	/** Edit mode (the action bar's edit button), then a tap selects the row. */
	private View select(String name) throws Exception {
		// The edit button toggles edit mode, so it is clicked only when the list is not already
		// editing; a second click would leave edit mode.
		if (!list.editing) {
			list.findViewById(R.id.action_edit_btn).performClick();
			driver.settle(500);
		}
		View row = catalogRow(name);
		ListView rows = (ListView) list.findViewById(R.id.opds_catalog_listview);
		int pos = rows.getPositionForView(row);
		rows.performItemClick(row, pos, pos);
		driver.settle(500);
		// The row is looked up again because the tap and settle can rebind the list's row views.
		return catalogRow(name);
	}

	/**
	 * Returns null when no catalog has that name; tests rely on this to show that a name is gone.
	 */
	private CatalogEntry catalog(String name) {
		for (Object o : list.catalogs) {
			if (((CatalogEntry) o).catalogName.equals(name)) {
				return (CatalogEntry) o;
			}
		}
		return null;
	}

	/** The list row of the catalog, scrolled into view. */
	private View catalogRow(String name) throws Exception {
		ListView rows = (ListView) list.findViewById(R.id.opds_catalog_listview);
		// setSelection scrolls the catalog's row into view; a missing name gives index -1, and the
		// search below then fails.
		rows.setSelection(list.catalogs.indexOf(catalog(name)));
		driver.settle(500);
		// Only the rows on screen are searched, which is why the list is scrolled first.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (((TextView) row.findViewById(R.id.opds_catalog_name)).getText().toString().equals(name)) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Taps the row of the shown feed whose title is given. */
	private void tapEntry(OpdsCatalogViewer viewer, String title) throws Exception {
		// The shown feed's fragment is found by the tag that equals the current node's url.
		ListView rows = ((EntryListFragment) viewer.fragmentManager.findFragmentByTag(viewer.currentNode.url)).getListView();
		for (int pos = 0; pos < rows.getCount(); pos++) {
			if (((EntityOpdsCatalogEntryInfo) rows.getItemAtPosition(pos)).title.equals(title)) {
				rows.setSelection(pos);
				driver.settle(500);
				// The child index is the adapter position minus the first visible position, after
				// setSelection has brought the row on screen.
				rows.performItemClick(rows.getChildAt(pos - rows.getFirstVisiblePosition()), pos, pos);
				driver.settle(5000);
				return;
			}
		}
		throw new AssertionError("no entry " + title);
	}
}
