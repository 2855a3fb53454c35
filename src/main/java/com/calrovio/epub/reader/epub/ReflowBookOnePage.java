package com.calrovio.epub.reader.epub;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.curl.CurlView;
import com.calrovio.epub.reader.custom.PageWebView;
import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.reader.custom.SearchWebView;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.media.SmilPlaybackController;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DownloadStarter;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reflowable reader, one page at a time. The chapter shows in one of three ReflowWebViews; the
 * hidden PageWebView paginates every spine item in the background and the hidden SearchWebView
 * runs the full-text search.
 */
public class ReflowBookOnePage extends ReflowBookBase implements View.OnClickListener, ReaderPopupListener {

	public static ReflowBookOnePage instance = null;
	/** Page video shown full screen (WebChromeHandler). */
	public static View overlayView = null;

	/** Font pack install results (FontFileExtractThread, DownloadMessageHandler). */
	public Handler readerHandler = null;

	public ReflowWebView reflowWebView0 = null;
	public ReflowWebView reflowWebView1 = null;
	public ReflowWebView reflowWebView2 = null;
	/** Index of the reflow view in front. */
	int currentViewIndex = 0;
	/** Page-curl view over the pages; it curls snapshots of contentsLayout (PageCurlSource). */
	public CurlView curlView = null;

	public LinearLayout adjustTopPanelMenu = null;
	public LinearLayout bookMarkAdjustMenu = null;
	public LinearLayout brightnessControlContainer = null;
	public View orientationLock = null;
	LinearLayout bookMarkOnMenu = null;
	public View pageNaviDisplay = null;
	public TextView pageInSpine = null;
	public TextView displayPageNumber = null;
	public TextView pageNaviPageNumber = null;
	TextView totalPageNumber = null;
	TextView tocTextView = null;
	SeekBar pageSeekBar = null;
	SeekBar brightnessSeekBar = null;
	/** Display settings popup; closed after a font pack is installed (DownloadMessageHandler 4). */
	public ReaderSettingsPopup dictionaryPopup = null;

	/** Height of the top spacer that makes up for the status bar. */
	public int pendingSpine = 0;
	/** A seek bar drag is in progress. */
	public boolean fromMenuAction = false;
	public boolean pendingRestore = false;
	/** Navigation to run once the web views are ready (StartupNavigationThread). */
	public boolean spineStartPending = false;
	public boolean spineEndPending = false;
	public boolean needsNextPaging = false;
	public boolean needsPrevPaging = false;
	public boolean paginationPending = false;
	/** What to do once the background pagination has stopped (message 818). */
	public boolean leaveFromBack = false;
	public boolean goingHome = false;
	public boolean goingToc = false;
	public boolean goingMenu = false;
	public boolean mediaDone = false;
	/** Keep-waiting flags of StatusPollThread and PendingMessageThread. */
	public boolean searchAllowed = false;
	public boolean pageFlipEnabled = false;
	public boolean hasMediaOverlay = false;
	public boolean mediaPlaying = false;
	public boolean seekBarLocked = false;
	public SmilPlaybackController mediaOverlayController = null;
	/** 1 while the reader closes: font install threads stop reporting. */
	public int closingMode = 0;
	/** Font id of the pack being installed (0 = none; DownloadMessageHandler 4 resets it). */
	public int lastPrevNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		setContentView(R.layout.epub_reflow_book_one_page);

		uiHandler = new ReflowPageHandler(this);
		readerHandler = new DownloadMessageHandler(this);
		brightnessHideRunnable = new HideViewRunnable(this);

		initViews();

		if (bookInfo == null || bookInfo.bookId.equals("")) {
			finishReader(0);
			return;
		}

		registerPageReceiver(new PageBroadcastReceiver(this));
		mediaOverlayController = new SmilPlaybackController(this, 2);
		reflowWebView0.smilController = mediaOverlayController;
		reflowWebView1.smilController = mediaOverlayController;
		reflowWebView2.smilController = mediaOverlayController;

