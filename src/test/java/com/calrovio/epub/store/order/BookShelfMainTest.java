/*
 * Drives the real activities through AppDriver, from the launcher to the bookshelf, and checks
 * what the shelf does: first-start defaults, the bundled book's import, sorting, the grid of
 * covers, search, the buy list, deletion in edit mode, the navigation drawer, opening a book and
 * the double Back exit. A fresh AppDriver before each test drops the cached database instance and
 * preferences, so each test starts like a new install; tests that simulate a restart create a
 * second driver mid-test. Extra books come from EpubFiles through ShelfBooks.importEpub, and
 * driver.settle runs the main looper and waits for worker threads until nothing changes.
 */
package com.calrovio.epub.store.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.BookItem;
import com.calrovio.epub.reader.entity.BorderSettings;
import com.calrovio.epub.reader.entity.IconInfo;
import com.calrovio.epub.reader.epub.AboutPopup;
import com.calrovio.epub.reader.epub.BookCollectionList;
import com.calrovio.epub.reader.epub.ImportBookList;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.epub.Settings;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.opds.view.OpdsCatalogList;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.testutil.EpubFiles;
import com.calrovio.epub.testutil.ShelfBooks;
import com.compassmedia.epub.reader.app.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start from the launcher and the shelf's own jobs, through the real activities. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfMainTest {

	/** The bundled book's id: its encrypted file name. */
	private static final String SAMPLE_ID = DrmUtil.encrypt("sample_book.epub");

	/**
	 * Replaced mid-test where a test simulates the app's process starting again.
	 */
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		// The constructor also mounts shared storage and grants the manifest's permissions, which
		// the first-start import needs.
		driver = new AppDriver();
	}

	/** From the launcher icon to the shelf, once the bundled book is listed. */
	private BookShelfMain startApp() throws Exception {
		// The shelf only counts as ready once the bundled book's import has listed it; waitFor
		// keeps settling until then.
		BookShelfMain shelf = ShelfDrawer.start(driver);
		ShelfDrawer.waitFor(driver, () -> titles(shelf).contains("Sample Book"));
		return shelf;
	}

	/** The books of the shelf's list, in order, without the header row. */
	private static List<String> titles(BookShelfMain shelf) {
		// bookList mixes header rows with books; row 0 is a header, which is why the first book
		// sits at index 1.
		List<String> out = new ArrayList<>();
		for (BookItem item : shelf.bookList) {
			if (!"Y".equals(item.headerYn)) {
				out.add(item.title);
			}
		}
		return out;
	}

	/** Puts a book on the shelf as the import screen does. */
	private void importBook(String title) throws Exception {
		// Spaces become underscores, so "Mango Tales" is stored as Mango_Tales.epub; that name,
		// encrypted, is the id checked after deletion.
		File file = new File(driver.app.getCacheDir(), title.replace(' ', '_') + ".epub");
		// A null result fails the test here, before the list assertions could fail less clearly.
		assertNotNull(ShelfBooks.importEpub(driver.app, EpubFiles.reflowable(file, title, new String[] { "Words." }, null)));
	}

	private void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		// Half a second of settling lets the click's work, and any activity it starts, finish
		// before the caller asserts.
		driver.settle(500);
	}

	/** Draws the window as the screen's frames would, so that the drawer's slide runs. */
	private static void frames(Activity activity) {
		// A 1x1 bitmap is enough: only the draw calls drive the animation, not the pixels.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// Twenty frames 50 ms apart give the slide one second of looper time.
		for (int i = 0; i < 20; i++) {
			activity.getWindow().getDecorView().draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static boolean drawerOpen(BookShelfMain shelf) {
		return shelf.drawerLayout.isDrawerOpen(shelf.homeMenuList);
	}

	@Test
	public void firstStartSetsTheDefaultsAndGoesFromTheLauncherToTheShelf() throws Exception {
		// Started directly rather than through ShelfDrawer, so the launcher can be inspected
		// before it moves on.
		Activity launcher = driver.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(driver.app, AppMainLauncher.class));
		assertTrue(AppPrefs.isFirstExec(launcher));
		// a phone-sized screen (under 7 inches) reads one page at a time
		assertEquals(2, AppPrefs.getPageConfig(launcher));
		// The default book background for a first start.
		assertEquals(3, AppPrefs.getBookBackground(launcher));
		// The login id is kept encrypted; decrypted it is the default user.
		assertEquals("calrovio user", DrmUtil.decrypt(AppPrefs.getLoginId(launcher)));
		// the splash stays up for 1250 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// 1000 of the 1250 ms have passed, so the shelf has not been started yet.
		assertNull(shadowOf(launcher).peekNextStartedActivity());
		// Continues on the same driver: the splash finishes and the shelf comes up.
		BookShelfMain shelf = startApp();
		assertTrue(driver.visibleTexts().containsAll(Arrays.asList("Bought books", "My books", "Recent", "Title", "Author")));
		assertTrue(shelf.localListButton.isSelected());
	}

	@Test
	public void aTabletGetsTwoPagesAndALongPressOnTheSixthCoverOfARowStartsEditMode() throws Exception {
		// 1280x800 dp at mdpi is 8 x 5 inches, about 9.4 inches across, above the 7-inch cutoff,
		// so the page config becomes 3 rather than 2.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-mdpi");
		BookShelfMain shelf = startApp();
		assertEquals(3, AppPrefs.getPageConfig(shelf));
		// With the bundled book that makes five books, which with the collections cell fill the
		// six slots of the first row.
		for (String title : new String[] { "Book B", "Book C", "Book D", "Book E" }) {
			importBook(title);
		}
		click(shelf, R.id.list_thumb_btn);
		click(shelf, R.id.sort_title_btn);
		// the collections cell and five covers: the last one is "Sample Book"
		View row = shelf.gridView.getChildAt(0);
		// Sorted by title, Sample Book is the fifth book and takes the outer slot, the sixth in
		// the order left, top, right, bottom, inner, outer.
		assertEquals("Sample Book", ((BorderSettings) shelf.gridAdapter.getItem(0)).outerBorder.title);
		// bookthumb_6_book is the view of that sixth slot.
		row.findViewById(R.id.bookthumb_6_book).performLongClick();
		driver.settle(500);
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.book_shelf_action_bar_edit_layout).getVisibility());
		// Edit mode opens on the shelf itself; no other activity starts.
		assertTrue(driver.front() == shelf);
	}

	@Test
	public void theBundledBookIsImportedOnFirstStartAndListed() throws Exception {
		BookShelfMain shelf = startApp();
		// Index 1, because row 0 is the header.
		BookItem book = shelf.bookList.get(1);
		assertEquals(SAMPLE_ID, book.bookId);
		assertEquals("Sample Author", book.author);
		// stored for the default user, so it is the user's own book
		assertEquals(DrmUtil.encrypt("calrovio user"), book.loginId);
		// The bundled book is marked selectable.
		assertEquals(1, book.selectable);
		assertTrue(driver.visibleTexts().contains("Sample Book"));
		// The book is unpacked into epubDir, package document included.
		assertTrue(new File(book.epubDir, "OEBPS/content.opf").isFile());
		assertEquals(1, AppPrefs.getBooksSetting(shelf));
		// No epub_src2 folder remains under the app's root on shared storage.
		assertFalse(new File(FileUtil.getExternalStoragePath() + PathConfig.rootPath + "/epub_src2").exists());
	}

	@Test
	public void theShelfListsGridsSortsSearchesAndSwitchesToTheBuyList() throws Exception {
		BookShelfMain shelf = startApp();
		importBook("Apple Tales");
		importBook("Mango Tales");
		click(shelf, R.id.sort_recent_btn);
		// Most recent first: the last import, then the earlier one, then the bundled book.
		assertEquals(Arrays.asList("Mango Tales", "Apple Tales", "Sample Book"), titles(shelf));
		assertEquals(View.VISIBLE, shelf.listView.getVisibility());
		assertTrue(driver.visibleTexts().containsAll(Arrays.asList("Mango Tales", "Apple Tales", "Sample Book")));
		click(shelf, R.id.sort_title_btn);
		assertEquals(Arrays.asList("Apple Tales", "Mango Tales", "Sample Book"), titles(shelf));
		assertTrue(shelf.titleButton.isSelected());
		click(shelf, R.id.sort_author_btn);
		// Sample Author sorts before the author shared by both imports, which then appear Apple
		// before Mango.
		assertEquals(Arrays.asList("Sample Book", "Apple Tales", "Mango Tales"), titles(shelf));

		// the grid: shelf rows of covers after the collections cell, in the same order
		click(shelf, R.id.list_thumb_btn);
		assertEquals(View.VISIBLE, shelf.gridView.getVisibility());
		// The list is hidden as INVISIBLE, not GONE, while the grid shows.
		assertEquals(View.INVISIBLE, shelf.listView.getVisibility());
		List<String> cells = new ArrayList<>();
		// Each grid item is one shelf row of up to six cells; null cells are empty slots, so
		// flattening the rows gives the shelf's order.
		for (int i = 0; i < shelf.gridAdapter.getCount(); i++) {
			BorderSettings row = (BorderSettings) shelf.gridAdapter.getItem(i);
			for (BookItem cell : new BookItem[] { row.leftBorder, row.topBorder, row.rightBorder, row.bottomBorder, row.innerBorder, row.outerBorder }) {
				if (cell != null) {
					cells.add(cell.title);
				}
			}
		}
		// The collections cell comes first, then the author order from above.
		assertEquals(Arrays.asList("Collections", "Sample Book", "Apple Tales", "Mango Tales"), cells);
		click(shelf, R.id.list_thumb_btn);
		assertEquals(View.VISIBLE, shelf.listView.getVisibility());

		// the search box filters on title and author, in any case
		click(shelf, R.id.search_btn);
		((EditText) shelf.findViewById(R.id.book_search_text)).setText("mango");
		// Settling lets the filter that follows the text change run.
		driver.settle(500);
		// The lowercase query matches Mango Tales.
		assertEquals(Arrays.asList("Mango Tales"), titles(shelf));
		((EditText) shelf.findViewById(R.id.book_search_text)).setText("Test Author");
		driver.settle(500);
		// Both imports share that author; Sample Book, by Sample Author, does not match.
		assertEquals(Arrays.asList("Apple Tales", "Mango Tales"), titles(shelf));
		click(shelf, R.id.search_btn);
		// Closing the search box restores all three books.
		assertEquals(3, titles(shelf).size());

		// the buy list (nothing bought) and back to the books on this device
		click(shelf, R.id.buy_list_btn);
		// Room kind 1 is the buy list; kind 2, set below, is the books on this device.
		assertEquals(1, AppPrefs.getBookRoomKind(shelf));
		// With nothing bought, bookList holds a single row.
		assertEquals(1, shelf.bookList.size());
		// Edit mode cannot be entered from the buy list.
		assertEquals(View.INVISIBLE, shelf.findViewById(R.id.action_edit_btn).getVisibility());
		click(shelf, R.id.local_list_btn);
		assertEquals(2, AppPrefs.getBookRoomKind(shelf));
		assertEquals(3, titles(shelf).size());
	}

	@Test
	public void editModeSelectsAndDeletesBooksWithTheirFolders() throws Exception {
		BookShelfMain shelf = startApp();
		importBook("Mango Tales");
		click(shelf, R.id.sort_title_btn);
		assertEquals(Arrays.asList("Mango Tales", "Sample Book"), titles(shelf));
		// Taken before deletion so the folder's removal can be checked afterwards.
		String mangoDir = shelf.bookList.get(1).epubDir;

		// a long press on a book starts edit mode; taps select
		shelf.listView.getOnItemLongClickListener().onItemLongClick(shelf.listView, null, 1, 1);
		// The edit action bar shows once edit mode starts.
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.book_shelf_action_bar_edit_layout).getVisibility());
		// In edit mode an item click toggles selection, and the delete badge counts it.
		shelf.listView.performItemClick(null, 1, 1);
		assertEquals("1", ((TextView) shelf.findViewById(R.id.action_delete_btn_badge)).getText().toString());
		// Select all marks both books and leaves the header row out, giving 2.
		click(shelf, R.id.action_select_all_btn);
		assertEquals(2, shelf.selectedCount);
		click(shelf, R.id.action_unselect_all_btn);
		assertEquals(0, shelf.selectedCount);
		// Mango Tales is at position 1 again and is the only book selected.
		shelf.listView.performItemClick(null, 1, 1);
		click(shelf, R.id.action_delete_btn);
		// Deletion happens only after the confirmation dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// waitFor keeps settling until one book is left.
		ShelfDrawer.waitFor(driver, () -> titles(shelf).size() == 1);
		assertEquals(Arrays.asList("Sample Book"), titles(shelf));
		assertFalse(new File(mangoDir).exists());
		// No row remains under Mango_Tales.epub's encrypted id.
		assertEquals(0, shelf.bookRepository.getBookCount(DrmUtil.encrypt("Mango_Tales.epub")));

		// select all with one book left selects that book
		click(shelf, R.id.action_select_all_btn);
		// With one book left, select all counts exactly one.
		assertEquals(1, shelf.selectedCount);
		click(shelf, R.id.action_delete_btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShelfDrawer.waitFor(driver, () -> titles(shelf).isEmpty());
		// The bundled book's row is gone as well.
		assertEquals(0, shelf.bookRepository.getBookCount(SAMPLE_ID));

		// Back leaves edit mode; the bundled book is not imported again on the next start
		shelf.onBackPressed();
		// Back hides the edit bar rather than leaving the shelf.
		assertEquals(View.INVISIBLE, shelf.findViewById(R.id.book_shelf_action_bar_edit_layout).getVisibility());
		// The second driver drops only caches held in memory; what the first run wrote stays, and
		// settle(2000) gives any import time to appear.
		driver = new AppDriver();
		BookShelfMain next = ShelfDrawer.start(driver);
		driver.settle(2000);
		assertTrue(titles(next).isEmpty());
	}

	@Test
	public void theDrawerListsItsItemsAndEachOpensItsScreenOrDialog() throws Exception {
		BookShelfMain shelf = startApp();
		// the action bar's home button
		MenuItem home = new RoboMenuItem(android.R.id.home);
		// The home button toggles the drawer open.
		shelf.onOptionsItemSelected(home);
		// The drawer's slide completes only as frames are drawn.
		frames(shelf);
		assertTrue(drawerOpen(shelf));
		List<String> items = new ArrayList<>();
		for (int i = 0; i < shelf.homeMenuAdapter.getCount(); i++) {
			// The drawer's entries in order, read from the adapter rather than the screen.
			items.add(((IconInfo) shelf.homeMenuAdapter.getItem(i)).title);
		}
		assertEquals(Arrays.asList("Log in", "Refresh", "Import books", "Collections", "OPDS catalogs", "Settings", "How to use",
				"Contact us", "Unregister device", "EPUB authoring"), items);
		// Back closes it
		shelf.onBackPressed();
		frames(shelf);
		assertFalse(drawerOpen(shelf));

		// the menu key
		shelf.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The first menu key press opens the drawer.
		frames(shelf);
		assertTrue(drawerOpen(shelf));
		// A second press closes it again.
		shelf.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		frames(shelf);
		assertFalse(drawerOpen(shelf));

		// a swipe from the left edge
		long t = SystemClock.uptimeMillis();
		// Halfway down the drawer layout.
		float y = shelf.drawerLayout.getHeight() / 2f;
		// Touch down at x=2, inside the left edge where the drawer can be dragged out.
		shelf.drawerLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
		// Moves in 20 px steps up to x=400, 20 ms apart.
		for (int x = 20; x <= 400; x += 20) {
			shelf.drawerLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// Lifted at x=400, 420 ms after touch down, far enough to leave the drawer open.
		shelf.drawerLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, 400, y, 0));
		frames(shelf);
		assertTrue(drawerOpen(shelf));
		// The drawer is closed again before the item taps below.
		shelf.onBackPressed();
		frames(shelf);

		// Parallel arrays: each drawer string goes with the activity class its tap must bring to
		// the front.
		Class<?>[] screens = { ImportBookList.class, BookCollectionList.class, OpdsCatalogList.class, Settings.class, AboutPopup.class };
		int[] screenItems = { R.string.home_menu_import_book, R.string.home_menu_book_collection, R.string.home_menu_opds_catalog,
				R.string.home_menu_app_settings, R.string.home_menu_how_to_use };
		for (int i = 0; i < screens.length; i++) {
			ShelfDrawer.tap(shelf, screenItems[i]);
			assertEquals(screens[i], driver.settle(2000).getClass());
			// Finishing the screen lets settle drop it and resume the shelf beneath.
			driver.front().finish();
			driver.settle(1000);
			assertEquals(shelf, driver.front());
		}
		ShelfDrawer.tap(shelf, R.string.home_menu_send_contacts_mail);
		// Contact us starts an ACTION_VIEW intent instead of one of the app's screens; it is read
		// straight from the shelf's shadow.
		assertEquals(Intent.ACTION_VIEW, shadowOf(shelf).getNextStartedActivity().getAction());

		// the default user is asked to log in (Log in, Refresh) and to log in before unregistering
		for (int menuId : new int[] { R.string.home_menu_login, R.string.home_menu_refresh }) {
			// Clearing the recorded dialogs makes the next lookup return this tap's dialog.
			ShadowDialog.reset();
			ShelfDrawer.tap(shelf, menuId);
			AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
			// The login_id field marks it as the login dialog.
			assertNotNull(login.findViewById(R.id.login_id));
			login.dismiss();
		}
		ShelfDrawer.tap(shelf, R.string.home_menu_device_unregister);
		// Unregistering without a login gives only the message asking for one.
		assertEquals(shelf.getString(R.string.device_unregister_need_to_login),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShelfDrawer.tap(shelf, R.string.home_menu_epub_authoring);
		// The device_nick field marks the authoring dialog.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.device_nick));
	}

	@Test
	public void aTappedBookOpensInTheReaderAndTheLastBookReopensOnTheNextStart() throws Exception {
		BookShelfMain shelf = startApp();
		// the default user is offered a login first; "Don't ask again" opens the book and keeps the choice
		shelf.listView.performItemClick(null, 1, 1);
		// Tapping a book as the default user first shows a login offer.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button is the one labelled "Don't ask again".
		assertEquals(shelf.getString(R.string.login_for_book_open_dont_ask), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// settle returns the activity in front, here the reader.
		Activity reader = driver.settle(3000);
		assertEquals(ReflowBookOnePage.class, reader.getClass());
		assertEquals(SAMPLE_ID, reader.getIntent().getStringExtra("intent_book_id"));
		// The reader is told it was opened from the shelf.
		assertEquals(1, reader.getIntent().getIntExtra("called_from_bookshelf", 0));
		// The opened book's id is kept as the book to continue.
		assertEquals(SAMPLE_ID, AppPrefs.getContinueBookId(reader));

		// the app is gone while reading; the next start skips the splash and reopens the book
		driver = new AppDriver();
		// Same launcher start as a first run, now with the continue-book id stored.
		Activity launcher = driver.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(driver.app, AppMainLauncher.class));
		// Right after start the launcher has already asked for the shelf, with no splash wait.
		assertEquals(BookShelfMain.class.getName(), shadowOf(launcher).peekNextStartedActivity().getComponent().getClassName());
		// The shelf then opens the reader on the continued book.
		ShelfDrawer.waitFor(driver, () -> driver.front() instanceof ReflowBookOnePage);
		assertEquals(SAMPLE_ID, driver.front().getIntent().getStringExtra("intent_book_id"));
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesTheApp() throws Exception {
		BookShelfMain shelf = startApp();
		shelf.onBackPressed();
		// A first Back only shows the exit toast.
		assertEquals(shelf.getString(R.string.alert_double_click_to_exit), ShadowToast.getTextOfLatestToast());
		// too slow: the first press has expired
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		// After the 2.1 s pause this press does not close the shelf.
		shelf.onBackPressed();
		driver.settle(500);
		assertFalse(shelf.isFinishing());
		// A second press right after it leaves the app.
		shelf.onBackPressed();
		driver.settle(500);
		// the launcher is brought back with APP_FINISH_ALL and closes the app
		assertEquals(1, driver.stack.size());
		assertTrue(shelf.isDestroyed());
		assertTrue(driver.front() instanceof AppMainLauncher);
		assertTrue(driver.front().isFinishing());
	}
}
