/*
 * Drives the one-page reader through the ReflowBooks helpers: each test opens the three-chapter
 * book from the shelf in page mode 2, then stands in for the page scripts by reporting chapter
 * lengths and the background pagination's answers. It then checks page turns, book page numbers,
 * seek-bar jumps, stored positions, bookmarks and the picture and table lists. A chapter's length
 * has to be reported with finishChapter before taps can turn its pages. Book totals appear only
 * once paginate has answered for every chapter.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrovio.epub.reader.custom.PageJavaScriptInterface;
import com.calrovio.epub.reader.custom.PageWebView;
import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.store.order.BookShelfMain;
import com.compassmedia.epub.reader.app.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The one-page reflowable reader (page mode 2), opened from the shelf. */
@RunWith(RobolectricTestRunner.class)
public class ReflowBookOnePageTest {

	/** Opens the book and paginates it: chapters of 3, 2 and 2 pages. */
	private static ReflowBookOnePage openPaginated(AppDriver driver) throws Exception {
		// The shown chapter is measured first; paginate then answers for chapters 1 to 3 in order,
		// so the book has 3 + 2 + 2 = 7 pages.
		ReflowBookOnePage reader = (ReflowBookOnePage) ReflowBooks.openFromShelf(driver, 2);
		ReflowBooks.finishChapter(reader.currentWebView(), 3);
		ReflowBooks.paginate(reader.pageWebView, 3, 2, 2);
		return reader;
	}