		loadMode = 1;
		// Sizes the spacers once the layout knows where the panel sits, then loads the book.
		contentsLayout.post(new PageLayoutRunnable(this));
	}

	private void initViews() {
		pageWebView = (PageWebView) findViewById(R.id.page_webview);
		searchWebView = (SearchWebView) findViewById(R.id.search_webview);
		contentsLayout = (RelativeLayout) findViewById(R.id.contents_layout_for_webview);
		reflowWebView0 = (ReflowWebView) findViewById(R.id.reflow_webview_0);
		reflowWebView1 = (ReflowWebView) findViewById(R.id.reflow_webview_1);
		reflowWebView2 = (ReflowWebView) findViewById(R.id.reflow_webview_2);
		curlView = (CurlView) findViewById(R.id.curlView);
		curlView.setPageProvider(new PageCurlSource(this));
		curlView.setSizeChangedObserver(new TwoPageModeListener(this));
		curlView.setAllowLastPageCurl(true);

		topPanelMenu = (LinearLayout) findViewById(R.id.top_pannel_menu);
		adjustTopPanelMenu = (LinearLayout) findViewById(R.id.adjust_top_pannel_menu);
		bookMarkOnMenu = (LinearLayout) findViewById(R.id.top_book_mark_on_menu);
		bookMarkAdjustMenu = (LinearLayout) findViewById(R.id.adjust_book_mark_on);
		brightnessControlContainer = (LinearLayout) findViewById(R.id.brightness_control_container);
		orientationLock = findViewById(R.id.orientation_lock);
		bottomPanelMenu = (LinearLayout) findViewById(R.id.page_move_menu);
		pageNaviDisplay = findViewById(R.id.page_navi_display);
		pageNaviPageNumber = (TextView) findViewById(R.id.page_navi_page_number);
		tocTextView = (TextView) findViewById(R.id.toc_text);
		pageInSpine = (TextView) findViewById(R.id.page_in_spine);
		displayPageNumber = (TextView) findViewById(R.id.reading_bar_current_page);
		totalPageNumber = (TextView) findViewById(R.id.reading_bar_total_page);
		pageSeekBar = (SeekBar) findViewById(R.id.page_navi_seekbar);
		brightnessSeekBar = (SeekBar) findViewById(R.id.brightness_seekbar);

		findViewById(R.id.top_menu_home).setOnClickListener(this);
		findViewById(R.id.top_menu_list).setOnClickListener(this);
		findViewById(R.id.search_btn).setOnClickListener(this);
		findViewById(R.id.top_menu_option).setOnClickListener(this);
		findViewById(R.id.top_menu_brightness).setOnClickListener(this);
		findViewById(R.id.top_menu_book_mark_off).setOnClickListener(this);
		findViewById(R.id.top_menu_book_mark_on).setOnClickListener(this);
		findViewById(R.id.top_menu_smil_play).setOnClickListener(this);

		pageSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this));
		brightnessSeekBar.setProgress(AppPrefs.getScreenBright(context));
		brightnessSeekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(brightnessControlContainer));
		((ToggleButton) orientationLock).setOnCheckedChangeListener(new OrientationLockListener());
		brightnessControlContainer.setOnTouchListener(new ViewEventTouchListener(new ControlVisibilityListener(this)));
		contentsLayout.setOnSystemUiVisibilityChangeListener(new ReflowOnePageSystemUiVisibilityListener(this));
	}

	/** A rotation gives the book another page layout. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = DeviceUtil.getOrientation(context);
		if (bookInfo != null && orientation != bookInfo.screenOrientation) {
			bookInfo.screenOrientation = orientation;
			applyPreferenceChange(0, 0, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
	}

	@Override
	protected void onDestroy() {
		closingMode = 1;
		searchAllowed = false;
		pageFlipEnabled = false;
		if (mediaOverlayController != null)
			mediaOverlayController.stopAll(false);
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	// ////////////////////// book loading ///////////////////////

	/**
	 * Loads the book record (first) or reloads it after a change, on ReflowOnePageBookLoadThread;
	 * the saved position opens through message 1.
	 */
	public void prepareMyLibraryContext(int mode, boolean first) {
		loadMode = mode;
		if (!first)
			currentWebView().needsReload = true;
		showLoading("");
		new ReflowOnePageBookLoadThread(this, !first).start();
	}

	/** Shows the loading overlay (from any thread). */
	public void showNotice(String message) {
		runOnUiThread(new ShowLoadingRunnable(message));
	}

	/** Reads the TOC and spine page rows of the current layout (ReflowOnePageBookLoadThread's thread). */
	public void initBookData() {
		loadTocList();
	}

	/** Hands the book to the reflow views (ReflowOnePageBookLoadThread's thread: runs on the UI thread). */
	public void initBookViews() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ReflowWebView[] views = { reflowWebView0, reflowWebView1, reflowWebView2 };
				for (int i = 0; i < views.length; i++) {
					views[i].curlView = curlView;
				}
			}
		});
	}

	/** Recomputes the page data and refreshes the labels (any thread). */
	public void updatePageInfo() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshPageState();
				updateSeekBarProgress();
			}
		});
	}

	/** The three reflow views have their size. */
	public boolean isWebViewsReady() {
		return isReflowReady(reflowWebView0) && isReflowReady(reflowWebView1) && isReflowReady(reflowWebView2);
	}

	public ReflowWebView currentWebView() {
		if (currentViewIndex == 1)
			return reflowWebView1;
		else if (currentViewIndex == 2)
			return reflowWebView2;
		return reflowWebView0;
	}

	/** Message 1: the book data is ready; open the saved position and paginate. */
	void loadPendingPosition() {
		dismissDialogs();
		hasMediaOverlay = checkMediaOverlay();
		loadSpine();
		uiHandler.sendEmptyMessageDelayed(2, 20);
	}

	/** Message 2: paginate the spines that have no page count for this layout yet. */
	void startBackgroundPagination() {
		if (!isPaginated())
			startPagination(1);
	}

	/**
	 * Message 3: the background pagination has stopped. A pending action runs now (818);
	 * otherwise the pagination starts again for the new layout.
	 */
	void checkOrPaginate() {
		if (leaveFromBack || goingHome || goingToc || goingMenu || mediaDone) {
			uiHandler.sendEmptyMessage(818);
		} else {
			loadTocList();
			refreshPageState();
			updateSeekBarProgress();
			startPagination(1);
		}
	}

	/** Stops the background pagination and reports (message 3) once it is idle. */
	void stopPaginationAndWait() {
		stopPagination();
		searchAllowed = true;
		new StatusPollThread(this).start();
	}

	/**
	 * Loads bookInfo.spineIndex into the current reflow view: loadMode 1 at bookInfo.spinePage,
	 * 3 at the fragment anchor.
	 */
	public void loadSpine() {
		loading = true;
		ReflowWebView view = currentWebView();
		view.curlView = curlView;
		String fragment = (loadMode == 3) ? anchor : "";
		view.applyBookInfo(bookInfo, 0, 0);
		view.moveToPage(bookInfo.spinePage, view.getSpinePage(), fragment, fragment.equals(""), 0);
		anchor = "";
		loadMode = 1;
		refreshPageState();
	}

	/** Message 10000 (media overlay): go to page arg1 / column arg2 / fragment of a spine. */
	void openSpineAt(int page, int column, String fragmentId) {
		if (fragmentId != null && !fragmentId.equals("")) {
			anchor = fragmentId;
			loadMode = 3;
		} else {
			bookInfo.spinePage = page;
			loadMode = 1;
		}
		loadSpine();
	}

	/** Loads the page after the seek bar or a TOC jump (the seek listener sets the position). */
	void bringCurrentWebViewFront() {
		ReflowWebView view = currentWebView();
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
		contentsLayout.requestLayout();
	}

	/** Message 1004: the chapter is on screen. */
	void onPagePrepared() {
		loading = false;
		bookInfo.spineIndex = currentWebView().getSpineIndex();
		int page = currentWebView().getSpinePage();
		if (page > 0)
			bookInfo.spinePage = page;
		refreshPageState();
		updateBookmarkButton();
	}

	/** Preloads the current spine again (after a layout change). */
	void preloadCurrentSpine(boolean keepPage) {
		if (!keepPage)
			bookInfo.spinePage = 1;
		loadSpine();
	}

	void finalizeWebViewInitialization(boolean loadNow) {
		initBookViews();
		if (loadNow)
			loadSpine();
	}

	void paginateIfNeeded(boolean force) {
		if (force || !isPaginated())
			startPagination(1);
	}

	/** "page": the layout changed, so every spine's page count goes. */
	void forceRepaginate() {
		loadTocList();
		if (isPaginating())
			stopPaginationAndWait();
		else
			startPagination(1);
	}

	/** Closes a page video left full screen before the layout changes. */
	void pauseVideo(EntityBookInfo spineSettings) {
		if (customViewCallback != null) {
			try {
				customViewCallback.onCustomViewHidden();
			} catch (Exception e) {
			}
		}
	}

	/** 817: the background pagination went through every spine. */
	void runPendingAction(String message) {
		if (message != null && !message.equals(""))
			DialogUtil.showShortToastText(context, message);
		loadTocList();
		// the page view's spine rows get the page ranges too (the seek bar reads them)
		currentWebView().resetSpine();
		refreshPageState();
		updateSeekBarProgress();
	}

	void refreshLayout() {
		prepareMyLibraryContext(1, false);
	}

	void goHome() {
		finishReader(0);
	}

	/** refresh_authoring_book: the authoring tool changed the book; 10 reopens it. */
	void refreshAuthoringSearchResult(int command, String value) {
		if (command == 10 || command == 11) {
			finishReader(1);
		}
	}

	/**
	 * 1003: the display settings changed (arg1 = kind as ReaderPopupListener.onLinkSelected: 5 page
	 * mode reopens the book in the new reader; obj = the new settings). Other kinds lay the book
	 * out again; a layout that was paginated before repaginates through "page".
	 */
	void applyPreferenceChange(int kind, int value, EntityBookInfo settings) {
		if (kind == 5) {
			finishReader(1);
			return;
		}
		if (settings != null) {
			bookInfo.fontSize = settings.fontSize;
			bookInfo.lineHeight = settings.lineHeight;
			bookInfo.fontType = settings.fontType;
			bookInfo.textAlign = settings.textAlign;
		}
		savePosition();
		if (bookDataSource.getSpineCount(bookInfo) > 0) {
			sendPageBroadcast();
		} else if (isPaginating()) {
			goingMenu = true;
			stopPaginationAndWait();
		} else {
			refreshLayout();
		}
	}

	void applyBookNoteDecoration(EntityBookInfo info) {
		updateBookmarkButton();
	}

	void setMode(String mode) {
		hideTopMenu();
	}

	// ////////////////////// search ///////////////////////

	/** Message 4 (start_text_search): a running search is stopped first (PendingMessageThread). */
	void startTextSearch(String text) {
		if (text == null)
			return;
		if (searchWebView.finished) {
			performActionOnPage(text);
		} else {
			searchWebView.running = false;
			pageFlipEnabled = true;
			new PendingMessageThread(this, text).start();
		}
	}

	/** Message 5: the search view is free: search every spine. */
	void performActionOnPage(String text) {
		pageFlipEnabled = false;
		beginTextSearch(text);
	}

	/** 1210: hits of one spine are saved. */
	void moveSearchResultPage(int spineIndex) {
		sendSpineSearchEnd(spineIndex);
	}

	/** 1206: the search ended ("" or an error message). */
	void onEpubCopied(String message) {
		sendSearchEnd(message);
	}

	/** Search-in-book choice of the dictionary dialog. */
	void searchWeb(String text) {
		uiHandler.post(new TextSearchLauncher(this, text));
	}

	@Override
	void searchInBook(String text) {
		searchWeb(text);
	}

	/** Dictionary / search choices for a selected word (ExportChoiceListener). */
	@Override
	public void showDictionaryChooser(String text) {
		showDictionaryChooser(new ExportChoiceListener(this, text), new EmptyDialogListener(this));
	}

	/** Installs a downloaded font pack (FontFileExtractThread). */
	void loadTextAsync(String filePath) {
		new FontFileExtractThread(this, filePath).start();
	}

	// ////////////////////// display settings ///////////////////////

	void showSettings() {
		if (dictionaryPopup == null) {
			dictionaryPopup = new ReaderSettingsPopup(context);
			dictionaryPopup.setListener(this);
		}
		dictionaryPopup.show(topPanelMenu, bookInfo, currentWebView().getLanguageInHtml(), getBookTotalPage());
	}

	@Override
	public int getCurrentPage() {
		return lastPrevNum;
	}

	/**
	 * Installs the font pack the popup asked for: its zip in the app's assets (fonts/) is copied to
	 * the download folder (DownloadStarter; readerHandler 1 / 2), then extracted (loadTextAsync).
	 */
	@Override
	public void onPageChanged(int fontId) {
		String zip = ReaderUtil.fontZipName(fontId, 0);
		if (zip.equals("") || lastPrevNum != 0)
			return;
		InputStream stream;
		try {
			stream = getAssets().open("fonts/" + zip);
		} catch (IOException e) {
			DialogUtil.showShortToast(context, R.string.file_not_found);
			dictionaryPopup.resetDownloadProgress();
			return;
		}
		lastPrevNum = fontId;
		new DownloadStarter(context, zip, "", readerHandler, "content", stream).startDownload();
	}

	/** The popup closed; changed = a setting was applied: lay the book out again. */
	@Override
	public void onFullscreenChanged(boolean changed) {
		if (changed)
			applyPreferenceChange(0, 0, null);
	}

	/** kind 5: the page mode (stored by the popup) reopens the book in that reader. */
	@Override
	public void onLinkSelected(int pageConfig, boolean relayout, int kind, EntityBookInfo settings) {
		if (kind == 5 && pageConfig != 2)
			applyPreferenceChange(5, pageConfig, settings);
	}

	// ////////////////////// page labels and seek bar ///////////////////////

	/** Page labels and the chapter title from bookInfo's position. */
	public void refreshPageState() {
		if (bookInfo == null)
			return;
		int total = getBookTotalPage();
		if (total > 0) {
			int page = getBookPage(bookInfo.spineIndex, bookInfo.spinePage);
			displayPageNumber.setText(String.valueOf(page));
			totalPageNumber.setText(" / " + total);
		} else {
			displayPageNumber.setText("");
			totalPageNumber.setText("");
		}
		if (bookInfo.spineIndex >= 0 && bookInfo.spineIndex < spinePages.size() && spinePages.get(bookInfo.spineIndex).totalPage > 0)
			pageInSpine.setText(bookInfo.spinePage + " / " + spinePages.get(bookInfo.spineIndex).totalPage);
		else
			pageInSpine.setText(String.valueOf(bookInfo.spinePage));
		restoreTocText();
	}

	/** Puts the seek bar at the current page (or chapter while the book is not paginated). */
	public void updateSeekBarProgress() {
		if (tocList.size() == 0 || fromMenuAction)
			return;
		int interval = tocList.get(0).interval;
		pageSeekBar.setMax(getSeekMax());
		int position;
		if (isPaginated())
			position = getBookPage(bookInfo.spineIndex, bookInfo.spinePage);
		else
			position = findTocIndex(bookInfo.spineIndex, bookInfo.spinePage) + 1;
		pageSeekBar.setProgress(Math.max(0, (position - 1) * interval));
	}

	/** Seek preview of a page number. */
	void updatePageNumber(int page) {
		seekTargetPage = page;
		pageNaviPageNumber.setText(page + " / " + getBookTotalPage());
		int spine = findSpineIndex(page);
		if (spine != -1) {
			seekTocIndex = findTocIndex(spine, page - spinePages.get(spine).distancePage);
		}
	}

	/** Seek preview of a chapter (1-based). */
	void updateChapterText(int chapter) {
		seekTocIndex = chapter - 1;
		pageNaviPageNumber.setText(chapter + " / " + tocList.size());
	}

	/** Shows the title of the TOC entry the preview (or the current page) is in. */
	void restoreTocText() {
		if (tocList.size() == 0)
			return;
		int index = fromMenuAction ? seekTocIndex : findTocIndex(bookInfo.spineIndex, bookInfo.spinePage);
		if (index >= 0 && index < tocList.size())
			tocTextView.setText(tocList.get(index).title);
	}

	/** Spine that holds the book page, or -1. */
	int getSpineIndexFor(int page) {
		return findSpineIndex(page);
	}

	// ////////////////////// menus ///////////////////////

	public void hideTopMenu() {
		hideMenu();
	}

	void resetStacksIfBookChanged() {
		updateBookmarkButton();
	}

	@Override
	public void hideMenu() {
		super.hideMenu();
		brightnessControlContainer.setVisibility(View.GONE);
		uiHandler.post(new HideInvisibleRunnable(this));
		bookMarkAdjustMenu.post(new ContentHeightRunnable(this, false, (LinearLayout.LayoutParams) bookMarkAdjustMenu.getLayoutParams()));
	}

	@Override
	public void showMenu() {
		super.showMenu();
		orientationLock.setVisibility(View.VISIBLE);
		bookMarkAdjustMenu.post(new ContentHeightRunnable(this, true, (LinearLayout.LayoutParams) bookMarkAdjustMenu.getLayoutParams()));
		updateSeekBarProgress();
	}

	void toggleMenu() {
		if (topPanelMenu.getVisibility() == View.VISIBLE)
			hideMenu();
		else
			showMenu();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.top_menu_home) {
			if (isPaginating()) {
				goingHome = true;
				stopPaginationAndWait();
			} else {
				goHome();
			}
		} else if (id == R.id.top_menu_list) {
			openTocList();
		} else if (id == R.id.search_btn) {
			uiHandler.post(new TextSearchLauncher(this, ""));
		} else if (id == R.id.top_menu_option) {
			showSettings();
		} else if (id == R.id.top_menu_brightness) {
			if (brightnessControlContainer.getVisibility() == View.VISIBLE) {
				brightnessControlContainer.setVisibility(View.GONE);
			} else {
				brightnessControlContainer.setVisibility(View.VISIBLE);
				brightnessControlDelayedHideStart(brightnessControlContainer);
			}
		} else if (id == R.id.top_menu_book_mark_off) {
			addBookmark();
		} else if (id == R.id.top_menu_book_mark_on) {
			removeBookmark();
		} else if (id == R.id.top_menu_smil_play) {
			toggleReadAloud();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggleMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Back: the background pagination is stopped first, then the reader closes (818). */
	@Override
	public void onBackPressed() {
		if (isPaginating() && !leaveFromBack) {
			leaveFromBack = true;
			stopPaginationAndWait();
			return;
		}
		finishReader(0);
	}

	// ////////////////////// TOC, bookmarks ///////////////////////

	/** TocList closed: the pagination goes on in the reader's own mode. */
	public void openBookmarkIfExists() {
		if (pageWebView != null)
			pageWebView.set_pagenation_called_from(1);
		updateBookmarkButton();
	}

	/** Bookmarks of the current page. */
	ArrayList currentBookmarks() {
		bookInfo.page = bookInfo.spinePage;
		return bookMarkStore.loadSpineList(bookInfo);
	}

	void updateBookmarkButton() {
		if (bookMarkOnMenu == null || bookInfo == null)
			return;
		bookMarkOnMenu.setVisibility(currentBookmarks().size() > 0 ? View.VISIBLE : View.GONE);
	}

	/** Adds a bookmark on the current page (BOOKMARK_LIST and its page row). */
	void addBookmark() {
		if (currentBookmarks().size() > 0)
			return;
		saveBookmark("", "", bookInfo.spinePage);
	}

	/** Stores the bookmark of the current page; the position comes from the page script if any. */
	@Override
	public void saveBookmark(String text, String range, int realPage) {
		bookInfo.page = realPage > 0 ? realPage : bookInfo.spinePage;
		String selection = (range == null || range.equals("")) ? "0;0;0;0;" : range;
		int distance = 0;
		if (bookInfo.spineIndex >= 0 && bookInfo.spineIndex < spinePages.size())
			distance = spinePages.get(bookInfo.spineIndex).distancePage;
		bookMarkStore.updateBookInfo(bookInfo, text == null ? "" : text, selection, ReaderUtil.currentTimestamp(), distance,
				isPaginated() ? "Y" : "N");
		updateBookmarkButton();
	}

	/** Removes the bookmarks of the current page. */
	void removeBookmark() {
		ArrayList marks = currentBookmarks();
		if (marks.size() > 0)
			bookMarkStore.saveBookList(marks);
		updateBookmarkButton();
	}

	/** Goes to the jump chosen in the contents or search; a running pagination is stopped first (818). */
	@Override
	protected void onJumpResult(int spineIndex, int bookPage, String fragmentId) {
		uiHandler.post(new PageRefreshRunnable(this, true));
		setPosition(spineIndex, bookPage, fragmentId);
		if (isPaginating()) {
			goingToc = true;
			stopPaginationAndWait();
		} else {
			loadSpine();
			uiHandler.sendEmptyMessageDelayed(2, 20);
		}
	}

	@Override
	protected void onMemoResult(int resultCode, Intent data) {
		currentWebView().onMemoResult(resultCode, data);
	}

	// ////////////////////// ReflowViewCallback ///////////////////////

	/** A page after the current one: later in this chapter, or a next chapter. */
	@Override
	public boolean hasNextPage() {
		if (bookInfo == null)
			return false;
		if (bookInfo.spineIndex < currentWebView().getSpineSize() - 1)
			return true;
		return currentWebView().getSpinePage() < currentWebView().getSpineTotalPage();
	}

	@Override
	public boolean hasPrevPage() {
		return bookInfo != null && (bookInfo.spineIndex > 0 || currentWebView().getSpinePage() > 1);
	}

	/** The page view ran past its chapter's last page: the next chapter from its start. */
	@Override
	public void showNextPage() {
		if (bookInfo.spineIndex >= currentWebView().getSpineSize() - 1)
			return;
		bookInfo.spineIndex++;
		bookInfo.spinePage = 1;
		loadMode = 1;
		loadSpine();
	}

	/** The page view ran past its chapter's first page: the previous chapter at its last page. */
	@Override
	public void showPrevPage() {
		if (bookInfo.spineIndex <= 0)
			return;
		bookInfo.spineIndex--;
		int total = bookInfo.spineIndex < spinePages.size() ? spinePages.get(bookInfo.spineIndex).totalPage : 0;
		// Not paginated yet: the sentinel ReflowHandler resolves to the spine's last page.
		bookInfo.spinePage = total > 0 ? total : -121028;
		loadMode = 1;
		loadSpine();
	}

	/**
	 * 1 on the book's first page, else 0: ReflowWebView.checkPageLimitFirstOrLast then stops the
	 * backward curl there (2, the last page, would stop it on the last page too).
	 */
	@Override
	public int get_page_positon_first_or_last() {
		ReflowWebView view = currentWebView();
		if (view.getSpineIndex() <= 0 && view.getSpinePage() <= 1)
			return 1;
		return 0;
	}

	/** Lays the current chapter out again (after a layout change) at the current page. */
	@Override
	public void reloadPage() {
		currentWebView().needsReload = true;
		loadSpine();
	}

	@Override
	public void clearHighlight() {
		currentWebView().clearHighlightSelection();
	}

	@Override
	public void onPageProgress(android.webkit.WebView webView, String text, int realPage) {
		if (webView != currentWebView())
			return;
		loading = false;
		bookInfo.spineIndex = currentWebView().getSpineIndex();
		if (realPage > 0)
			bookInfo.spinePage = realPage;
		refreshPageState();
		updateSeekBarProgress();
		updateBookmarkButton();
		continueReadAloud(mediaOverlayController);
	}

	// ////////////////////// media overlay (SmilPlaybackController) ///////////////////////

	/** Starts read-aloud at the current chapter, or stops it. */
	void toggleReadAloud() {
		if (mediaPlaying) {
			mediaOverlayController.stopAll(true);
			return;
		}
		mediaPlaying = true;
		startReadAloud(mediaOverlayController);
	}

	public void sendWebMessage(String fragmentId) {
		postToWebView(99998, 0, fragmentId);
	}

	public void sendSearchHighlight(String text, int action) {
		postToWebView(99997, action, text);
	}

	/** Stepped back before the first entry: the previous spine item. */
	public void beginPageLoad(int code) {
		showPrevPage();
	}

	/** 0: the overlay ran past this page (or past the chapter's last par); 1000: nothing to read here. */
	public void endPageLoad(int code) {
		if (code == 1000) {
			stopMediaHighlight();
		} else if (mediaOverlayController.getCurrentEntry() == null) {
			if (!readAloudInNextChapter())
				stopMediaHighlight();
		} else {
			currentWebView().webHandler.sendEmptyMessage(2003);
		}
	}

	public void stopMediaHighlight() {
		mediaPlaying = false;
		readAloudPending = false;
		setReadAloudLabel("Read");
		clearMediaHighlight();
	}

	public void clearMediaSelection() {
		sendWebMessage("");
	}

	public void clearMediaHighlight() {
		sendWebMessage("");
	}

	/** Posts a message to the current reflow view's handler. */
	private void postToWebView(int what, int arg1, String text) {
		android.os.Message msg = currentWebView().webHandler.obtainMessage(what);
		msg.arg1 = arg1;
		msg.obj = text;
		currentWebView().webHandler.sendMessage(msg);
	}

	// ////////////////////// small listeners ///////////////////////

	private final class ShowLoadingRunnable implements Runnable {
		private final String message;

		ShowLoadingRunnable(String message) {
			this.message = message;
		}

		@Override
		public void run() {
			showLoading(message);
		}
	}

	/** Locks the screen to its current orientation, or lets it rotate again. */
	private final class OrientationLockListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			if (checked) {
				setRequestedOrientation(DeviceUtil.getOrientation(context) == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			brightnessControlDelayedHideStart(brightnessControlContainer);
		}
	}
}
