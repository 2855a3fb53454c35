package com.calrovio.epub.reader.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;

import com.calrovio.epub.catalog.CatalogCallback;
import com.calrovio.epub.catalog.CatalogLoader;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.epub.FixedLayoutBook;
import com.calrovio.epub.reader.epub.FixedLayoutBookOnePage;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.epub.ReflowBookScrollPage;
import com.calrovio.epub.reader.epub.ReflowBookTwoPage;
import com.calrovio.epub.store.StoreCallback;
import com.calrovio.epub.store.StoreClient;

/**
 * Application-wide component, created once by CalrovioReaderApplication. It builds the per-screen
 * data, store and catalog objects and opens a book in the reader that fits it.
 */
public class AppComponent {

	private final Context appContext;
	private final DataManager dataManager;

	public AppComponent(Context context) {
		this.appContext = context;
		this.dataManager = new DataManager(context);
	}

	public DataManager createDataManager(Context context) {
		return new DataManager(context);
	}

	public StoreClient createStoreClient(Context context, StoreCallback callback) {
		return new StoreClient(context, callback);
	}

	public CatalogLoader createCatalogLoader(Context context, CatalogCallback callback) {
		return new CatalogLoader(context, callback);
	}

	/**
	 * Starts the reader for the book with request code 100; the result comes back in
	 * ReaderBaseActivity.onActivityResult. NOW_EPUB_FORMAT above 3 is fixed layout (4 ltr, 5 rtl,
	 * 1000 forced); its NOW_PAGE_SPREAD 2 opens the two-page spread reader, any other the one-page
	 * reader. Reflowable books open in the page mode of the settings: 2 one page, 3 two pages,
	 * 4 scroll.
	 */
	public void openBook(Activity activity, String bookId) {
		EntityBookInfo bookInfo = dataManager.getBookInfo(bookId);

		Intent intent = new Intent();
		if (bookInfo.epubFormat > 3) {
			if (bookInfo.pageSpread == 2) {
				intent.setClass(activity, FixedLayoutBook.class);
			} else {
				intent.setClass(activity, FixedLayoutBookOnePage.class);
			}
		} else {
			int pageConfig = AppPrefs.getPageConfig(activity);
			if (pageConfig == 3) {
				intent.setClass(activity, ReflowBookTwoPage.class);
			} else if (pageConfig == 4) {
				intent.setClass(activity, ReflowBookScrollPage.class);
			} else {
				intent.setClass(activity, ReflowBookOnePage.class);
			}
		}

		// The top of the visible frame is the status bar height.
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

		intent.putExtra("intent_book_id", bookId);
		intent.putExtra("intent_status_bar_height", frame.top);
		intent.putExtra("called_from_bookshelf", 1);

		// The readers clear this on a normal close, so only an interrupted reading reopens at start.
		AppPrefs.setContinueBookId(appContext, bookId);

		activity.startActivityForResult(intent, 100);
	}
}
