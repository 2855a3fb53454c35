/*
 * Drives the collection screens through the UI. The launcher brings up the shelf, the drawer's
 * collection item opens BookCollectionList, and a row tap there opens BookCollectionShelfList for
 * one collection. Helpers create collections through the name dialog, read the list's items as
 * names, map an adapter position to its visible row and send raw touch events for dragging. The
 * tests cover creating, refusing, renaming, reordering and deleting collections; adding books to a
 * collection, removing one and opening the other in the reader; and the placeholder row of an
 * empty collection.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.custom.DragNDropListView;
import com.calrovio.epub.reader.entity.BookItem;
import com.calrovio.epub.reader.entity.BookSummary;
import com.calrovio.epub.reader.entity.IconInfo;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.testutil.EpubFiles;
import com.calrovio.epub.testutil.ShelfBooks;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Collections as a user reaches them: the shelf's drawer item, the collection list, and the shelf
 * of one collection. The database outlives a test, so names carry a tag of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class BookCollectionListTest {

	private final String tag = Long.toString(System.nanoTime());
	private final AppDriver driver;

	/**
	 * JUnit makes a new instance for each test, so every test gets its own driver and tag.
	 */
	public BookCollectionListTest() throws Exception {
		driver = new AppDriver();
	}

	/** Launcher, shelf, drawer item "Collections". */
	private BookCollectionList openCollections() throws Exception {
		driver.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(driver.app, AppMainLauncher.class));
		// The launcher is expected to end on the shelf; the cast depends on that.
		BookShelfMain shelf = (BookShelfMain) driver.settle(20000);
		// the action bar's home button opens the drawer
		shadowOf(shelf).clickMenuItem(android.R.id.home);
		idle();
		ListView menu = (ListView) shelf.findViewById(R.id.home_menu_listview);
		// The drawer row is found by its menuId, not by a fixed position; getChildAt(i) matches
		// adapter position i only while the drawer list starts at its first row.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((IconInfo) menu.getAdapter().getItem(i)).menuId == R.string.home_menu_book_collection) {
				menu.performItemClick(menu.getChildAt(i), i, i);
			}
		}
		return (BookCollectionList) driver.settle(5000);
	}

	private void idle() {
		// Advances the main looper by 500 ms, running posted work and anything delayed within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Types the name into the open name dialog and presses its positive button. */
	private void enterName(String name) {
		// The latest dialog must be the name dialog, the one with the collection_name field.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.collection_name)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void create(BookCollectionList list, String name) {
		list.findViewById(R.id.action_new_btn).performClick();
		idle();
		enterName(name);
	}

	private static List<String> names(BookCollectionList list) {
		List<String> out = new ArrayList<String>();
		for (Object item : list.items) {
			// The collection's name is kept in the author field of each BookSummary.
			out.add(((BookSummary) item).author);
		}
		return out;
	}

	private static View row(ListView view, int position) {
		// Turns an adapter position into a child index; a row scrolled out of view gives null.
		return view.getChildAt(position - view.getFirstVisiblePosition());
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Meta state 0; the event is recycled once the view has handled it.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void collectionIsCreatedRenamedReorderedAndDeleted() throws Exception {
		BookCollectionList list = openCollections();
		String first = "First " + tag;
		String second = "Second " + tag;
		create(list, first);
		create(list, second);
		// the search row lists the collections whose name has the words typed
		list.findViewById(R.id.search_button).performClick();
		((EditText) list.findViewById(R.id.search_text_edit_view)).setText(tag);
		idle();
		List<String> found = names(list);
		Collections.sort(found);
		// Sorted first, since the search result's order is not what is checked.
		assertEquals(Arrays.asList(first, second), found);
		list.findViewById(R.id.search_button).performClick();
		idle();

		// a name taken or empty is refused with the screen's message, and the dialog stays
		create(list, first);
		assertEquals(list.getString(R.string.book_collection_duplicated_name_msg), ShadowToast.getTextOfLatestToast());
		// After a refused name the dialog stays open, so enterName can type into it again.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		enterName("");
		assertEquals(list.getString(R.string.book_collection_invalid_name_msg), ShadowToast.getTextOfLatestToast());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The cancelled dialog added nothing: the first name is still listed once.
		assertEquals(1, Collections.frequency(names(list), first));

		// edit mode: the row tapped shows its rename button
		DragNDropListView view = (DragNDropListView) list.findViewById(R.id.book_collection_listview);
		list.findViewById(R.id.action_edit_btn).performClick();
		idle();
		int at = names(list).indexOf(second);
		// In edit mode a tap selects the row, and the selected row shows its rename and delete
		// buttons.
		view.performItemClick(row(view, at), at, at);
		idle();
		row(view, at).findViewById(R.id.book_collection_rename_button).performClick();
		idle();
		// A name that another collection has is refused in the rename dialog too, which stays open
		// for the next name.
		enterName(first);
		assertEquals(list.getString(R.string.book_collection_duplicated_name_msg), ShadowToast.getTextOfLatestToast());
		String renamed = "Renamed " + tag;
		enterName(renamed);
		assertTrue(names(list).contains(renamed));
		assertFalse(names(list).contains(second));

		// drag the selected row onto the other one, then save the order when leaving edit mode
		at = names(list).indexOf(renamed);
		int target = names(list).indexOf(first);
		view.performItemClick(row(view, at), at, at);
		idle();
		View from = row(view, at);
		View to = row(view, target);
		// A single x, 4 pixels right of the name view's left edge, is used for all three events,
		// so the drag only moves vertically, from the middle of the dragged row to the middle of
		// the target row.
		float x = from.findViewById(R.id.book_collection_name).getLeft() + 4;
		touch(view, MotionEvent.ACTION_DOWN, x, from.getTop() + from.getHeight() / 2);
		touch(view, MotionEvent.ACTION_MOVE, x, to.getTop() + to.getHeight() / 2);
		touch(view, MotionEvent.ACTION_UP, x, to.getTop() + to.getHeight() / 2);
		List<String> dragged = names(list);
		// The dragged row now sits at the target's former position.
		assertEquals(target, dragged.indexOf(renamed));
		list.findViewById(R.id.action_done_btn).performClick();
		idle();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		// Leaving edit mode after a drag asks with the reordered message; the positive button
		// saves the order.
		assertEquals(list.getString(R.string.book_collection_reordered_msg), shadowOf(save).getMessage().toString());
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(dragged, names(list));
		// the saved order is the custom sort, also after sorting by name and back
		list.findViewById(R.id.sort_by_name_button).performClick();
		idle();
		list.findViewById(R.id.sort_by_custom_button).performClick();
		idle();
		// Sorting by name and back to custom restores the dragged order, so it was stored.
		assertEquals(dragged, names(list));

		// an empty collection is deleted at once
		for (String name : new String[] { first, renamed }) {
			list.findViewById(R.id.action_edit_btn).performClick();
			idle();
			at = names(list).indexOf(name);
			view.performItemClick(row(view, at), at, at);
			idle();
			row(view, at).findViewById(R.id.book_collection_delete_button).performClick();
			idle();
			assertFalse(names(list).contains(name));
			list.findViewById(R.id.action_done_btn).performClick();
			idle();
		}
	}

	@Test
	public void collectionShelfTakesTwoBooksGivesOneBackAndOpensTheOther() throws Exception {
		BookCollectionList list = openCollections();
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		String[] chapters = { "Some words." };
		// importEpub accepts the list screen as its context and returns each book's id.
		String alpha = ShelfBooks.importEpub(list, EpubFiles.reflowable(new File(dir, "alpha.epub"), "Alpha " + tag, chapters, null));
		String beta = ShelfBooks.importEpub(list, EpubFiles.reflowable(new File(dir, "beta.epub"), "Beta " + tag, chapters, null));
		String name = "Reading " + tag;
		create(list, name);
		DragNDropListView view = (DragNDropListView) list.findViewById(R.id.book_collection_listview);
		int at = names(list).indexOf(name);
		view.performItemClick(row(view, at), at, at);
		BookCollectionShelfList shelf = (BookCollectionShelfList) driver.settle(5000);
		// A collection without books shows one placeholder row whose headerYn is "Y".
		assertEquals("Y", shelf.books.get(0).headerYn);

		// add mode lists the books outside the collection: find ours, select both, add
		shelf.findViewById(R.id.action_add_btn).performClick();
		idle();
		shelf.findViewById(R.id.search_btn).performClick();
		((EditText) shelf.findViewById(R.id.book_search_text)).setText(tag);
		idle();
		// The tag matches only the two books imported above.
		assertEquals(2, shelf.books.size());
		shelf.findViewById(R.id.action_select_all_btn).performClick();
		shelf.findViewById(R.id.action_add_done_btn).performClick();
		driver.settle(3000);
		// editMode 0 means Done left add mode; both books are now in the collection.
		assertEquals(0, shelf.editMode);
		assertEquals(2, shelf.books.size());
		assertTrue(indexOf(shelf.books, alpha) >= 0 && indexOf(shelf.books, beta) >= 0);

		// remove mode: tap Alpha, remove it
		shelf.findViewById(R.id.search_btn).performClick();
		idle();
		shelf.findViewById(R.id.action_remove_btn).performClick();
		idle();
		ListView books = (ListView) shelf.findViewById(R.id.book_collection_shelf_listview);
		at = indexOf(shelf.books, alpha);
		// In remove mode a tap selects the book without opening it.
		books.performItemClick(row(books, at), at, at);
		shelf.findViewById(R.id.action_remove_done_btn).performClick();
		driver.settle(3000);
		assertEquals(1, shelf.books.size());
		assertEquals(beta, shelf.books.get(0).bookId);
		assertTrue(driver.visibleTexts().contains("Beta " + tag));

		// tap Beta: the default user is asked to log in; "Not now" opens the reader
		books.performItemClick(row(books, 0), 0, 0);
		idle();
		// The neutral button is the dialog's "Not now".
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// peek leaves the started intent in place, so getNextStartedActivity can still take it
		// next.
		assertEquals(100, shadowOf(shelf).peekNextStartedActivityForResult().requestCode);
		Intent reader = shadowOf(shelf).getNextStartedActivity();
		assertEquals(ReflowBookOnePage.class.getName(), reader.getComponent().getClassName());
		assertEquals(beta, reader.getStringExtra("intent_book_id"));
		assertEquals(1, reader.getIntExtra("called_from_bookshelf", 0));

		// back on the list the collection counts one book, so deleting it asks first
		shelf.onBackPressed();
		list = (BookCollectionList) driver.settle(3000);
		at = names(list).indexOf(name);
		// progress holds the collection's book count.
		assertEquals(1, ((BookSummary) list.items.get(at)).progress);
		list.findViewById(R.id.action_edit_btn).performClick();
		idle();
		view.performItemClick(row(view, at), at, at);
		idle();
		row(view, at).findViewById(R.id.book_collection_delete_button).performClick();
		idle();
		// With a book inside, delete asks first: the name is still listed until the positive
		// button is pressed.
		assertTrue(names(list).contains(name));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(names(list).contains(name));
	}

	@Test
	public void emptyCollectionsPlaceholderIsNoBookToRemove() throws Exception {
		BookCollectionList list = openCollections();
		String name = "Empty " + tag;
		create(list, name);
		DragNDropListView view = (DragNDropListView) list.findViewById(R.id.book_collection_listview);
		int at = names(list).indexOf(name);
		view.performItemClick(row(view, at), at, at);
		BookCollectionShelfList shelf = (BookCollectionShelfList) driver.settle(5000);

		// remove mode: a tap on the placeholder row selects nothing, so Done just leaves the mode
		shelf.findViewById(R.id.action_remove_btn).performClick();
		idle();
		ListView books = (ListView) shelf.findViewById(R.id.book_collection_shelf_listview);
		// Row 0 is the placeholder, and tapping it leaves selectedCount at 0.
		books.performItemClick(row(books, 0), 0, 0);
		assertEquals(0, shelf.selectedCount);
		shelf.findViewById(R.id.action_remove_done_btn).performClick();
		driver.settle(3000);
		assertEquals(0, shelf.editMode);
		// The placeholder is still the first row after leaving remove mode.
		assertEquals("Y", shelf.books.get(0).headerYn);
	}

	private static int indexOf(ArrayList<BookItem> books, String bookId) {
		for (int i = 0; i < books.size(); i++) {
			if (books.get(i).bookId.equals(bookId)) {
				return i;
			}
		}
		// -1 when no book in the list has that id.
		return -1;
	}
}