	/**
	 * The cast fails if the id does not name a TextView.
	 */
	private static String text(ReflowBookOnePage reader, int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	@Test
	public void readsChapterOneAndTurnsIntoChapterTwo() throws Exception {
		AppDriver driver = new AppDriver();
		ReflowBookOnePage reader = (ReflowBookOnePage) ReflowBooks.openFromShelf(driver, 2);
		ReflowWebView view = reader.currentWebView();
		assertTrue(ReflowBooks.loadedUrl(view).endsWith("/chapter1.xhtml"));
		assertTrue(ReflowBooks.loadedText(view).contains(ReflowBooks.CHAPTERS[0]));

		// the page script measures the chapter: 3 pages
		ReflowBooks.finishChapter(view, 3);
		// The script reported 3 × htmlUnitWidth, which the view divides back into 3 pages.
		assertEquals(3, view.getSpineTotalPage());

		// the background pagination gives the book's pages
		ReflowBooks.paginate(reader.pageWebView, 3, 2, 2);
		assertEquals(7, reader.getBookTotalPage());
		// The total label keeps its leading " / " so it can sit after the current page number.
		assertEquals(" / 7", text(reader, R.id.reading_bar_total_page));

		// taps on the right edge turn the page; past the chapter's end comes chapter 2
		ReflowBooks.tap(view, 0.9f);
		ReflowBooks.tap(view, 0.9f);
		assertEquals(3, view.getSpinePage());
		ReflowBooks.tap(view, 0.9f);
		// The view is read again so the checks follow whichever view currentWebView now returns.
		view = reader.currentWebView();
		assertTrue(ReflowBooks.loadedUrl(view).endsWith("/chapter2.xhtml"));
		assertTrue(ReflowBooks.loadedText(view).contains(ReflowBooks.CHAPTERS[1]));
		assertEquals(1, reader.bookInfo.spineIndex);
		assertEquals(1, reader.bookInfo.spinePage);
		// Book page 4 is the 3 pages of chapter 1 plus page 1 of chapter 2.
		assertEquals("4", text(reader, R.id.reading_bar_current_page));
	}

	@Test
	public void chapterLeftOutOfTheContentsStillCountsItsPages() throws Exception {
		AppDriver driver = new AppDriver();
		// the table of contents names chapters 1 and 2 only
		String ncx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head></head><navMap>"
				+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Chapter 1</text></navLabel><content src=\"chapter1.xhtml\"/></navPoint>"
				+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Chapter 2</text></navLabel><content src=\"chapter2.xhtml\"/></navPoint></navMap></ncx>";
		// Mapped by its path in the archive, this toc.ncx replaces the book's own.
		Map<String, Object> extra = new HashMap<String, Object>();
		extra.put("OEBPS/toc.ncx", ncx);
		ReflowBookOnePage reader = (ReflowBookOnePage) ReflowBooks.openFromShelf(driver, 2, extra);
		ReflowBooks.finishChapter(reader.currentWebView(), 3);
		ReflowBooks.paginate(reader.pageWebView, 3, 2, 2);
		// The total is still 3 + 2 + 2, so chapter 3 counts although the contents omit it.
		assertEquals(7, reader.getBookTotalPage());
		assertEquals(" / 7", text(reader, R.id.reading_bar_total_page));
	}

	@Test
	public void seekBarJumpsToThePage() throws Exception {
		AppDriver driver = new AppDriver();
		ReflowBookOnePage reader = openPaginated(driver);
		SeekBar bar = (SeekBar) reader.findViewById(R.id.page_navi_seekbar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();

		// drag to book page 6 (chapter 3, page 1) and let go
		listener.onStartTrackingTouch(bar);
		// Progress is (page − 1) × interval, so 5 × interval is book page 6: 3 + 2 pages come
		// before chapter 3. The label follows the drag before the bar is let go.
		bar.setProgress(5 * reader.tocList.get(0).interval);
		assertEquals("6 / 7", text(reader, R.id.page_navi_page_number));
		listener.onStopTrackingTouch(bar);
		ReflowBooks.idle();
		ReflowWebView view = reader.currentWebView();
		assertTrue(ReflowBooks.loadedUrl(view).endsWith("/chapter3.xhtml"));
		// The jump loads chapter 3, so its length (2 pages) must be reported before its page can
		// be checked.
		ReflowBooks.finishChapter(view, 2);
		assertEquals(2, reader.bookInfo.spineIndex);
		assertEquals(1, view.getSpinePage());
		assertEquals("6", text(reader, R.id.reading_bar_current_page));

		// within the chapter: page 7 without a new load
		listener.onStartTrackingTouch(bar);
		// 6 × interval is book page 7, page 2 of chapter 3; the same view only scrolls, so no
		// finishChapter is needed.
		bar.setProgress(6 * reader.tocList.get(0).interval);
		listener.onStopTrackingTouch(bar);
		ReflowBooks.idle();
		assertEquals(2, view.getSpinePage());
		assertEquals("7", text(reader, R.id.reading_bar_current_page));
	}

	@Test
	public void backStoresThePositionAndTheShelfReopensThere() throws Exception {
		AppDriver driver = new AppDriver();
		ReflowBookOnePage reader = openPaginated(driver);
		// Book pages 2 and 3, then chapter 2 page 1 (book page 4) and page 2 (book page 5).
		for (int i = 0; i < 4; i++) {
			ReflowBooks.tap(reader.currentWebView(), 0.9f);
		}
		assertEquals(1, reader.bookInfo.spineIndex);
		assertEquals(2, reader.bookInfo.spinePage);

		reader.onBackPressed();
		driver.settle(5000);
		assertTrue(driver.front() instanceof BookShelfMain);
		// Stored as spine index 1, spine page 2, book page 5 of 7.
		int[] stored = ReflowBooks.storedPosition(driver);
		assertEquals(1, stored[0]);
		assertEquals(2, stored[1]);
		assertEquals(5, stored[2]);
		assertEquals(7, stored[3]);

		// Reopening from the shelf loads chapter 2 and, once its 2 pages are known, returns to its
		// page 2.
		reader = (ReflowBookOnePage) ReflowBooks.tapOnShelf(driver);
		ReflowWebView view = reader.currentWebView();
		assertTrue(ReflowBooks.loadedUrl(view).endsWith("/chapter2.xhtml"));
		ReflowBooks.finishChapter(view, 2);
		assertEquals(2, view.getSpinePage());
		assertEquals("5", text(reader, R.id.reading_bar_current_page));
	}

	@Test
	public void pageBackFromChapterTwoShowsTheLastPageOfChapterOne() throws Exception {
		AppDriver driver = new AppDriver();
		ReflowBookOnePage reader = (ReflowBookOnePage) ReflowBooks.openFromShelf(driver, 2);
		ReflowWebView view = reader.currentWebView();
		ReflowBooks.finishChapter(view, 3);
		// Without pagination, three taps still pass chapter 1's 3 pages into chapter 2, whose 2
		// pages are reported next.
		for (int i = 0; i < 3; i++) {
			ReflowBooks.tap(view, 0.9f);
		}
		ReflowBooks.finishChapter(view, 2);
		assertEquals(1, reader.bookInfo.spineIndex);

		// not paginated yet: chapter 1 opens at its last page once its length is known
		ReflowBooks.tap(view, 0.1f);
		assertTrue(ReflowBooks.loadedUrl(view).endsWith("/chapter1.xhtml"));
		ReflowBooks.finishChapter(view, 3);
		assertEquals(0, reader.bookInfo.spineIndex);
		assertEquals(3, reader.bookInfo.spinePage);
		assertEquals(3, view.getSpinePage());
	}

	@Test
	public void backWhilePaginatingClosesOnceThePaginationStopped() throws Exception {
		AppDriver driver = new AppDriver();
		ReflowBookOnePage reader = (ReflowBookOnePage) ReflowBooks.openFromShelf(driver, 2);
		ReflowWebView view = reader.currentWebView();
		ReflowBooks.finishChapter(view, 3);
		ReflowBooks.tap(view, 0.9f);
		// The pagination was never answered, so it is still running.
		assertTrue(reader.isPaginating());

		reader.onBackPressed();
		driver.settle(3000);
		// Back waits for the pagination; after 3 seconds the reader is still in front and not
		// finishing.
		assertTrue(driver.front() == reader && !reader.isFinishing());

		// the pagination's page answers and sees it was stopped; the reader then closes
		ReflowBooks.pageFinished(reader.pageWebView);
		driver.settle(5000);
		assertTrue(reader.isFinishing());
		assertTrue(driver.front() instanceof BookShelfMain);
		int[] stored = ReflowBooks.storedPosition(driver);
		// One tap left the reader on chapter 1, page 2, and that is what was stored.
		assertEquals(0, stored[0]);
		assertEquals(2, stored[1]);
	}

	@Test
	public void bookmarkAddedFromTheMenuIsListedAndRemoved() throws Exception {
		AppDriver driver = new AppDriver();
		// The same check runs in the two-page reader's test.
		ReflowBooks.addListAndRemoveBookmark(driver, ReflowBooks.openFromShelf(driver, 2));
	}

	@Test
	public void pictureAndTableOfAChapterAreListedInTheContentsAndShown() throws Exception {
		AppDriver driver = new AppDriver();
		ReflowBookOnePage reader = (ReflowBookOnePage) ReflowBooks.openFromShelf(driver, 2);
		ReflowBooks.finishChapter(reader.currentWebView(), 3);
		// the pagination's page script reports the picture and the table of chapter 2
		PageWebView pager = reader.pageWebView;
		// Only chapter 1 is answered in full; chapter 2's page then finishes without the empty
		// ret_img_table_info answer, so the test can report its picture and table itself.
		ReflowBooks.paginate(pager, 3);
		ReflowBooks.pageFinished(pager);
		PageJavaScriptInterface script = (PageJavaScriptInterface) shadowOf(pager).getJavascriptInterface("CALROVIO_Android");
		// Fields are joined by ":g:s:". The picture's path lies under the book's opfDir, and the
		// table carries its caption and HTML.
		script.ret_img_table_info("c2", "img1:g:s:file://" + reader.bookInfo.opfDir + "/picture.png:g:s:120x120",
				"tb1:g:s:Prices:g:s:" + ReflowBooks.TABLE + ":g:s:<head></head>");
		ReflowBooks.idle();
		// the chapter's length, then the positions of its contents entry, the picture (page 1) and the table (page 2)
		int unit = pager.htmlUnitWidth;
		// 2 × unit gives chapter 2 two pages. The picture's offset 0 falls on page 1, and the
		// table's offset of one unit on page 2.
		script.ret_getElementPosArray(2 * unit + ";0;0;" + unit);
		ReflowBooks.idle();
		// Chapter 3's answer ends the pagination at 2 pages.
		ReflowBooks.paginate(pager, 2);

		// the pictures tab shows the picture; "go to page" opens its chapter
		TocList toc = ReflowBooks.openContents(driver, reader, R.id.img_btn);
		GridView pictures = (GridView) toc.findViewById(R.id.img_listview);
		assertEquals(1, pictures.getCount());
		shadowOf(pictures).performItemClick(0);
		ImagePopup picture = (ImagePopup) driver.settle(2000);
		assertEquals("/picture.png", picture.getIntent().getStringArrayListExtra("intent_image_list").get(0));
		// a drag across the picture and then one tap leave the viewer open (a double tap closes it)
		View zoom = picture.findViewById(R.id.image_zoom);
		// Each row is an action and an x; y stays 100. The drag runs from 100 to 200, and a single
		// tap follows at 150.
		int[][] touches = { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_UP, 200 },
				{ MotionEvent.ACTION_DOWN, 150 }, { MotionEvent.ACTION_UP, 150 } };
		for (int[] touch : touches) {
			MotionEvent event = MotionEvent.obtain(0, 0, touch[0], touch[1], 100, 0);
			zoom.dispatchTouchEvent(event);
			event.recycle();
		}
		assertFalse(picture.isFinishing());
		// This button leaves the viewer and moves the reader to the picture's chapter.
		picture.findViewById(R.id.exit_and_move).performClick();
		driver.settle(1000);
		// the contents restarted the pagination, which the jump stops
		ReflowBooks.answerPagination(driver, pager);
		assertEquals(reader, driver.front());
		assertEquals(1, reader.bookInfo.spineIndex);
		assertTrue(ReflowBooks.loadedUrl(reader.currentWebView()).endsWith("/chapter2.xhtml"));

		// the tables tab lists the table by its caption and opens the table viewer
		toc = ReflowBooks.openContents(driver, reader, R.id.table_btn);
		ListView tables = (ListView) toc.findViewById(R.id.table_listview);
		assertEquals(1, tables.getCount());
		// The caption "Prices" comes from the table info reported above.
		assertTrue(driver.visibleTexts().contains("Prices"));
		shadowOf(tables).performItemClick(0);
		WebviewPopup viewer = (WebviewPopup) driver.settle(2000);
		// The viewer receives the table's HTML exactly as the script reported it.
		assertEquals(ReflowBooks.TABLE, viewer.getIntent().getStringArrayListExtra("intent_table_list").get(0));
	}
}
