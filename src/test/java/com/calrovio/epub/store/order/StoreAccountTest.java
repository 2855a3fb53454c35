/*
 * Runs the drawer's store account jobs against a local StoreServer: log in and out, device
 * unregister, refresh and download, and the bookmark sync written when the reader closes. setUp
 * points PathConfig.storeBase at the server before AppDriver starts the app, so the shelf's store
 * requests reach it; tearDown stops the server after each test. The signed-in user is read back
 * from AppPrefs through DrmUtil.decrypt, and "calrovio user" is what the tests expect when nobody
 * is signed in. Most waits poll the shelf's list, the loading overlay or the front activity
 * through ShelfDrawer.waitFor instead of fixed delays.
 */
package com.calrovio.epub.store.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.DatabaseHelper;
import com.calrovio.epub.reader.entity.BookItem;
import com.calrovio.epub.reader.entity.IconInfo;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.store.cipher.CalrovioReaderCipher;
import com.compassmedia.epub.reader.app.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StoreServer;

/** The store account jobs from the shelf's drawer, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreAccountTest {

	private StoreServer store;
	private AppDriver driver;
	private BookShelfMain shelf;

	@Before
	public void setUp() throws Exception {
		store = new StoreServer(0);
		PathConfig.storeBase = store.getBaseUrl();
		driver = new AppDriver();
		shelf = ShelfDrawer.start(driver);
	}

	@After
	public void tearDown() {
		store.stop();
	}

	private String user() {
		// The login id is kept encrypted in the prefs, so it is decrypted before it is compared.
		return DrmUtil.decrypt(AppPrefs.getLoginId(shelf));
	}

	/** Drawer → Log in, fills the dialog and taps its Log in button. */
	private void signIn(String id, String pwd) throws Exception {
		ShelfDrawer.tap(shelf, R.string.home_menu_login);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.login_id)).setText(id);
		((TextView) dialog.findViewById(R.id.login_pwd)).setText(pwd);
		((TextView) dialog.findViewById(R.id.device_name)).setText("phone");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// signIn waits no longer than this, so refusal tests can check the toast at once;
		// signInAndWait adds the wait for success.
		driver.settle(300);
	}

	private void signInAndWait() throws Exception {
		signIn("reader1", "secret");
		// Waits for both the new user and the overlay to be gone, so later steps don't start while
		// a store request is still showing it.
		ShelfDrawer.waitFor(driver, () -> user().equals("reader1") && !ShelfDrawer.loading());
	}

	/** The drawer's first item: Log in or Log out. */
	private int firstDrawerItem() {
		// open rebuilds the items only when the drawer is closed; item 0 switches between Log in
		// and Log out with the sign-in state.
		return ((IconInfo) ShelfDrawer.open(shelf).getAdapter().getItem(0)).menuId;
	}

	@Test
	public void signInShowsTheEmptyBuyListAndSignOutReturnsToTheDefaultUser() throws Exception {
		signInAndWait();

		assertEquals("phone", AppPrefs.getDeviceAliasName(shelf));
		assertTrue(shelf.buyListButton.isSelected());
		// billing answers unpaid: the buy list holds its header row alone
		assertEquals(1, shelf.bookList.size());
		// The header row is marked by headerYn "Y".
		assertEquals("Y", shelf.bookList.get(0).headerYn);
		assertEquals(R.string.home_menu_logout, firstDrawerItem());

		ShelfDrawer.tap(shelf, R.string.home_menu_logout);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle(500);

		// Confirming Log out puts the default user back.
		assertEquals("calrovio user", user());
		assertEquals(R.string.home_menu_login, firstDrawerItem());
	}

	@Test
	public void signInWithAnEmptyPasswordIsRefused() throws Exception {
		// A password of blanks counts as empty.
		signIn("reader1", "  ");

		assertEquals(shelf.getString(R.string.login_input_pwd_msg), ShadowToast.getTextOfLatestToast());
		// the dialog comes back with the id kept
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again.isShowing());
		assertEquals("reader1", ((TextView) again.findViewById(R.id.login_id)).getText().toString());
		// Even after time to settle, nobody is signed in.
		driver.settle(1000);
		assertEquals("calrovio user", user());
	}

	@Test
	public void unregisterNeedsASignInAndThenResetsTheUser() throws Exception {
		ShelfDrawer.tap(shelf, R.string.home_menu_device_unregister);
		// Without a sign-in, unregister only shows a message dialog.
		assertEquals(shelf.getString(R.string.device_unregister_need_to_login),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		signInAndWait();
		ShelfDrawer.tap(shelf, R.string.home_menu_device_unregister);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// When signed in, the dialog comes filled with the user's id, so only the password is
		// entered.
		assertEquals("reader1", ((TextView) dialog.findViewById(R.id.login_id)).getText().toString());
		((TextView) dialog.findViewById(R.id.login_pwd)).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits on the user going back to the default; the toast and prefs are checked once that
		// has happened.
		ShelfDrawer.waitFor(driver, () -> user().equals("calrovio user"));

		assertEquals("This device is unregistered.", ShadowToast.getTextOfLatestToast());
		assertEquals("", AppPrefs.getDeviceAliasName(shelf));
		assertTrue(shelf.localListButton.isSelected());
	}

	/** Billing stand-in: lists a book for the user (its package-private hook, set from the test alone). */
	@SuppressWarnings("unchecked")
	private void billingLists(String bookId, String paid, String title) throws Exception {
		// The list is reached by reflection on the private paidBooks field; rows added after
		// sign-in appear only once the shelf asks again, as the refresh in the test does.
		Field rows = StoreServer.class.getDeclaredField("paidBooks");
		rows.setAccessible(true);
		((List<String>) rows.get(store)).add("<book><bookid>" + CalrovioReaderCipher.encrypt(bookId) + "</bookid><gubn>" + paid
				+ "</gubn><title>" + title + "</title><author>Store Author</author><publisher>Store Press</publisher><bookpath>"
				+ CalrovioReaderCipher.encrypt("/books/" + bookId + ".epub") + "</bookpath><bookthumbpath></bookthumbpath>"
				+ "<booksize>2048</booksize></book>");
	}

	/**
	 * Returns -1 for a missing title, which the waitFor conditions test with >= 0.
	 */
	private int row(String title) {
		for (int i = 0; i < shelf.bookList.size(); i++) {
			if (title.equals(shelf.bookList.get(i).title)) {
				return i;
			}
		}
		return -1;
	}

	private View rowView(String title) {
		// getChildAt counts visible children only, so the first visible position is subtracted:
		// row 5 with row 3 at the top is child 2. The row must be on screen.
		return shelf.listView.getChildAt(row(title) - shelf.listView.getFirstVisiblePosition());
	}

	/** Taps the download button of the buy list's row and waits until the row is no longer downloading. */
	private BookItem download(String title) throws Exception {
		rowView(title).findViewById(R.id.download_button).performClick();
		driver.settle(300);
		// row(title) is looked up again on each poll, since the list can be rebuilt while the
		// download runs.
		ShelfDrawer.waitFor(driver, () -> !shelf.listAdapter.downloading && !ShelfDrawer.loading()
				&& row(title) >= 0 && shelf.bookList.get(row(title)).downloadingYn.equals("N"));
		return shelf.bookList.get(row(title));
	}

	@Test
	public void aBookThatIsNotPaidIsRefusedAndAPaidOneIsRefusedByTheLicenceSide() throws Exception {
		signInAndWait();
		billingLists("store-book-1", "N", "Unpaid Book");
		billingLists("store-book-2", "Y", "Paid Book");
		// Refresh makes the shelf fetch the buy list again, picking up both rows just added.
		ShelfDrawer.tap(shelf, R.string.home_menu_refresh);
		ShelfDrawer.waitFor(driver, () -> row("Paid Book") >= 0 && row("Unpaid Book") >= 0 && !ShelfDrawer.loading());

		BookItem unpaid = download("Unpaid Book");
		// The unpaid book is refused with a dialog and stays not downloaded.
		assertEquals(shelf.getString(R.string.book_list_not_buy_book),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("N", unpaid.downloadedYn);

		BookItem paid = download("Paid Book");
		// The paid book gets past the paid check but fails later with a toast, leaving it neither
		// downloaded nor in progress.
		assertEquals(shelf.getString(R.string.open_in_download_error), ShadowToast.getTextOfLatestToast());
		assertEquals("N", paid.downloadedYn);
		assertEquals("N", paid.progressYn);
		// A further settle lets the row be redrawn before its button and progress views are
		// checked.
		driver.settle(300);
		assertEquals(View.VISIBLE, rowView("Paid Book").findViewById(R.id.download_button).getVisibility());
		assertEquals(View.GONE, rowView("Paid Book").findViewById(R.id.download_progress).getVisibility());
		shelf.localListButton.performClick();
		driver.settle(500);
		// A failed download leaves nothing on the local list.
		assertEquals(-1, row("Paid Book"));
	}

	private int bookmarks() {
		// Counts the rows of BOOKMARK_LIST and closes the cursor before returning.
		Cursor cursor = DatabaseHelper.getDatabase(shelf).rawQuery("SELECT BOOKMARK_DATE FROM BOOKMARK_LIST", null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private Activity openSampleBook() throws Exception {
		// The list position comes from row, so Sample Book must be on the current list.
		shelf.listView.performItemClick(null, row("Sample Book"), 0);
		ShelfDrawer.waitFor(driver, () -> driver.front() instanceof ReflowBookOnePage);
		return driver.front();
	}

	@Test
	public void aBookmarkSyncedWhenTheReaderClosesIsReadBackBeforeTheBookOpens() throws Exception {
		signInAndWait();
		// the shelf's book as one of this user's own (a purchased book is stored under its buyer)
		DatabaseHelper.getDatabase(shelf).execSQL("UPDATE BOOK_LIST SET LOGIN_ID = ?", new Object[] { AppPrefs.getLoginId(shelf) });
		shelf.localListButton.performClick();
		ShelfDrawer.waitFor(driver, () -> row("Sample Book") >= 0);

		Activity reader = openSampleBook();
		reader.findViewById(R.id.top_menu_book_mark_off).performClick();
		// Tapping the bookmark button adds one row to BOOKMARK_LIST.
		assertEquals(1, bookmarks());
		// Back (a second one while the pages are still being counted) closes the reader; the shelf then writes the sync
		while (driver.front() == reader) {
			reader.onBackPressed();
			driver.settle(500);
		}
		ShelfDrawer.waitFor(driver, () -> !ShelfDrawer.loading());
		// Once the overlay is gone, a further settle lets the sync finish being written.
		driver.settle(1000);

		// on another device the bookmark is not stored yet
		DatabaseHelper.getDatabase(shelf).execSQL("DELETE FROM BOOKMARK_LIST");
		openSampleBook();
		// The bookmark comes back only from the synced copy, since the local rows were deleted
		// before the book was opened again.
		assertEquals(1, bookmarks());
	}
}
