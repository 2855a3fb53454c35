package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Import from shared storage: drawer "Import book" → browse → select → Import → shelf. */
@RunWith(RobolectricTestRunner.class)
public class ImportBookListTest {

	private AppDriver driver;
	private File books;

	@Before
	public void setUp() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		driver = new AppDriver();
		books = new File(Environment.getExternalStorageDirectory(), "Books");
		driver.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(driver.app, AppMainLauncher.class));
		assertTrue(driver.settle(20000) instanceof BookShelfMain);
	}

	@Test
	public void importedBookIsShelvedWithItsRows() throws Exception {
		EpubFiles.reflowable(new File(books, "Harbour Tales.epub"), "Harbour Tales", new String[] { "Ships.", "Storms." }, null);
		ImportBookList list = openImportList();
		tapRow(list, "Books");
		tapRow(list, "Harbour Tales.epub");
		System.out.println("DBG sel " + list.selectedCount + " " + driver.visibleTexts() + list.findViewById(R.id.action_import_btn));
		list.findViewById(R.id.action_import_btn).performClick();
		driver.settle(10000);
		System.out.println("DBG after " + driver.visibleTexts() + " toast " + ShadowToast.getTextOfLatestToast());
		assertEquals("(1)", list.importedCountView.getText().toString());
		shadowOf(list).clickMenuItem(android.R.id.home);
		Activity shelf = driver.settle(10000);
		assertTrue(shelf instanceof BookShelfMain);
		assertTrue(driver.visibleTexts().toString(), driver.visibleTexts().contains("Harbour Tales"));
		assertEquals(1, count("SELECT COUNT(*) FROM BOOK_LIST WHERE TITLE = 'Harbour Tales' AND TOC_NAME = 'toc.ncx'"));

		// opening it from the shelf stores the spine and TOC rows that the parser finds
		tapText(shelf.getWindow().getDecorView(), "Harbour Tales");
		driver.settle(15000);
		System.out.println("DBG reader " + driver.front() + driver.visibleTexts());
		assertEquals(2, count("SELECT COUNT(DISTINCT SPINE_INDEX) FROM SPINE_LIST"));
		assertEquals(2, count("SELECT COUNT(DISTINCT TOC_INDEX) FROM TOC_LIST"));
	}

	private ImportBookList openImportList() throws Exception {
		// the action bar's home button opens the drawer
		shadowOf(driver.front()).clickMenuItem(android.R.id.home);
		driver.settle(1000);
		ListView menu = (ListView) driver.front().findViewById(R.id.home_menu_listview);
		HomeMenuAdapter adapter = (HomeMenuAdapter) menu.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((IconInfo) adapter.getItem(i)).menuId == R.string.home_menu_import_book) {
				System.out.println("DBG click " + i + " " + menu.performItemClick(adapter.getView(i, null, menu), i, i));
			}
		}
		driver.settle(10000);
		System.out.println("DBG front " + driver.front() + " " + driver.visibleTexts());
		return (ImportBookList) driver.front();
	}

	private void tapRow(ImportBookList list, String name) throws Exception {
		for (int i = 0; i < list.adapter.getCount(); i++) {
			if (((BookFile) list.adapter.getItem(i)).fileName.equals(name)) {
				list.fileListView.performItemClick(list.adapter.getView(i, null, list.fileListView), i, i);
				driver.settle(1000);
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
		Cursor c = DatabaseHelper.getDatabase(driver.app).rawQuery(sql, null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}
}
