package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.custom.PageJavaScriptInterface;
import com.calrovio.epub.reader.custom.PageWebView;
import com.calrovio.epub.reader.custom.ReflowJavaScriptInterface;
import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.DatabaseHelper;
import com.calrovio.epub.reader.entity.BookItem;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.testutil.EpubFiles;
import com.compassmedia.epub.reader.app.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the three-chapter test book in the reflowable readers as a user would, and answers for the
 * page scripts, which do not run in this host's WebView: a page finishes loading when the test
 * says so, and the script's ret_* callbacks are called on the bridge object the app registered.
 */
final class ReflowBooks {

	static final String TITLE = "Three Chapters";
	/** The table of chapter 2, which also holds a picture. */
	static final String TABLE = "<table><caption>Prices</caption><tr><td>Tea</td><td>2</td></tr></table>";
	static final String[] CHAPTERS = { "First chapter text.", "Second chapter text.</p><img src=\"picture.png\" alt=\"\"/>" + TABLE + "<p>",
			"Third chapter text." };

	private ReflowBooks() {
	}

	/**
	 * Starts the app once (the shelf), sets the page mode (2 one page, 3 two pages, 4 scroll) and
	 * hands the book over as a file manager would; the app imports it and the shelf opens it.
	 */
	static Activity openFromShelf(AppDriver driver, int pageConfig) throws Exception {
		return openFromShelf(driver, pageConfig, new HashMap<String, Object>());
	}

	/** The same, with entries that join or replace the book's own (another toc.ncx, say). */
	static Activity openFromShelf(AppDriver driver, int pageConfig, Map<String, Object> extra) throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		driver.start(launch.setClass(driver.app, AppMainLauncher.class));
		driver.settle(20000);
		AppPrefs.setPageConfig(driver.app, pageConfig);
		extra.put("OEBPS/picture.png", picture());
		File file = EpubFiles.reflowable(new File(Environment.getExternalStorageDirectory(), "Download/" + TITLE + ".epub"), TITLE, CHAPTERS, extra);
		driver.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(driver.app, AppMainLauncher.class));
		driver.settle(20000);
		// the default user is asked to log in before a book opens; "Don't ask again" opens it
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		return driver.settle(20000);
	}

	/** The picture of chapter 2: a 120 by 120 PNG. */
	private static byte[] picture() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

		/** Taps the book in the shelf's list. */
	static Activity tapOnShelf(AppDriver driver) throws Exception {
		ListView list = (ListView) driver.front().findViewById(R.id.book_shelf_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (TITLE.equals(((BookItem) list.getAdapter().getItem(i)).title)) {
				list.performItemClick(null, i, i);
				return driver.settle(20000);
			}
		}
		throw new AssertionError("not on the shelf: " + TITLE);
	}

	/** The chapter's page finished loading, and its script reports a length of the given number of pages. */
	static void finishChapter(ReflowWebView view, int pages) throws Exception {
		pageFinished(view);
		int unit = view.bookInfo.pageSpread == 3 ? view.htmlUnitHeight : view.htmlUnitWidth;
		((ReflowJavaScriptInterface) shadowOf(view).getJavascriptInterface("CALROVIO_Android"))
				.ret_getTotalHeight(String.valueOf(pages * unit));
		idle();
	}

	/** The background pagination goes through the chapters; each one's script reports its length in pages. */
	static void paginate(PageWebView pager, int... pages) throws Exception {
		PageJavaScriptInterface script = (PageJavaScriptInterface) shadowOf(pager).getJavascriptInterface("CALROVIO_Android");
		for (int count : pages) {
			pageFinished(pager);
			script.ret_img_table_info("", "", "");
			idle();
			script.ret_getElementPosArray(String.valueOf(count * pager.htmlUnitWidth));
			idle();
		}
	}

	/** The background pagination's page answers, so a pagination asked to stop goes idle (StatusPollThread polls each second). */
	static void answerPagination(AppDriver driver, PageWebView pager) throws Exception {
		pageFinished(pager);
		driver.settle(300);
		((PageJavaScriptInterface) shadowOf(pager).getJavascriptInterface("CALROVIO_Android")).ret_img_table_info("", "", "");
		driver.settle(2500);
	}

	/** The page the web view was last given finished loading (the engine tells the view's client). */
	static void pageFinished(WebView view) {
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		idle();
	}

	/** A tap at the given fraction of the view's width, half way down. */
	static void tap(View view, float across) throws Exception {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() * across;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Runs what the main thread has to do now (the page steps are its messages). */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The text the view was last given to show (the chapter as the native loader returned it). */
	static String loadedText(ReflowWebView view) {
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	static String loadedUrl(ReflowWebView view) {
		return shadowOf(view).getLastLoadDataWithBaseURL().baseUrl;
	}

	/** The top menu's bookmark button marks the page (the ribbon shows, the contents list it) and takes it off again. */
	static void addListAndRemoveBookmark(AppDriver driver, Activity reader) throws Exception {
		View ribbon = reader.findViewById(R.id.top_book_mark_on_menu);
		reader.findViewById(R.id.top_menu_book_mark_off).performClick();
		assertEquals(View.VISIBLE, ribbon.getVisibility());
		assertEquals(1, bookmarksListed(driver, reader));

		reader.findViewById(R.id.top_menu_book_mark_on).performClick();
		assertEquals(View.GONE, ribbon.getVisibility());
		assertEquals(0, bookmarksListed(driver, reader));
	}

	/** Opens the contents from the reader's top menu at the given tab. */
	static TocList openContents(AppDriver driver, Activity reader, int tab) throws Exception {
		reader.findViewById(R.id.top_menu_list).performClick();
		TocList toc = (TocList) driver.settle(2000);
		toc.findViewById(tab).performClick();
		driver.settle(500);
		return toc;
	}

	/** Counts the rows of the contents' bookmark tab; Back closes it. */
	private static int bookmarksListed(AppDriver driver, Activity reader) throws Exception {
		TocList toc = openContents(driver, reader, R.id.book_mark_btn);
		int count = ((ListView) toc.findViewById(R.id.book_mark_listview)).getCount();
		toc.onBackPressed();
		driver.settle(1000);
		return count;
	}

	/** The book's stored reading position: NOW_SPINE_INDEX, NOW_SPINE_PAGE, NOW_PAGE, NOW_TOTAL_PAGE. */
	static int[] storedPosition(AppDriver driver) {
		Cursor c = DatabaseHelper.getDatabase(driver.app).rawQuery(
				"SELECT NOW_SPINE_INDEX, NOW_SPINE_PAGE, NOW_PAGE, NOW_TOTAL_PAGE FROM BOOK_LIST WHERE TITLE = ?", new String[] { TITLE });
		try {
			c.moveToFirst();
			return new int[] { c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3) };
		} finally {
			c.close();
		}
	}
}
