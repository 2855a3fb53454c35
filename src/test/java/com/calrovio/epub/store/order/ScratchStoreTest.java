package com.calrovio.epub.store.order;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.start.AppDriver;
import com.compassmedia.epub.reader.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchStoreTest {

	static void dump(android.content.Context c, String q) {
		android.database.Cursor cur = com.calrovio.epub.reader.database.DatabaseHelper.getDatabase(c).rawQuery(q, null);
		while (cur.moveToNext()) { StringBuilder sb = new StringBuilder("db:"); for (int i = 0; i < cur.getColumnCount(); i++) sb.append(' ').append(cur.getString(i)); System.out.println(sb); }
		cur.close();
	}

	@Test
	public void scratch() throws Exception {
		ShadowLog.stream = System.out;
		StoreServer store = new StoreServer(0);
		try {
			PathConfig.storeBase = store.getBaseUrl();
			AppDriver driver = new AppDriver();
			driver.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(driver.app, AppMainLauncher.class));
			driver.settle(20000);
			BookShelfMain shelf = (BookShelfMain) driver.front();
			System.out.println("== texts " + driver.visibleTexts());
			shelf.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			driver.settle(1000);
			for (int i = 0; i < shelf.homeMenuList.getAdapter().getCount(); i++) System.out.println("menu " + i + " " + shelf.homeMenuList.getAdapter().getItemId(i));
			shelf.homeMenuList.performItemClick(null, 0, 0);
			driver.settle(1000);
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("== dialog " + d);
			((TextView) d.findViewById(R.id.login_id)).setText("reader1");
			((TextView) d.findViewById(R.id.login_pwd)).setText("secret");
			((TextView) d.findViewById(R.id.device_name)).setText("phone");
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			driver.settle(5000);
			System.out.println("== login " + DrmUtil.decrypt(AppPrefs.getLoginId(shelf)) + " room " + AppPrefs.getBookRoomKind(shelf) + " toast " + ShadowToast.getTextOfLatestToast());
			System.out.println("== texts " + driver.visibleTexts());
			for (Object o : shelf.bookList) { com.calrovio.epub.reader.entity.BookItem b = (com.calrovio.epub.reader.entity.BookItem) o; System.out.println("row " + b.headerYn + " " + b.bookId + " " + b.title + " dl=" + b.downloadedYn); }
			shelf.localListButton.performClick();
			driver.settle(3000);
			System.out.println("== texts local " + driver.visibleTexts());
			for (Object o : shelf.bookList) { com.calrovio.epub.reader.entity.BookItem b = (com.calrovio.epub.reader.entity.BookItem) o; System.out.println("row " + b.headerYn + " " + b.bookId + " " + b.title + " dl=" + b.downloadedYn); }
			com.calrovio.epub.reader.database.DatabaseHelper.getDatabase(shelf).execSQL("UPDATE BOOK_LIST SET LOGIN_ID = ?", new Object[] { AppPrefs.getLoginId(shelf) });
			int pos = -1;
			for (int i = 0; i < shelf.bookList.size(); i++) if ("Y".equals(shelf.bookList.get(i).downloadedYn)) pos = i;
			shelf.listView.performItemClick(null, pos, 0);
			driver.settle(8000);
			System.out.println("== front " + driver.front() + " " + driver.visibleTexts());
			android.app.Activity reader = driver.front();
			reader.findViewById(R.id.top_menu_book_mark_off).performClick();
			driver.settle(1000);
			dump(shelf, "SELECT LOGIN_ID, BOOK_ID, SPINE_INDEX, BOOKMARK_DATE, SEND_YN, DELETE_YN FROM BOOKMARK_LIST");
			reader.onBackPressed();
			driver.settle(2000);
			System.out.println("== front after 1 back " + driver.front());
			if (driver.front() == reader) reader.onBackPressed();
			driver.settle(5000);
			System.out.println("== front " + driver.front() + " " + driver.visibleTexts());
			dump(shelf, "SELECT LOGIN_ID, BOOK_ID, SPINE_INDEX, BOOKMARK_DATE, SEND_YN, DELETE_YN FROM BOOKMARK_LIST");
			com.calrovio.epub.reader.database.DatabaseHelper.getDatabase(shelf).execSQL("DELETE FROM BOOKMARK_LIST");
			shelf.listView.performItemClick(null, pos, 0);
			driver.settle(8000);
			System.out.println("== front " + driver.front());
			dump(shelf, "SELECT LOGIN_ID, BOOK_ID, SPINE_INDEX, BOOKMARK_DATE, SEND_YN, DELETE_YN FROM BOOKMARK_LIST");
		} finally {
			store.stop();
		}
	}
}
