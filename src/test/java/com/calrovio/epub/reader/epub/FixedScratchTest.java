package com.calrovio.epub.reader.epub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.BookEntry;
import com.calrovio.epub.reader.main.ReaderBaseActivity;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.testutil.EpubFiles;
import com.compassmedia.epub.reader.app.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FixedScratchTest {
	@Test
	public void explore() throws Exception {
		ShadowLog.stream = System.out;
		AppDriver driver = new AppDriver();
		Intent first = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		first.setClass(driver.app, AppMainLauncher.class);
		driver.start(first);
		driver.settle(20000);
		ReaderBaseActivity shelf = (ReaderBaseActivity) driver.front();
		System.out.println("== first " + shelf.getClass().getName() + " kind=" + AppPrefs.getBookListKind(shelf));
		File file = new File(Environment.getExternalStorageDirectory(), "Download/Spread Book.epub");
		EpubFiles.fixedLayout(file, "Spread Book", "landscape", "landscape");
		String bookId = DrmUtil.encrypt(file.getName());
		String dir = FileUtil.buildPath(PathConfig.getEpubPackagePath(shelf), bookId);
		System.out.println("extract " + FileUtil.extractBook(file.getPath(), dir, bookId, shelf, 1));
		BookEntry entry = new BookEntry();
		entry.epubDir = dir;
		entry.fileName = file.getName();
		entry.bookId = bookId;
		ArrayList<BookEntry> list = new ArrayList<>();
		list.add(entry);
		System.out.println("insert " + shelf.bookRepository.insertBooks(list, "Y", "N", "N", shelf, new ArrayList()));
		shelf.findViewById(R.id.sort_recent_btn).performClick();
		driver.settle(3000);
		for (String line : driver.visibleTexts()) System.out.println("  | " + line);
		ListView lv = (ListView) shelf.findViewById(R.id.book_shelf_listview);
		ListView gv = (ListView) shelf.findViewById(R.id.book_shelf_thumbnailview);
		System.out.println("lv " + lv.getVisibility() + " " + lv.getCount() + " gv " + gv.getVisibility() + " " + gv.getCount());
		for (int i = 0; i < lv.getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof com.calrovio.epub.reader.entity.BookItem && bookId.equals(((com.calrovio.epub.reader.entity.BookItem) item).bookId)) {
				lv.performItemClick(null, i, i);
			}
		}
		driver.settle(500);
		android.app.AlertDialog dlg = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog " + dlg);
		if (dlg != null) dlg.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		driver.settle(8000);
		System.out.println("== " + driver.front().getClass().getName() + " asks " + driver.front().getRequestedOrientation());
		driver.rotate();
		driver.settle(3000);
		FixedLayoutBook book = (FixedLayoutBook) driver.front();
		System.out.println("== " + book + " asks " + book.getRequestedOrientation());
		dump(book);
		for (int k = 0; k < 2; k++) {
			for (com.calrovio.epub.reader.custom.FixedWebView v : new com.calrovio.epub.reader.custom.FixedWebView[] { book.leftWebView, book.rightWebView }) {
				System.out.println("view " + v.pageIndex + " file=" + v.currentFile + " last=" + (shadowOf(v).getLastLoadDataWithBaseURL() == null ? null : shadowOf(v).getLastLoadDataWithBaseURL().baseUrl));
				shadowOf(v).performSuccessfulPageLoadClientCallbacks();
			}
			driver.settle(500);
			for (com.calrovio.epub.reader.custom.FixedWebView v : new com.calrovio.epub.reader.custom.FixedWebView[] { book.leftWebView, book.rightWebView }) {
				((com.calrovio.epub.reader.custom.FixedWebView$FixedJavaScriptInterface) shadowOf(v).getJavascriptInterface("CALROVIO_Android")).ret_fixedMediaRects_info("");
			}
			driver.settle(1500);
			dump(book);
		}
	}

	static void dump(FixedLayoutBook book) {
		System.out.println("spine=" + book.bookInfo.spineIndex + " left=" + book.leftWebView.getVisibility() + " right=" + book.rightWebView.getVisibility()
				+ " zoom=" + book.zoomView.getVisibility() + " curl=" + book.curlView.getVisibility() + " label=" + ((android.widget.TextView) book.findViewById(R.id.page_navi_page_number)).getText()
				+ " top=" + book.findViewById(R.id.top_pannel_menu).getVisibility() + " size=" + book.zoomView.getWidth() + "x" + book.zoomView.getHeight());
		tree(book.getWindow().getDecorView(), "");
	}

	static void tree(View v, String ind) {
		System.out.println(ind + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + " lr=" + v.isLayoutRequested());
		if (v instanceof android.view.ViewGroup && ind.length() < 14) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) tree(g.getChildAt(i), ind + "  ");
		}
	}
}
