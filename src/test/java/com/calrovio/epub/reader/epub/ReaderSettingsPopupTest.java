package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.TextView;

import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.DatabaseHelper;
import com.calrovio.epub.start.AppDriver;
import com.compassmedia.epub.reader.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The display settings popup (Aa) of the reflowable readers. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsPopupTest {

	/** Opens the one-page reader, paginates the book (3, 2, 2 pages) and goes to chapter 2, page 2 (book page 5). */
	private static ReflowBookOnePage openAtChapterTwo(AppDriver driver) throws Exception {
		ReflowBookOnePage reader = (ReflowBookOnePage) ReflowBooks.openFromShelf(driver, 2);
		ReflowBooks.finishChapter(reader.currentWebView(), 3);
		ReflowBooks.paginate(reader.pageWebView, 3, 2, 2);
		for (int i = 0; i < 4; i++) {
			ReflowBooks.tap(reader.currentWebView(), 0.9f);
		}
		return reader;
	}

	/** Shows the menus (a tap in the middle of the page) and opens the popup with the Aa button. */
	private static ReaderSettingsPopup openPopup(ReflowBookOnePage reader) throws Exception {
		ReflowBooks.tap(reader.currentWebView(), 0.5f);
		reader.findViewById(R.id.top_menu_option).performClick();
		ReflowBooks.idle();
		assertTrue(reader.dictionaryPopup.isPopupShowing());
		return reader.dictionaryPopup;
	}

	@Test
	public void fontSizeChangeLaysTheBookOutAgainAtTheSamePlace() throws Exception {
		AppDriver driver = new AppDriver();
		ReflowBookOnePage reader = openAtChapterTwo(driver);
		ReflowWebView view = reader.currentWebView();
		ShadowWebView.LoadDataWithBaseURL before = shadowOf(view).getLastLoadDataWithBaseURL();
		int fontSize = reader.bookInfo.fontSize;

		ReaderSettingsPopup popup = openPopup(reader);
		popup.popupWindow.getContentView().findViewById(R.id.font_size_plus).performClick();
		popup.dismissPopup();
		driver.settle(3000);

		// the new size is stored with the position, and chapter 2 is laid out again in it
		Cursor c = DatabaseHelper.getDatabase(driver.app).rawQuery("SELECT NOW_FONT_SIZE FROM BOOK_LIST WHERE TITLE = ?",
				new String[] { ReflowBooks.TITLE });
		c.moveToFirst();
		assertEquals(fontSize + 1, c.getInt(0));
		c.close();
		assertNotSame(before, shadowOf(view).getLastLoadDataWithBaseURL());
		assertTrue(ReflowBooks.loadedUrl(view).endsWith("/chapter2.xhtml"));
		assertEquals(PathConfig.fontScaleSteps[fontSize + 1], view.getSettings().getTextZoom());

		// larger text: 4, 3 and 3 pages; the reader stays on page 2 of chapter 2, now book page 6
		ReflowBooks.finishChapter(view, 3);
		ReflowBooks.paginate(reader.pageWebView, 4, 3, 3);
		assertEquals(1, reader.bookInfo.spineIndex);
		assertEquals(2, view.getSpinePage());
		assertEquals(10, reader.getBookTotalPage());
		assertEquals("6", ((TextView) reader.findViewById(R.id.reading_bar_current_page)).getText().toString());
	}

	@Test
	public void popupOpenedAgainListsTheFontsOnce() throws Exception {
		ReflowBookOnePage reader = openAtChapterTwo(new AppDriver());
		ReaderSettingsPopup popup = openPopup(reader);
		popup.dismissPopup();
		reader.findViewById(R.id.top_menu_option).performClick();
		ReflowBooks.idle();

		assertTrue(popup.isPopupShowing());
		assertEquals(1, popup.fontListContainer.getChildCount());
	}

	@Test
	public void pageModeChangeReopensTheBookInTheOtherReader() throws Exception {
		AppDriver driver = new AppDriver();
		ReflowBookOnePage reader = openAtChapterTwo(driver);
		ReaderSettingsPopup popup = openPopup(reader);
		popup.popupWindow.getContentView().findViewById(R.id.config_scroll_page).performClick();
		driver.settle(8000);

		// the reader closed with reload=1; the shelf opened the book again, in the scroll reader
		assertTrue(reader.isFinishing());
		assertEquals(4, AppPrefs.getPageConfig(driver.app));
		ReflowBookScrollPage scroll = (ReflowBookScrollPage) driver.front();
		assertTrue(ReflowBooks.loadedUrl(scroll.currentWebView()).endsWith("/chapter2.xhtml"));
		ReflowBooks.finishChapter(scroll.currentWebView(), 2);
		assertEquals(1, scroll.bookInfo.spineIndex);
		assertEquals(2, scroll.currentWebView().getSpinePage());
	}
}
