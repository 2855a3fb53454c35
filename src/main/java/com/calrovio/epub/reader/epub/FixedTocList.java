/*
 * Shows a book's table of contents as two switchable lists: chapter entries, and rows of page
 * thumbnails. A loader fills the chapter and page lists, which are shared with the list adapters.
 * The first onResume shows a loading dialog and schedules a delayed task. The handler and the tab
 * buttons then pick a panel, and the panel's load method fills it the first time it is shown. A
 * chapter tap or a thumbnail position callback returns the chosen spine index as the activity
 * result and closes the screen.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.adapter.ThumbnailOnePageAdapter;
import com.calrovio.epub.reader.adapter.ThumbnailShelfAdapter;
import com.calrovio.epub.reader.adapter.TocListAdapter;
import com.calrovio.epub.reader.custom.PageDrawListener;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.SpineLoader;
import com.calrovio.epub.reader.database.LoginScopedSpineLoader;
import com.calrovio.epub.reader.database.SpreadSpineLoader;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.PageImageEntry;
import com.calrovio.epub.reader.entity.TocItem;
import com.calrovio.epub.reader.main.ReaderBaseActivity;

import java.util.ArrayList;

public class FixedTocList extends ReaderBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PageDrawListener {

	/**
	 * Guards onResume so the loading dialog and the delayed update task run only on the first
	 * resume.
	 */
	private boolean initialized = false;
	private FrameLayout listContainer = null;
	private Button tocButton = null;
	private Button shelfButton = null;
	private ImageView closeButton = null;

	EntityBookInfo bookInfo;
	/**
	 * Page the reader was on when the screen opened; loadPageList uses it to pick the first
	 * visible thumbnail row.
	 */
	int pageNumber;
	private int authoringMode;
	int pageMode = 0;

	/**
	 * Chapter index returned by the loader, or -1 while nothing is loaded; loadChapterList scrolls
	 * to it only when it is 0 or more.
	 */
	int currentIndex = -1;
	/**
	 * Stay true until the first fetch for each panel has run. After that, a configuration change
	 * re-shows a panel without fetching its items again.
	 */
	private boolean chapterLoadPending = true;
	private boolean pageLoadPending = true;

	private TextView bookTitleView = null;

	/**
	 * Rows of PageImageEntry (read as four bitmap and spine slots each), shared by reference with
	 * whichever thumbnail adapter pageMode selected.
	 */
	ArrayList pageItems = new ArrayList();

	@SuppressWarnings("rawtypes")
	ArrayList chapterItems = new ArrayList();

	private ListView tocListView;
	private ListView shelfListView;

	TocListAdapter chapterAdapter;
	ThumbnailOnePageAdapter pageListAdapter;
	ThumbnailShelfAdapter thumbnailAdapter;

	SpineLoader tocLoader = null;

	/**
	 * Cleared by onConfigurationChanged so the next panel display runs its load method's notify
	 * and dismiss steps again.
	 */
	boolean chapterLoaded = false;
	boolean pageLoaded = false;

	private final Handler handler = new TocHandler(this);

	BroadcastReceiver receiver = new TocBroadcastReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.epub_fixed_toc_list);

		readIntentExtras();

		// A value of 2 is the same one showPanel stores for the page panel, so restoreTabState
		// will open the thumbnail tab.
		if (authoringMode <= 0) {
			// 스프레드 없는 버튼을 강제로 누른것처럼 하기.
			AppPrefs.setTocLastButtonClick(context, 2);
		}

		// Views must exist before the loader and receiver are set up, and bookInfo must already be
		// read, because its title is shown here.
		setupViews();
		setupReceiverAndLoader();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		bookInfo = intent.getParcelableExtra("intent_now_settings");
		pageNumber = intent.getIntExtra("intent_now_page_number", 0);
		authoringMode = intent.getIntExtra("intent_authoring_gubun", 0);
		pageMode = intent.getIntExtra("intent_page_mode", 0);
	}

	private void setupViews() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		bookTitleView = (TextView) findViewById(R.id.book_title);
		listContainer = (FrameLayout) findViewById(R.id.list_width);

		tocButton = (Button) findViewById(R.id.toc_btn);
		tocButton.setOnClickListener(this);
		shelfButton = (Button) findViewById(R.id.toc_shelf_btn);
		shelfButton.setOnClickListener(this);
		closeButton = (ImageView) findViewById(R.id.close_btn);
		closeButton.setOnClickListener(this);

		bookTitleView.setText(bookInfo.title);

		shelfListView = (ListView) findViewById(R.id.fixed_toc_shelf_listview);
		// Only modes 1 and 2 create a thumbnail adapter. Any other pageMode leaves both null and
		// the shelf list without an adapter.
		if (pageMode == 2) {
			thumbnailAdapter = new ThumbnailShelfAdapter(context, pageItems);
			shelfListView.setAdapter(thumbnailAdapter);
		} else if (pageMode == 1) {
			pageListAdapter = new ThumbnailOnePageAdapter(context, pageItems);
			shelfListView.setAdapter(pageListAdapter);
		}
		shelfListView.setOnItemClickListener(this);
		shelfListView.setDividerHeight(0);

		tocListView = (ListView) findViewById(R.id.fixed_toc_listview);
		chapterAdapter = new TocListAdapter(context, chapterItems);
		tocListView.setAdapter(chapterAdapter);
		tocListView.setOnItemClickListener(this);
		tocListView.setDividerHeight(0);
	}

	private void setupReceiverAndLoader() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("fixed_page");
		intentFilter.addAction("fixed_toc_finish");
		intentFilter.addAction("fixed_toc_change");
		registerReceiver(receiver, intentFilter);

		// The selector is the constant 1, so tocLoader is always a LoginScopedSpineLoader.
		switch (1) {
		case 1:
			tocLoader = new LoginScopedSpineLoader(context);
			break;
		case 2:
			tocLoader = new SpreadSpineLoader(context);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the container width, which stays 0 until the layout has been measured. Call this only
	 * after layout.
	 */
	final void restoreTabState() {
		int lastButtonClick = AppPrefs.getTocLastButtonClick(context);
		if (pageMode == 2) {
			// The thumbnail adapter gets the container's current width before any rows are loaded.
			thumbnailAdapter.setShelfWidth(listContainer.getWidth());
		} else if (pageMode == 1) {
			pageListAdapter.setShelfWidth(listContainer.getWidth());
		}
		if (lastButtonClick == 1) {
			updateTabSelection(R.id.toc_btn);
			handler.sendEmptyMessage(1);
		} else if (lastButtonClick == 2) {
			updateTabSelection(R.id.toc_shelf_btn);
			handler.sendEmptyMessage(2);
		}
	}

	final void loadChapterList() {
		showPanel(1);

		// A repeat call after the list is loaded only switches the panel. The fetch below runs
		// just once, guarded by chapterLoadPending.
		if (!chapterLoaded) {
			if (chapterLoadPending) {
				chapterItems.clear();
				currentIndex = tocLoader.loadTocList(chapterItems, bookInfo, pageNumber, currentIndex);
			}
			chapterLoaded = true;
			if (chapterItems.size() != 0) {
				chapterAdapter.notifyDataSetChanged();
				if (chapterLoadPending) {
					chapterLoadPending = false;
					// The scroll row is counted back from the end of the list. For example, 10
					// items with currentIndex 3 gives 10 - 1 - 3 - 2 = 4.
					int pos = chapterItems.size() - 1 - currentIndex - 2;

					if (currentIndex >= 0) {
						tocListView.setSelectionFromTop(pos, 0);
					}
				}
			}
			// Dismissing runs even for an empty chapter list, so the loading dialog closes in
			// every case.
			dismissDialogs();
		}
	}

	final void loadPageList() {
		showPanel(2);

		if (!pageLoaded) {
			if (pageLoadPending) {
				pageItems.clear();
				tocLoader.loadSpreadList(pageItems, bookInfo, pageMode);
			}

			pageLoaded = true;
			if (pageItems.size() != 0) {
				if (pageMode == 2) {
					thumbnailAdapter.notifyDataSetChanged();
				} else if (pageMode == 1) {
					pageListAdapter.notifyDataSetChanged();
				}
				if (pageLoadPending) {
					pageLoadPending = false;
					// Four page slots per row map the page to its row; for example, page 9 gives
					// row 9 / 4 = 2.
					int pos = pageNumber / 4;
					shelfListView.setSelectionFromTop(pos, 0);
				}
			}
			dismissDialogs();
		}
	}

	/**
	 * Each non-null slot is recycled and set to null, so a second call skips it. Any exception
	 * ends the loop without being rethrown.
	 */
	final void recycleBitmaps() {
		try {
			for (int i = 0; i < pageItems.size(); i++) {
				if (((PageImageEntry) pageItems.get(i)).bitmap1 != null) {
					((PageImageEntry) pageItems.get(i)).bitmap1.recycle();
					((PageImageEntry) pageItems.get(i)).bitmap1 = null;
				}
				if (((PageImageEntry) pageItems.get(i)).bitmap2 != null) {
					((PageImageEntry) pageItems.get(i)).bitmap2.recycle();
					((PageImageEntry) pageItems.get(i)).bitmap2 = null;
				}
				if (((PageImageEntry) pageItems.get(i)).bitmap3 != null) {
					((PageImageEntry) pageItems.get(i)).bitmap3.recycle();
					((PageImageEntry) pageItems.get(i)).bitmap3 = null;
				}
				if (((PageImageEntry) pageItems.get(i)).bitmap4 != null) {
					((PageImageEntry) pageItems.get(i)).bitmap4.recycle();
					((PageImageEntry) pageItems.get(i)).bitmap4 = null;
				}
			}
		} catch (Exception e) {
		}
	}

	final void showChapterTab() {
		handler.sendEmptyMessage(1);
	}

	final void showPageTab() {
		handler.sendEmptyMessage(2);
	}

	private void onCloseRequested() {
		closeToc(0);
	}

	void updateTabSelection(int id) {
		if (id == R.id.toc_btn) {
			tocButton.setSelected(true);
			shelfButton.setSelected(false);
		} else if (id == R.id.toc_shelf_btn) {
			tocButton.setSelected(false);
			shelfButton.setSelected(true);
		}
	}

	/**
	 * Hides both lists first, then shows the requested one and saves its number for
	 * restoreTabState.
	 */
	private void showPanel(int panelType) {
		tocListView.setVisibility(View.GONE);
		shelfListView.setVisibility(View.GONE);

		if (panelType == 1) {
			tocListView.setVisibility(View.VISIBLE);
			AppPrefs.setTocLastButtonClick(context, 1);
		} else if (panelType == 2) {
			shelfListView.setVisibility(View.VISIBLE);
			AppPrefs.setTocLastButtonClick(context, 2);
		}
	}

	final void closeWithoutSelection() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Called back with the row index as tag and the slot number 1 to 4 as position. Any other
	 * position returns -1 as the spine index.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onPagePositioned(View view, int tag, int position) {
		PageImageEntry entry = (PageImageEntry) pageItems.get(tag);

		int pageNum = -1;
		if (position == 1) {
			pageNum = entry.spineIndex1;
		} else if (position == 2) {
			pageNum = entry.spineIndex2;
		} else if (position == 3) {
			pageNum = entry.spineIndex3;
		} else if (position == 4) {
			pageNum = entry.spineIndex4;
		}

		Intent intent = new Intent();
		intent.putExtra("intent_toc_list_click", true);
		intent.putExtra("intent_now_spine_index", pageNum);
		setResult(RESULT_OK, intent);

		closeToc(-1);
	}

	/**
	 * The position indexes chapterItems directly, because the chapter list adds no header rows.
	 */
	private void returnChapterSelection(int position) {
		@SuppressWarnings("unchecked")
		TocItem tocItem = (TocItem) chapterItems.get(position);
		Intent intent = new Intent();
		intent.putExtra("intent_toc_list_click", true);
		intent.putExtra("intent_now_spine_index", tocItem.spineIndex);
		setResult(RESULT_OK, intent);
		closeToc(-1);
	}

	/**
	 * Passing 0 records a result with no selection. Passing -1 keeps the result the caller has
	 * already set.
	 */
	private void closeToc(int i) {
		if (i == 0) {
			Intent intent = new Intent();
			intent.putExtra("intent_toc_list_click", false);
			setResult(RESULT_OK, intent);
		}

		recycleBitmaps();
		finish();
		// Clearing the shared list and notifying the adapter leaves it with no entries whose
		// bitmaps were just recycled.
		pageItems.clear();
		if (pageMode == 2) {
			thumbnailAdapter.notifyDataSetChanged();
		} else if (pageMode == 1) {
			pageListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		closeToc(0);
	}

	@Override
	public void onClick(View v) {
		// Tab highlighting changes before the action. The close button's id matches neither tab,
		// so its click leaves the highlight as it was.
		updateTabSelection(v.getId());
		int id = v.getId();
		if (id == R.id.toc_btn) {
			showChapterTab();
		} else if (id == R.id.toc_shelf_btn) {
			showPageTab();
		} else if (id == R.id.close_btn) {
			onCloseRequested();
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Clearing both loaded flags lets the delayed redraw task run the panel display steps
		// again at the new size.
		pageLoaded = false;
		chapterLoaded = false;

		new Handler().postDelayed(new TocRedrawTask(this), 120L);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) {
		// Only chapter rows are handled here; shelf rows leave the result to onPagePositioned.
		if (parent.getAdapter() instanceof TocListAdapter) {
			returnChapterSelection(position);
		} else if (parent.getAdapter() instanceof ThumbnailShelfAdapter) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			onCloseRequested();
			result = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!initialized) {
			initialized = true;
			showLoading("");
			new Handler().postDelayed(new TocUpdateTask(this), 70L);
		}

	}
}
