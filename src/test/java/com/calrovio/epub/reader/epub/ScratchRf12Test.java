package com.calrovio.epub.reader.epub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.testutil.EpubFiles;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScratchRf12Test {
	static void dump(android.view.View v, java.util.List<String> out) {
		if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), out);
	}
	@Test
	public void explore() throws Exception {
		ShadowLog.stream = System.out;
		AppDriver driver = new AppDriver();
		File file = new File(Environment.getExternalStorageDirectory(), "Download/three.epub");
		EpubFiles.reflowable(file, "Three Chapters", new String[] { "First chapter text.", "Second chapter text.", "Third chapter text." }, null);
		Intent first = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		first.setClass(driver.app, AppMainLauncher.class);
		driver.start(first);
		driver.settle(20000);
		System.out.println("== first " + driver.front().getClass().getName());
		for (String line : driver.visibleTexts()) System.out.println("  | " + line);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		intent.setClass(driver.app, AppMainLauncher.class);
		driver.start(intent);
		driver.settle(20000);
		System.out.println("== " + driver.front().getClass().getName() + " pageConfig=" + AppPrefs.getPageConfig(driver.app));
		for (String line : driver.visibleTexts()) System.out.println("  | " + line);
		System.out.println("continue=" + AppPrefs.getContinueBookId(driver.app) + " room=" + AppPrefs.getBookRoomKind(driver.app));
		java.lang.reflect.Field f = com.calrovio.epub.store.order.BookShelfMain.class.getDeclaredField("bookList");
		f.setAccessible(true);
		for (Object o : (java.util.List) f.get(driver.front())) { com.calrovio.epub.reader.entity.BookItem b = (com.calrovio.epub.reader.entity.BookItem) o; System.out.println("book " + b.bookId + " " + b.title + " dl=" + b.downloadedYn + " hdr=" + b.headerYn); }
		for (String t : new String[] {"BOOK_LIST"}) {
			android.database.Cursor c = com.calrovio.epub.reader.database.DatabaseHelper.getDatabase(driver.app).rawQuery("SELECT * FROM " + t, null);
			System.out.println("## " + t + " " + c.getCount());
			while (c.moveToNext()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
				System.out.println(sb);
			}
			c.close();
		}
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("dialog " + d + " showing=" + (d != null && d.isShowing()));
		if (d instanceof android.app.AlertDialog) { System.out.println("msg " + org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getMessage() + " title " + org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getTitle()); }
		if (d != null) { java.util.List<String> out = new java.util.ArrayList<>(); dump(d.getWindow().getDecorView(), out); System.out.println(out); }
		((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		driver.settle(20000);
		System.out.println("== after dont ask: " + driver.front().getClass().getName());
		for (String line : driver.visibleTexts()) System.out.println("  | " + line);
		for (int i = 0; i < driver.stack.size(); i++) System.out.println("stack " + driver.stack.get(i).get());
		ReflowBookOnePage r = (ReflowBookOnePage) driver.front();
		com.calrovio.epub.reader.custom.ReflowWebView w = r.currentWebView();
		org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL ld = shadowOf(w).getLastLoadDataWithBaseURL();
		System.out.println("load base=" + (ld == null ? null : ld.baseUrl + " mime=" + ld.mimeType + " data=" + ld.data));
		System.out.println("unit " + w.htmlUnitWidth + "x" + w.htmlUnitHeight + " view " + w.getWidth() + "x" + w.getHeight() + " spine " + w.getSpineIndex() + "/" + w.getSpinePage() + " total " + w.getSpineTotalPage() + " size " + w.getSpineSize());
		System.out.println("book " + r.bookInfo.spineIndex + "/" + r.bookInfo.spinePage + " toc " + r.tocList.size() + " spines " + r.spinePages.size() + " paginating " + r.isPaginating());
		android.view.View dv = r.getWindow().getDecorView();
		System.out.println("decor " + dv.getWidth() + "x" + dv.getHeight() + " contents " + r.contentsLayout.getWidth() + "x" + r.contentsLayout.getHeight() + " lp " + w.getLayoutParams().width + "x" + w.getLayoutParams().height + " layoutDone " + w.layoutDone + " scale " + w.getScale() + " isLaidOut " + w.isLaidOut() + " measured " + w.getMeasuredWidth());
		com.calrovio.epub.reader.custom.PageWebView pw = r.pageWebView;
		org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL pld = shadowOf(pw).getLastLoadDataWithBaseURL();
		System.out.println("page load " + (pld == null ? null : pld.baseUrl) + " unit " + pw.htmlUnitWidth + "x" + pw.htmlUnitHeight);
		shadowOf(w).performSuccessfulPageLoadClientCallbacks();
		driver.settle(3000);
		Object bridge = shadowOf(w).getJavascriptInterface("CALROVIO_Android");
		bridge.getClass().getMethod("ret_getTotalHeight", String.class).invoke(bridge, String.valueOf(w.htmlUnitWidth * 3));
		driver.settle(3000);
		System.out.println("after total: spine " + w.getSpineIndex() + "/" + w.getSpinePage() + " total " + w.getSpineTotalPage() + " book " + r.bookInfo.spineIndex + "/" + r.bookInfo.spinePage);
		for (String line : driver.visibleTexts()) System.out.println("  | " + line);
		Object pbridge = shadowOf(pw).getJavascriptInterface("CALROVIO_Android");
		for (int k = 0; k < 3; k++) {
			pld = shadowOf(pw).getLastLoadDataWithBaseURL();
			System.out.println("paginate " + k + " " + (pld == null ? null : pld.baseUrl) + " idle " + pw.isIdle);
			shadowOf(pw).performSuccessfulPageLoadClientCallbacks();
			driver.settle(2000);
			pbridge.getClass().getMethod("ret_img_table_info", String.class, String.class, String.class).invoke(pbridge, "", "", "");
			driver.settle(2000);
			pbridge.getClass().getMethod("ret_getElementPosArray", String.class).invoke(pbridge, String.valueOf(pw.htmlUnitWidth * (k + 2)));
			driver.settle(2000);
		}
		System.out.println("after pagination: paginated " + r.isPaginated() + " total " + r.getBookTotalPage() + " idle " + pw.isIdle);
		for (String line : driver.visibleTexts()) System.out.println("  | " + line);
		for (int k = 0; k < 4; k++) {
			w = r.currentWebView();
			w.turnPage(true);
			driver.settle(2000);
			System.out.println("turn " + k + ": view " + w.getSpineIndex() + "/" + w.getSpinePage() + " cur " + r.currentWebView().getSpineIndex() + " book " + r.bookInfo.spineIndex + "/" + r.bookInfo.spinePage + " load " + shadowOf(r.currentWebView()).getLastLoadDataWithBaseURL().baseUrl);
		}
	}
}
