package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.Flags;
import com.calrovio.epub.reader.custom.PageWebView;
import com.calrovio.epub.reader.custom.ReflowViewCallback;
import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.reader.custom.SearchWebView;
import com.calrovio.epub.reader.custom.ViewEventListener;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.LoginScopedBookInfoDao;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.BookmarkDao;
import com.calrovio.epub.reader.database.SmilDao;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.EntityViewOption;
import com.calrovio.epub.reader.entity.SmilEntry;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.entity.TocItem;
import com.calrovio.epub.reader.main.ReaderBaseActivity;
import com.calrovio.epub.reader.media.SmilPlaybackController;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * What the three reflowable readers (one page, two pages, scroll) share: the book record and its
 * position, the pagination and search web views, the TOC list behind the seek bar, the broadcasts
 * to the tool screens, the brightness panel, and the ReflowViewCallback defaults.
 */
public abstract class ReflowBookBase extends ReaderBaseActivity implements ReflowViewCallback {

	/** Book id from intent_book_id. */
	public String bookId = "";
	/** The BOOK_LIST record: layout keys and the reading position (spineIndex, spinePage). */
	public EntityBookInfo bookInfo = null;
	/** The same object as bookInfo, under the name the two-page and scroll helpers use. */
	public EntityBookInfo nowSettings = null;
	/** BOOK_LIST / SPINE_LIST / TOC_LIST access (getSpineCount, initialize, saveProgress, loadTocList). */
	public SpineDao bookDataSource = null;
	/** BOOKMARK_LIST access. */
	public BookStore bookMarkStore = null;
	/** One entry per spine/TOC row of the current layout, with page numbers (SpineDao.loadTocList). */
	public ArrayList<TocItem> tocList = new ArrayList<TocItem>();
	/** SPINE_LIST rows of the current layout (href, distancePage, totalPage), in spine order. */
	public ArrayList<SpineItem> spinePages = new ArrayList<SpineItem>();
	/** Fragment to open in the chapter being loaded ("" = none). */
	public String anchor = "";

	public int statusBarHeight = 0;
	public int calledFromBookshelf = 0;
	/** How the next chapter load positions itself: 1 page, 3 fragment (anchor). */
	public int loadMode = 0;
	/** Seek bar state: the page or TOC entry the drag points at. */
	public int seekTargetPage = 0;
	public int seekTocIndex = 0;
	public boolean movedBySeek = false;
	public boolean menuActionPending = false;

	/** The reader's own message dispatcher (created by the subclass). */
	public Handler uiHandler = null;
	/** Background pagination of every spine item, and full-text search. */
	public PageWebView pageWebView = null;
	public SearchWebView searchWebView = null;

	public RelativeLayout contentsLayout = null;
	public LinearLayout topPanelMenu = null;
	public LinearLayout bottomPanelMenu = null;

	/** Callback of a page video shown full screen (WebChromeHandler). */
	public static WebChromeClient.CustomViewCallback customViewCallback = null;

	/** Receiver of page / start_text_search / refresh_authoring_book (registered by registerPageReceiver). */
	protected BroadcastReceiver pageReceiver = null;
	/** Runs the brightness panel's delayed hide (set by the subclass). */
	protected Runnable brightnessHideRunnable = null;
	/** Read-aloud goes on in the chapter being loaded (Stop clears it). */
	boolean readAloudPending = false;
	/** Set while a chapter is being loaded into the reflow view. */
	protected boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		bookId = intent.getStringExtra("intent_book_id");
		if (bookId == null)
			bookId = "";
		statusBarHeight = intent.getIntExtra("intent_status_bar_height", 0);
		calledFromBookshelf = intent.getIntExtra("called_from_bookshelf", 0);

