/*
 * Tests importing EPUB files from shared storage through the shelf's drawer. setUp launches the
 * app and waits for the shelf; each test writes files into the Books folder on external storage
 * and then goes through openImportList, tapRow and the import button, as importFrom chains them.
 * The results are read back from the screen, from toasts and from the database through count.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.adapter.HomeMenuAdapter;
import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.database.DatabaseHelper;
import com.calrovio.epub.reader.entity.BookFile;
import com.calrovio.epub.reader.entity.IconInfo;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.testutil.EpubFiles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Import from shared storage: shelf drawer "Import book" → browse to the folder → select → Import. */
@RunWith(RobolectricTestRunner.class)
public class ImportBookListTest {

	private AppDriver driver;
	/**
	 * Tests write their files here before the import list is opened.
	 */
	private File books;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		books = new File(Environment.getExternalStorageDirectory(), "Books");
		driver.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(driver.app, AppMainLauncher.class));
		// Every test starts from the shelf, which has to settle within 20 s.
		assertTrue(driver.settle(20000) instanceof BookShelfMain);
	}

	@Test
	public void importedBookIsShelvedAndOpensWithItsSpineAndToc() throws Exception {
		EpubFiles.reflowable(new File(books, "Harbour Tales.epub"), "Harbour Tales", new String[] { "Ships.", "Storms." }, null);
		ImportBookList list = importFrom("Books", "Harbour Tales.epub");
		// The imported-count view shows the number of books imported in brackets.
		assertEquals("(1)", list.importedCountView.getText().toString());
		Activity shelf = backToShelf(list);
		assertTrue(driver.visibleTexts().toString(), driver.visibleTexts().contains("Harbour Tales"));
		// The import stores the book's row along with its TOC file name.
		assertEquals(1, count("SELECT COUNT(*) FROM BOOK_LIST WHERE TITLE = 'Harbour Tales' AND TOC_NAME = 'toc.ncx'"));

		// the spine and TOC rows are stored when the book is first opened from the shelf
		assertTrue(tapText(shelf.getWindow().getDecorView(), "Harbour Tales"));
		driver.settle(2000);
		// the sign-in question before a book opens: "Not now"
		AlertDialog signIn = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		signIn.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(driver.settle(15000) instanceof ReflowBookOnePage);
		// Two chapters give two spine indexes and two TOC entries whose text begins with "Chapter
		// ".
		assertEquals(2, count("SELECT COUNT(DISTINCT SPINE_INDEX) FROM SPINE_LIST"));
		assertEquals(2, count("SELECT COUNT(DISTINCT TOC_INDEX) FROM TOC_LIST WHERE TEXT LIKE 'Chapter %'"));
	}

	@Test
	public void sameFileImportedTwiceIsRefused() throws Exception {
		EpubFiles.reflowable(new File(books, "Harbour Tales.epub"), "Harbour Tales", new String[] { "Ships." }, null);
		backToShelf(importFrom("Books", "Harbour Tales.epub"));

		// the list opens again in the last folder, with the file marked as on the shelf
		ImportBookList list = openImportList();
		tapRow(list, "Harbour Tales.epub");
		// A file already on the shelf cannot be selected, so Import starts nothing and the book's
		// row stays single.
		assertEquals(0, list.selectedCount);
		list.findViewById(R.id.action_import_btn).performClick();
		driver.settle(3000);
		assertFalse(list.isImporting);
		assertEquals(1, count("SELECT COUNT(*) FROM BOOK_LIST WHERE TITLE = 'Harbour Tales'"));
	}

	@Test
	public void fileThatIsNotAnEpubIsRefused() throws Exception {
		books.mkdirs();
		Files.write(new File(books, "Shopping.epub").toPath(), "milk, eggs".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(books, "notes.txt").toPath(), "not a book".getBytes(StandardCharsets.UTF_8));
		ImportBookList list = openImportList();
		// This list opens outside the Books folder, so the test browses into it; the .txt file has
		// to be absent from the rows.
		tapRow(list, "Books");
		for (int i = 0; i < list.adapter.getCount(); i++) {
			assertFalse(((BookFile) list.adapter.getItem(i)).fileName.equals("notes.txt"));
		}
		tapRow(list, "Shopping.epub");
		list.findViewById(R.id.action_import_btn).performClick();
		driver.settle(5000);
		// A file with an .epub name that is not an EPUB produces this toast, and the imported
		// count stays at (0).
		assertEquals("Shopping.epub could not be imported.", ShadowToast.getTextOfLatestToast());
		assertEquals("(0)", list.importedCountView.getText().toString());
		assertEquals(0, count("SELECT COUNT(*) FROM BOOK_LIST WHERE EPUB_IMPORT_FILE_NAME = 'Shopping.epub'"));
	}

	/** Opens the import list from the shelf, browses into the folder, selects the file and imports it. */
	private ImportBookList importFrom(String folder, String file) throws Exception {
		ImportBookList list = openImportList();
		tapRow(list, folder);
		tapRow(list, file);
		list.findViewById(R.id.action_import_btn).performClick();
		driver.settle(5000);
		return list;
	}

	private ImportBookList openImportList() throws Exception {
		// the action bar's home button opens the drawer
		shadowOf(driver.front()).clickMenuItem(android.R.id.home);
		driver.settle(500);
		ListView menu = (ListView) driver.front().findViewById(R.id.home_menu_listview);
		HomeMenuAdapter adapter = (HomeMenuAdapter) menu.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The import entry is found by its menu string id rather than its position, and
			// clicked through a row built by the adapter.
			if (((IconInfo) adapter.getItem(i)).menuId == R.string.home_menu_import_book) {
				menu.performItemClick(adapter.getView(i, null, menu), i, i);
			}
		}
		return (ImportBookList) driver.settle(5000);
	}

	private Activity backToShelf(ImportBookList list) throws Exception {
		// The import list's home button goes back to the shelf.
		shadowOf(list).clickMenuItem(android.R.id.home);
		Activity shelf = driver.settle(5000);
		assertTrue(shelf instanceof BookShelfMain);
		return shelf;
	}

	private void tapRow(ImportBookList list, String name) throws Exception {
		for (int i = 0; i < list.adapter.getCount(); i++) {
			// Rows match on file name exactly; the row view is built by the adapter for the click,
			// and an AssertionError follows when no row matches.
			if (((BookFile) list.adapter.getItem(i)).fileName.equals(name)) {
				list.fileListView.performItemClick(list.adapter.getView(i, null, list.fileListView), i, i);
				driver.settle(500);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Taps the view showing the text, or the row of the list that holds it. */
	private static boolean tapText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
				if (v.hasOnClickListeners()) {
					return v.performClick();
				}
				if (v.getParent() instanceof ListView) {
					ListView list = (ListView) v.getParent();
					int position = list.getPositionForView(v);
					return list.performItemClick(v, position, list.getItemIdAtPosition(position));
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tapText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private int count(String sql) {
		// Returns the first column of the first row, and the cursor is closed even when the read
		// fails.
		Cursor c = DatabaseHelper.getDatabase(driver.app).rawQuery(sql, null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}
}