		bookDataSource = new LoginScopedBookInfoDao(context);
		bookMarkStore = new BookmarkDao(context);
		bookInfo = bookDataSource.getBookInfo(bookId);
		nowSettings = bookInfo;
		// The page layout (a key of the spine and TOC rows) follows the screen's orientation.
		if (bookInfo != null)
			bookInfo.screenOrientation = DeviceUtil.getOrientation(context);
		// The page-curl setting of the app settings (Flags.debugMode is its live copy).
		Flags.debugMode = AppPrefs.getUsingReflowPageCurl(context);
	}

	@Override
	protected void onDestroy() {
		if (pageReceiver != null) {
			unregisterReceiver(pageReceiver);
			pageReceiver = null;
		}
		if (uiHandler != null)
			uiHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/** Registers the reader's receiver for the actions the tool screens send. */
	protected void registerPageReceiver(BroadcastReceiver receiver) {
		pageReceiver = receiver;
		IntentFilter filter = new IntentFilter();
		filter.addAction("page");
		filter.addAction("start_text_search");
		filter.addAction("refresh_authoring_book");
		registerReceiver(pageReceiver, filter);
	}

	// ////////////////////// position ///////////////////////

	/** Reloads the TOC rows and the spine page ranges of the current layout. */
	public void loadTocList() {
		tocList.clear();
		bookDataSource.loadTocList(tocList, bookInfo);
		spinePages.clear();
		bookDataSource.loadSpineList(spinePages, bookInfo);
		if (tocList.size() > 0) {
			// The seek bar has at least 100 steps; interval steps make one page or chapter.
			int count = tocList.get(0).completeYn.equals("Y") ? tocList.get(0).bookTotalPage : tocList.size();
			tocList.get(0).interval = count > 0 ? Math.max(1, 100 / count) : 1;
		}
	}

	/** Whether every spine of the layout is paginated. */
	public boolean isPaginated() {
		return tocList.size() > 0 && tocList.get(0).completeYn.equals("Y");
	}

	/** Total pages of the book in this layout, 0 while not paginated. */
	public int getBookTotalPage() {
		return isPaginated() ? tocList.get(0).bookTotalPage : 0;
	}

	/** Seek bar range for the TOC list: pages when paginated, otherwise chapters. */
	public int getSeekMax() {
		if (tocList.size() == 0)
			return 0;
		int count = isPaginated() ? getBookTotalPage() : tocList.size();
		return count * tocList.get(0).interval - 1;
	}

	/** Spine index (= index in spinePages) of the spine holding the book page, or -1. */
	public int findSpineIndex(int page) {
		for (int i = 0; i < spinePages.size(); i++) {
			SpineItem item = spinePages.get(i);
			if (page > item.distancePage && page <= item.distancePage + item.totalPage)
				return i;
		}
		return -1;
	}

	/** Book page of spinePage in spine spineIndex, or 0 when the spine is not paginated. */
	public int getBookPage(int spineIndex, int spinePage) {
		// loadSpineList gives the rows in SPINE_INDEX order, one per spine.
		if (spineIndex >= 0 && spineIndex < spinePages.size())
			return spinePages.get(spineIndex).distancePage + spinePage;
		return 0;
	}

	/** Href of the spine item, "" when unknown. */
	public String getSpineHref(int spineIndex) {
		if (spineIndex >= 0 && spineIndex < spinePages.size())
			return spinePages.get(spineIndex).href;
		return "";
	}

	/** Index in tocList of the last entry at or before the position, or 0. */
	public int findTocIndex(int spineIndex, int spinePage) {
		int result = 0;
		for (int i = 0; i < tocList.size(); i++) {
			TocItem item = tocList.get(i);
			if (item.spineIndex < spineIndex || (item.spineIndex == spineIndex && item.page <= spinePage))
				result = i;
		}
		return result;
	}

	/** Writes the reading position (bookInfo.spineIndex/spinePage) to BOOK_LIST. */
	public void savePosition() {
		if (bookInfo == null || bookDataSource == null)
			return;
		int total = getBookTotalPage();
		int page = getBookPage(bookInfo.spineIndex, bookInfo.spinePage);
		bookDataSource.saveProgress(bookInfo, page, total);
	}

	/**
	 * Saves the position, closes the tool screens and returns to the shelf with reload (1 = reopen
	 * the book) and book_id.
	 */
	public void finishReader(int reload) {
		savePosition();
		AppPrefs.setContinueBookId(context, "");
		closeToolScreens();
		if (pageWebView != null)
			pageWebView.isActive = false;
		if (searchWebView != null)
			searchWebView.running = false;

		Intent intent = new Intent();
		intent.putExtra("reload", reload);
		intent.putExtra("book_id", bookId);
		setResult(RESULT_OK, intent);
		finish();
	}

	// ////////////////////// broadcasts ///////////////////////

	public void sendBroadcastAction(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		sendBroadcast(intent);
	}

	/** Pagination data changed: the TOC screen and the reader reload their page data. */
	public void sendPageBroadcast() {
		sendBroadcastAction("page");
	}

	/** The search saved hits of one spine (TextSearchList appends them). */
	public void sendSpineSearchEnd(int spineIndex) {
		Intent intent = new Intent();
		intent.setAction("end_spine_text_search");
		intent.putExtra("br_spine_index", spineIndex);
		sendBroadcast(intent);
	}

	/** The search went through every spine (message 1206): an error message shows, and the list is told. */
	public void sendSearchEnd(String message) {
		if (message != null && !message.equals(""))
			DialogUtil.showShortToastText(context, message);
		sendBroadcastAction("end_text_search");
	}

	/** The search screen with the selected word (search-in-book choice of the pen menu and the dictionary dialog). */
	abstract void searchInBook(String text);

	/** Dictionary / search choices for a selected word. */
	public abstract void showDictionaryChooser(String text);

	/** The dictionary / search dialog with the reader's choice and cancel listeners. */
	protected void showDictionaryChooser(DialogInterface.OnClickListener choice, DialogInterface.OnClickListener cancel) {
		String[] items;
		if (DeviceUtil.getSystemLanguage().toLowerCase().equals("ko")) {
			items = new String[] { getString(R.string.search_hint), getString(R.string.reflowbook_onepage_dict_naver_search),
					getString(R.string.reflowbook_onepage_dict_daum_search), getString(R.string.reflowbook_onepage_dict_wikipedia_search),
					getString(R.string.reflowbook_onepage_dict_google_search) };
		} else {
			items = new String[] { getString(R.string.search_hint), getString(R.string.reflowbook_onepage_dict_wikipedia_search),
					getString(R.string.reflowbook_onepage_dict_google_search) };
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, choice);
		builder.setNegativeButton(R.string.alert_cancel, cancel);
		builder.show();
	}

	/** Closes the TOC, search and popup screens that this reader opened. */
	public void closeToolScreens() {
		sendBroadcastAction("toc_finish");
		sendBroadcastAction("search_text_finish");
		sendBroadcastAction("webview_popup_finish");
		sendBroadcastAction("image_popup_finish");
	}

	// ////////////////////// tool screens ///////////////////////

	/** Opens the contents (request 100) with the extras TocList reads; intent_caller names the reader class. */
	public void openTocList() {
		Intent intent = new Intent(context, TocList.class);
		intent.putExtra("intent_now_settings", bookInfo);
		intent.putExtra("intent_now_page_number", getBookPage(bookInfo.spineIndex, bookInfo.spinePage));
		intent.putExtra("intent_caller", getClass().getSimpleName());
		intent.putExtra("current_page_url", getSpineHref(bookInfo.spineIndex));
		startActivityForResult(intent, 100);
		overridePendingTransition(0, 0);
	}

	/** Shows a book file outside the spine (request 300); a link tapped there comes back as intent_popup_url. */
	public void openLinkedFile(String src) {
		Intent intent = new Intent(context, WebviewPopup.class);
		intent.putExtra("intent_now_settings", bookInfo);
		intent.putExtra("intent_opf_dir", bookInfo.opfDir);
		intent.putExtra("intent_src_file", src);
		intent.putExtra("intent_url", ReaderUtil.fileUriWithSuffix(bookInfo.opfDir, src));
		intent.putExtra("intent_my_webview_index", 0);
		startActivityForResult(intent, 300);
	}

	/**
	 * Sets bookInfo's position: a known book page gives spine and page (loadMode 1); otherwise the
	 * spine's start, or its fragment (loadMode 3). Returns loadMode.
	 */
	public int setPosition(int spineIndex, int bookPage, String fragmentId) {
		int spine = bookPage > 0 ? findSpineIndex(bookPage) : -1;
		if (spine != -1) {
			bookInfo.spineIndex = spine;
			bookInfo.spinePage = bookPage - spinePages.get(spine).distancePage;
			anchor = "";
			loadMode = 1;
		} else {
			bookInfo.spineIndex = spineIndex;
			bookInfo.spinePage = 1;
			anchor = fragmentId == null ? "" : fragmentId;
			loadMode = anchor.equals("") ? 1 : 3;
		}
		return loadMode;
	}

	/** Highlights deleted in the contents leave the page views under the group. */
	private static void dropDeletedHighlights(ViewGroup group) {
		for (int i = 0; group != null && i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ReflowWebView)
				((ReflowWebView) child).dropDeletedHighlights();
			else if (child instanceof ViewGroup)
				dropDeletedHighlights((ViewGroup) child);
		}
	}

	/** A jump chosen in the contents or the search results: the default loads it through reloadPage(). */
	protected void onJumpResult(int spineIndex, int bookPage, String fragmentId) {
		setPosition(spineIndex, bookPage, fragmentId);
		reloadPage();
	}

	/**
	 * Results of TocList (100), TextSearchList (200), WebviewPopup (300) and the memo screen
	 * (ReflowWebView.MEMO_REQUEST). Other requests go to ReaderBaseActivity.
	 */
	/** The memo screen a page view opened (ReflowWebView.MEMO_REQUEST): hand it to that view's onMemoResult. */
	protected void onMemoResult(int resultCode, Intent data) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ReflowWebView.MEMO_REQUEST) {
			onMemoResult(resultCode, data);
			return;
		}
		if (requestCode != 100 && requestCode != 200 && requestCode != 300) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == 100) {
			if (data.getIntExtra("intent_deleted_pen_all_count", 0) > 0)
				dropDeletedHighlights(contentsLayout);
			if (!data.getBooleanExtra("intent_toc_list_click", false))
				return;
			String src = data.getStringExtra("intent_src");
			if (src != null && data.getIntExtra("intent_now_spine_index", 0) == -1) {
				openLinkedFile(src);
				return;
			}
			onJumpResult(data.getIntExtra("intent_now_spine_index", bookInfo.spineIndex), data.getIntExtra("intent_now_page", 0),
					data.getStringExtra("intent_now_fragment_id"));
		} else if (requestCode == 200) {
			onJumpResult(data.getIntExtra("intent_now_spine_index", bookInfo.spineIndex), data.getIntExtra("intent_now_page", 0),
					data.getStringExtra("intent_anchornode_id"));
		} else {
			String url = data.getStringExtra("intent_popup_url");
			if (url != null && !url.equals("")) {
				// A link into the spine jumps there; any other goes out to another app.
				String file = ReaderUtil.stripFragment(url);
				for (int i = 0; i < spinePages.size(); i++) {
					if (file.endsWith("/" + spinePages.get(i).href)) {
						onJumpResult(i, 0, ReaderUtil.extractFragment(url));
						return;
					}
				}
				openLink(url);
			}
		}
	}

	// ////////////////////// pagination and search ///////////////////////

	/**
	 * Starts the background pagination of the spines of the current layout that are not complete;
	 * the end comes to uiHandler as 817 (finished) or 818 (stopped). mode 2 = called from the TOC.
	 */
	public void startPagination(int mode) {
		if (pageWebView == null || uiHandler == null)
			return;
		if (pageWebView.isIdle) {
			// the page view paginates from the copy's spine on: every spine, from the first
			EntityBookInfo copy = ReaderUtil.copyBookInfo(bookInfo);
			copy.spineIndex = 0;
			pageWebView.startPagination(copy, uiHandler, 0, mode);
		} else {
			pageWebView.set_pagenation_called_from(mode);
		}
	}

	/** Stops the background pagination (the page view goes idle at its next check). */
	public void stopPagination() {
		if (pageWebView != null)
			pageWebView.isActive = false;
	}

	/** The background pagination is running. */
	boolean isPaginating() {
		return pageWebView != null && !pageWebView.isIdle;
	}

	/** Starts the search of every spine; hits come to uiHandler as 1210, the end as 1206. */
	public void beginTextSearch(String text) {
		if (searchWebView == null || uiHandler == null)
			return;
		searchWebView.beginSearch(text, ReaderUtil.copyBookInfo(bookInfo), uiHandler);
	}

	// ////////////////////// panels ///////////////////////

	/** Sets the screen brightness (percent) and keeps it for the next start. */
	public void setBrightness(int percent) {
		AppPrefs.setScreenBright(context, percent);
		DeviceUtil.setScreenBrightness(context, percent);
	}

	/** Cancels the pending hide of the brightness panel. */
	public void brightness_control_delayed_hide_stop(View container) {
		if (uiHandler != null && brightnessHideRunnable != null)
			uiHandler.removeCallbacks(brightnessHideRunnable);
	}

	/** Hides the brightness panel three seconds from now. */
	public void brightnessControlDelayedHideStart(View container) {
		if (uiHandler != null && brightnessHideRunnable != null) {
			uiHandler.removeCallbacks(brightnessHideRunnable);
			uiHandler.postDelayed(brightnessHideRunnable, 3000);
		}
	}

	/** Shows or hides a panel with the app's grow/shrink animations. */
	protected void showPanel(View panel, boolean show, boolean fromTop) {
		if (panel == null)
			return;
		if (show && panel.getVisibility() != View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(context, fromTop ? R.anim.pump_top : R.anim.pump_bottom);
			panel.setVisibility(View.VISIBLE);
			panel.startAnimation(anim);
		} else if (!show && panel.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(context, fromTop ? R.anim.shrink_from_top : R.anim.shrink_from_bottom);
			panel.startAnimation(anim);
			panel.setVisibility(View.INVISIBLE);
		}
	}

	/** Brightness seek bar: applies the value and keeps the panel open while dragging. */
	protected final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
		private final View container;

		public BrightnessSeekListener(View container) {
			this.container = container;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser)
				setBrightness(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			brightness_control_delayed_hide_stop(container);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			brightnessControlDelayedHideStart(container);
		}
	}

	/**
	 * Hands taps, long presses and flings on a view (the brightness panel) to a ViewEventListener;
	 * swipe direction 2 = to the right, 3 = to the left.
	 */
	protected final class ViewEventTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
		private final ViewEventListener listener;
		private final GestureDetector detector;
		private View view = null;

		public ViewEventTouchListener(ViewEventListener listener) {
			this.listener = listener;
			this.detector = new GestureDetector(context, this);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			view = v;
			return detector.onTouchEvent(event);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			listener.onTap(view);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			listener.onLongPress(view);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null || e2 == null)
				return false;
			listener.onSwipe(view, e2.getX() > e1.getX() ? 2 : 3);
			return true;
		}
	}

	// ////////////////////// read aloud ///////////////////////

	/**
	 * Shows the Read button when the book has a media overlay; call once the book data is ready
	 * (message 1): the book's rows (SMIL_LIST too) are made on its first opening.
	 */
	boolean checkMediaOverlay() {
		boolean hasOverlay = new SmilDao(context).countSmil(bookInfo.companyId, bookInfo.loginId, bookInfo.bookId) > 0;
		findViewById(R.id.top_menu_smil_play).setVisibility(hasOverlay ? View.VISIBLE : View.GONE);
		return hasOverlay;
	}

	/** Starts read-aloud at the current chapter with the reader's controller. */
	void startReadAloud(SmilPlaybackController controller) {
		ArrayList<SmilEntry> entries = new ArrayList<SmilEntry>();
		new SmilDao(context).loadSpineEntries(entries, bookInfo.companyId, bookInfo.loginId, bookInfo.bookId, bookInfo.spineIndex,
				bookInfo.opfDir, spinePages);
		for (SmilEntry entry : entries) {
			// a par without audio plays the media element its text points at (SequenceSyncThread)
			if (entry.type.equals("par") && entry.audioSrc.equals(""))
				entry.audioSrc = "CALROVIO EMBEDDED MEDIA:" + entry.id;
		}
		controller.setEntries(entries);
		setReadAloudLabel("Stop");
		controller.playFromIndex(bookInfo.spineIndex, false, -1, 0);
	}

	/**
	 * Read-aloud ran past the chapter's last par (the read-aloud thread calls): the next chapter
	 * opens and is read once it has loaded (continueReadAloud). False after the last chapter.
	 */
	boolean readAloudInNextChapter() {
		if (bookInfo.spineIndex + 1 >= spinePages.size())
			return false;
		readAloudPending = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onJumpResult(bookInfo.spineIndex + 1, 0, "");
			}
		});
		return true;
	}

	/** A chapter has loaded: read-aloud that ran past the one before goes on here. */
	void continueReadAloud(SmilPlaybackController controller) {
		if (readAloudPending) {
			readAloudPending = false;
			startReadAloud(controller);
		}
	}

	/** The Read / Stop label of the read-aloud button (any thread). */
	void setReadAloudLabel(final String label) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.top_menu_smil_play_text)).setText(label);
			}
		});
	}

	/** Dismisses the loading overlays (ReaderBaseActivity's twin is package-private). */
	void dismissLoadingOrRefresh() {
		loading = false;
		dismissDialogs();
	}

	// ////////////////////// ReflowViewCallback ///////////////////////

	@Override
	public abstract boolean hasNextPage();

	@Override
	public abstract void showNextPage();

	@Override
	public abstract boolean hasPrevPage();

	@Override
	public abstract void showPrevPage();

	@Override
	public abstract void reloadPage();

	@Override
	public abstract void clearHighlight();

	@Override
	public void hideMenu() {
		showPanel(topPanelMenu, false, true);
		showPanel(bottomPanelMenu, false, false);
	}

	@Override
	public void showMenu() {
		showPanel(topPanelMenu, true, true);
		showPanel(bottomPanelMenu, true, false);
	}

	/** No chapter is being loaded (ReaderPopupListener). */
	public boolean isBookOpen() {
		return !loading;
	}

	@Override
	public boolean isLoading() {
		return loading;
	}

	@Override
	public boolean isSearching() {
		return searchWebView != null && !searchWebView.finished;
	}

	@Override
	public void onResumeReader() {
	}

	@Override
	public void onDestroyReader() {
	}

	@Override
	public void applyChapter(int chapterIndex, String baseRef, boolean isSearch) {
	}

	@Override
	public void bindWebView(WebView webView) {
	}

	@Override
	public void onLinkClicked(WebView webView, String url) {
		openLink(url);
	}

	@Override
	public void onPageProgress(WebView webView, String text, int realPage) {
	}

	@Override
	public void onScriptResult(WebView webView, String rawText, String normalizedText) {
	}

	@Override
	public void openBook(EntityBookInfo info, int viewingMode, int pageIndex) {
	}

	@Override
	public void showPage(EntityViewOption optionInfo, int realPage) {
	}

	@Override
	public void saveBookmark(String url, String script, int realPage) {
	}

	@Override
	public void saveNote(String script, String baseUrl, String noteContent) {
	}

	/** Pen menu of a selection: 4 search the book, 5 dictionary. */
	@Override
	public boolean dispatchSearch(int pageIndex, int menuFlag, int multiSelection, String query) {
		if (query == null || query.equals(""))
			return false;
		if (menuFlag == 4) {
			searchInBook(query);
			return true;
		} else if (menuFlag == 5) {
			showDictionaryChooser(query);
			return true;
		}
		return false;
	}

	/** Vertical writing: right-to-left page direction. */
	@Override
	public boolean isVertical() {
		return bookInfo != null && bookInfo.pageDirection == 1;
	}

	@Override
	public void attachReflowView(ReflowWebView reflowWebView) {
	}

	@Override
	public void detachReflowView(ReflowWebView reflowWebView) {
	}

	@Override
	public void refreshReflowView(ReflowWebView reflowWebView) {
	}

	@Override
	public boolean isReflowReady(ReflowWebView reflowWebView) {
		return reflowWebView != null && reflowWebView.layoutDone;
	}

	@Override
	public void detachWebView(WebView webView) {
	}

	/** Adds or clears the window's full-screen flag; returns the new state. */
	@Override
	public boolean setFullscreen(boolean isFullScreen) {
		if (isFullScreen)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return isFullScreen;
	}

	@Override
	public boolean toggleNightMode(boolean isNightMode) {
		return isNightMode;
	}

	/** Hands a link outside the book to another app. */
	@Override
	public void openLink(String url) {
		if (url == null || url.equals(""))
			return;
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
		} catch (Exception e) {
		}
	}

	@Override
	public boolean isEpubUrl(String url) {
		return url != null && url.startsWith("file://");
	}

	/** 2 one page, 3 two pages, 4 scroll (the page mode the shelf opened this reader in). */
	@Override
	public int getCurrentViewingMode() {
		return AppPrefs.getPageConfig(context);
	}

	@Override
	public int get_page_positon_first_or_last() {
		return 0;
	}

	@Override
	public String resolveUrl(String baseUrl) {
		return baseUrl;
	}

	@Override
	public void setFontSize(int fontSize) {
	}

	@Override
	public void setLineSpacing(int spacing) {
	}
}
