package com.calrovio.epub.reader.epub;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.init.ServiceProxy;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.curl.CurlView;
import com.calrovio.epub.reader.custom.PageWebView;
import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.reader.custom.SearchWebView;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.DownloadStarter;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reflowable reader, two pages side by side. Each pair of ReflowWebViews shows one spread of a
 * chapter: the left view holds the odd page and leads, the right view follows it one page on.
 * The pages turn together, by the seek bar, and with the curl when the page-curl setting is on.
 */
public class ReflowBookTwoPage extends ReflowBookBase implements View.OnClickListener, ReaderPopupListener {

	public static ReflowBookTwoPage currentInstance = null;
	/** Page video shown full screen (WebChromeHandler). */
	public static View videoView = null;

	/** Pagination, search and page-turn messages (MainMessageHandler); uiHandler handles the font packs. */
	public Handler mainHandler = null;

	/** Three pairs of page views; the pair in front shows the spread. */
	public ReflowWebView leftWebView0 = null;
	public ReflowWebView leftWebView1 = null;
	public ReflowWebView leftWebView2 = null;
	public ReflowWebView rightWebView0 = null;
	public ReflowWebView rightWebView1 = null;
	public ReflowWebView rightWebView2 = null;
	private LinearLayout[] pairLayouts = new LinearLayout[3];
	int currentPair = 0;

	public CurlView curlView = null;
	/** Side pages of the last curl snapshot (CurlPageRenderer). */
	public Bitmap cachedFlipped = null;
	public Bitmap cachedRight = null;

	/** Status-bar spacers of the top menu and the bookmark ribbon. */
	public LinearLayout mediaOverlayContainer = null;
	public LinearLayout bookmarkAdjustLayout = null;
	public LinearLayout brightnessContainer = null;
	public View orientationLockBox = null;
	/** Page or chapter preview while the seek bar is dragged. */
	public View seekPopup = null;
	LinearLayout bookMarkOnMenu = null;
	TextView pageNaviPageNumber = null;
	TextView tocTextView = null;
	TextView currentPageText = null;
	TextView totalPageText = null;
	TextView leftPageText = null;
	TextView rightPageText = null;
	SeekBar pageSeekBar = null;
	SeekBar brightnessSeekBar = null;
	ReaderSettingsPopup settingsPopup = null;
	/** Progress of a font pack install (BookMessageHandler closes it). */
	public ProgressDialog progressPopup = null;

	/** Height of the status-bar spacers. */
	public int unusedCounter = 0;
	public boolean layoutDone = false;
	/** loadMode of the first load (TwoPageLayoutHeightUpdater). */
	public int pendingLoadMode = 1;
	/** 1: the book needs the service set up once the views are ready (ReadyCleanupThread). */
	public int cleanupMode = 0;

	/** A page turn waits for the views (PageReadyNotifierThread). */
	public boolean nextPending = false;
	public boolean prevPending = false;
	public boolean suppressNotify = false;
	/** The turn curls (the page-curl setting). */
	public boolean pageTurnPending = false;
	public boolean pageRefreshing = false;
	/** Direction of the turn in progress: 1 forward, -1 back, 0 a jump. */
	public int flipOffset = 0;
	/** Left page of the spread on screen (-1 while a chapter loads). */
	private int settledPage = -1;
	/** The right view was moved by the reader; its next report is not a turn by hand. */
	private boolean rightMoveRequested = false;

	/** 1 while the reader closes: font install threads stop reporting. */
	public int loadStage = 0;
	public int fileOpenState = 0;
	/** 1 while a font pack installs. */
	public int fileOpenStep = 0;
	private int installingFontId = 0;
	/** Keep-waiting flags of DeferredMessageThread and SessionWatchThread. */
	public boolean pageNaviEnabled = false;
	public boolean searchEnabled = false;
	/** What to do once the background pagination has stopped: 1 close, 2 paginate the new layout. */
	private int pendingAction = 0;
	/** A link to open in the book ("" = none; cleared when the book's rows are built). */
	String pendingUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentInstance = this;

		setContentView(R.layout.epub_reflow_book_two_page);

		mainHandler = new MainMessageHandler(this);
		uiHandler = new BookMessageHandler(this);
		brightnessHideRunnable = new HideGoneAnimRunnable(this);

		initViews();

		if (bookInfo == null || bookInfo.bookId.equals("")) {
			finishReader(0);
			return;
		}

		registerPageReceiver(new PageActionReceiver(this));
		cleanupMode = calledFromBookshelf;
		pendingLoadMode = 1;
		showLoading("");
		// Builds the book's rows if needed, then message 1 opens the saved position.
		new PaginationWorkerThread(this, false).start();
	}

	private void initViews() {
		pageWebView = (PageWebView) findViewById(R.id.page_webview);
		searchWebView = (SearchWebView) findViewById(R.id.search_webview);
		contentsLayout = (RelativeLayout) findViewById(R.id.contents_layout_for_webview);
		pairLayouts[0] = (LinearLayout) findViewById(R.id.reflow_page_pair_0);
		pairLayouts[1] = (LinearLayout) findViewById(R.id.reflow_page_pair_1);
		pairLayouts[2] = (LinearLayout) findViewById(R.id.reflow_page_pair_2);
		leftWebView0 = (ReflowWebView) findViewById(R.id.reflow_webview_left_0);
		leftWebView1 = (ReflowWebView) findViewById(R.id.reflow_webview_left_1);
		leftWebView2 = (ReflowWebView) findViewById(R.id.reflow_webview_left_2);
		rightWebView0 = (ReflowWebView) findViewById(R.id.reflow_webview_right_0);
		rightWebView1 = (ReflowWebView) findViewById(R.id.reflow_webview_right_1);
		rightWebView2 = (ReflowWebView) findViewById(R.id.reflow_webview_right_2);
		curlView = (CurlView) findViewById(R.id.curlView);

		topPanelMenu = (LinearLayout) findViewById(R.id.top_pannel_menu);
		mediaOverlayContainer = (LinearLayout) findViewById(R.id.adjust_top_pannel_menu);
		bookMarkOnMenu = (LinearLayout) findViewById(R.id.top_book_mark_on_menu);
		bookmarkAdjustLayout = (LinearLayout) findViewById(R.id.adjust_book_mark_on);
		brightnessContainer = (LinearLayout) findViewById(R.id.brightness_control_container);
		orientationLockBox = findViewById(R.id.orientation_lock);
		bottomPanelMenu = (LinearLayout) findViewById(R.id.page_move_menu);
		seekPopup = findViewById(R.id.page_navi_display);
		pageNaviPageNumber = (TextView) findViewById(R.id.page_navi_page_number);
		tocTextView = (TextView) findViewById(R.id.toc_text);
		currentPageText = (TextView) findViewById(R.id.reading_bar_current_page);
		totalPageText = (TextView) findViewById(R.id.reading_bar_total_page);
		leftPageText = (TextView) findViewById(R.id.page_in_spine_left);
		rightPageText = (TextView) findViewById(R.id.page_in_spine_right);
		pageSeekBar = (SeekBar) findViewById(R.id.page_navi_seekbar);
		brightnessSeekBar = (SeekBar) findViewById(R.id.brightness_seekbar);

		findViewById(R.id.top_menu_home).setOnClickListener(this);
		findViewById(R.id.top_menu_list).setOnClickListener(this);
		findViewById(R.id.search_btn).setOnClickListener(this);
		findViewById(R.id.top_menu_option).setOnClickListener(this);
		findViewById(R.id.top_menu_brightness).setOnClickListener(this);
		findViewById(R.id.top_menu_book_mark_off).setOnClickListener(this);
		findViewById(R.id.top_menu_book_mark_on).setOnClickListener(this);

		pageSeekBar.setOnSeekBarChangeListener(new TwoPageSeekListener(this));
		brightnessSeekBar.setProgress(AppPrefs.getScreenBright(context));
		brightnessSeekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(brightnessContainer));
		brightnessContainer.setOnTouchListener(new ViewEventTouchListener(new BrightnessPanelListener(this)));
		((ToggleButton) orientationLockBox).setOnCheckedChangeListener(new OrientationLockListener());
		contentsLayout.setOnSystemUiVisibilityChangeListener(new TwoPageSystemUiVisibilityListener(this));

		// The curl snapshots the two pages and turns the right half (view mode 2).
		curlView.setPageProvider(new CurlPageRenderer(this));
		curlView.setSizeChangedObserver(new CurlViewModeResetter(this));

		// A right-to-left book shows the first page of each spread on the right.
		if (bookInfo != null && isVertical() && DeviceUtil.getSdkLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			for (int i = 0; i < pairLayouts.length; i++)
				pairLayouts[i].setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}
	}

	/** A rotation changes the page layout (a key of the page rows): the book is laid out again. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = DeviceUtil.getOrientation(context);
		if (bookInfo != null && orientation != bookInfo.screenOrientation) {
			bookInfo.screenOrientation = orientation;
			applySettings();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentInstance = this;
	}

	@Override
	protected void onDestroy() {
		loadStage = 1;
		fileOpenState = 1;
		searchEnabled = false;
		pageNaviEnabled = false;
		if (mainHandler != null)
			mainHandler.removeCallbacksAndMessages(null);
		if (currentInstance == this)
			currentInstance = null;
		super.onDestroy();
	}

	// ////////////////////// page views ///////////////////////

	ReflowWebView[] allWebViews() {
		return new ReflowWebView[] { leftWebView0, rightWebView0, leftWebView1, rightWebView1, leftWebView2, rightWebView2 };
	}

	/** The leading (left) view of the pair in front. */
	public ReflowWebView cleanupWebViews() {
		if (currentPair == 1)
			return leftWebView1;
		else if (currentPair == 2)
			return leftWebView2;
		return leftWebView0;
	}

	/** The following (right) view of the pair in front. */
	public ReflowWebView rightWebView() {
		if (currentPair == 1)
			return rightWebView1;
		else if (currentPair == 2)
			return rightWebView2;
		return rightWebView0;
	}

	/** Every page view has its size. */
	public boolean allWebViewsReady() {
		ReflowWebView[] views = allWebViews();
		for (int i = 0; i < views.length; i++) {
			if (!isReflowReady(views[i]))
				return false;
		}
		return true;
	}

	/**
	 * Whether a forward turn lifts the right page (left-to-right books): the curl of a forward turn
	 * is then moveNextPage (2003), otherwise movePrevPage's (2004).
	 */
	public boolean isRightPageFirst() {
		return !isVertical();
	}

	/** Brings the current pair to the front. */
	public void bringPagesForward() {
		for (int i = 0; i < pairLayouts.length; i++) {
			if (i == currentPair) {
				pairLayouts[i].setVisibility(View.VISIBLE);
				pairLayouts[i].bringToFront();
			} else {
				pairLayouts[i].setVisibility(View.INVISIBLE);
			}
		}
		contentsLayout.requestLayout();
	}

	/** Pages of the chapter in the leading view (the SPINE_LIST count when it knows none yet). */
	int getSpineTotalPage() {
		int total = cleanupWebViews().getSpineTotalPage();
		if (total <= 1 && bookInfo.spineIndex >= 0 && bookInfo.spineIndex < spinePages.size()
				&& spinePages.get(bookInfo.spineIndex).totalPage > total)
			total = spinePages.get(bookInfo.spineIndex).totalPage;
		return total;
	}

	int getSpineCount() {
		int count = cleanupWebViews().getSpineSize();
		return count > 0 ? count : spinePages.size();
	}

	// ////////////////////// book loading ///////////////////////

	/** Message 1 (PaginationWorkerThread): the book data is ready; size the spacers, then open. */
	void onInitialLoadDone() {
		dismissDialogs();
		for (ReflowWebView view : allWebViews())
			view.curlView = curlView;
		contentsLayout.post(new TwoPageLayoutHeightUpdater(this));
	}

	/** Opens bookInfo's position in the current pair; the first time also paginates the book. */
	void jumpToPage(int mode, boolean first) {
		loadMode = mode;
		flipOffset = 0;
		bringPagesForward();
		loadCurrentPage();
		if (first && !isPaginated())
			startPagination(1);
	}

	/**
	 * Loads bookInfo.spineIndex into the current pair: loadMode 1 at bookInfo.spinePage, 3 at the
	 * anchor. The right view follows once the left one reports its page (onPageProgress).
	 */
	public void loadCurrentPage() {
		loading = true;
		settledPage = -1;
		ReflowWebView left = cleanupWebViews();
		ReflowWebView right = rightWebView();
		String fragment = (loadMode == 3) ? anchor : "";
		left.applyBookInfo(bookInfo, 12, 0);
		right.applyBookInfo(bookInfo, 13, 0);
		left.moveToPage(nowSettings.spinePage, left.getSpinePage(), fragment, fragment.equals(""), 0);
		anchor = "";
		loadMode = 1;
		refreshPageState();
	}

	/** Before a seek jump: no turn may finish on the old position; the next page report is a jump. */
	public void prepareNavigation() {
		settledPage = -1;
		nextPending = false;
		prevPending = false;
		pageRefreshing = false;
		clearHighlight();
		refreshPageState();
	}

	/** The book's rows are read again (PaginationWorkerThread's thread). */
	public void refreshMemoState() {
		loadTocList();
	}

	/** Title, creator and publisher of the book record (PaginationWorkerThread's thread). */
	public void loadPublisherInfo() {
		EntityBookInfo stored = bookDataSource.getBookInfo(bookId);
		if (stored != null && stored.bookId.equals(bookInfo.bookId)) {
			bookInfo.title = stored.title;
			bookInfo.creator = stored.creator;
			bookInfo.publisher = stored.publisher;
		}
	}

	public void setPendingUrl(String url) {
		pendingUrl = url == null ? "" : url;
	}

	/** Page labels from bookInfo's position (any thread). */
	public void refreshPageState() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updatePageLabels();
			}
		});
	}

	// ////////////////////// paging ///////////////////////

	/** Message 8: turn to the next spread once the views are ready; curl when animate is set. */
	public void moveNext(boolean animate) {
		turn(true, animate);
	}

	/** Message 7: turn to the previous spread. */
	public void movePrev(boolean animate) {
		turn(false, animate);
	}

	private void turn(boolean next, boolean animate) {
		if (loading || pageRefreshing)
			return;
		if (next ? !(settledPage + 1 < getSpineTotalPage() || hasNextPage()) : !(settledPage > 1 || hasPrevPage()))
			return;
		flipOffset = next ? 1 : -1;
		nextPending = next;
		prevPending = !next;
		// The page views turn forward with moveNextPage only, so a right-to-left book turns without the curl.
		pageTurnPending = animate && isRightPageFirst();
		pageRefreshing = true;
		new PageReadyNotifierThread(this, currentPair).start();
	}

	/**
	 * A view reports its page. The left view's page is kept odd (spreads 1-2, 3-4, ...): an even
	 * page after a one-page turn turns once more the same way; the right view then shows the next
	 * page. A page the right view was turned to by hand turns the spread.
	 */
	@Override
	public void onPageProgress(WebView webView, String url, int realPage) {
		ReflowWebView left = cleanupWebViews();
		ReflowWebView right = rightWebView();
		if (webView == right) {
			if (rightMoveRequested) {
				rightMoveRequested = false;
			} else if (!loading && settledPage > 0 && realPage > 0 && realPage != settledPage + 1
					&& right.getVisibility() == View.VISIBLE) {
				turn(realPage > settledPage + 1, false);
			}
			return;
		}
		if (webView != left || realPage <= 0)
			return;
		int total = getSpineTotalPage();
		if (realPage % 2 == 0) {
			boolean forward = settledPage > 0 ? realPage > settledPage : false;
			if (forward && realPage + 1 > total) {
				// The even last page was shown on the right already: the next chapter.
				if (hasNextPage()) {
					showNextPage();
				} else {
					left.moveToPage(settledPage, realPage, "", true, 0);
				}
			} else {
				left.moveToPage(forward ? realPage + 1 : realPage - 1, realPage, "", true, 0);
			}
			return;
		}
		settledPage = realPage;
		nowSettings.spineIndex = left.getSpineIndex();
		nowSettings.spinePage = realPage;
		loading = false;
		pageRefreshing = false;
		flipOffset = 0;
		if (right.getSpineIndex() != left.getSpineIndex())
			right.applyBookInfo(nowSettings, 13, 0);
		if (realPage + 1 <= total) {
			right.setVisibility(View.VISIBLE);
			rightMoveRequested = true;
			right.moveToPage(realPage + 1, right.getSpinePage(), "", true, 0);
		} else {
			right.setVisibility(View.INVISIBLE);
		}
		updatePageLabels();
		updatePageNaviProgress();
		uiHandler.post(new DeferredUpdateRunnable(this));
		if (topPanelMenu.getVisibility() == View.VISIBLE && !menuActionPending)
			uiHandler.postDelayed(new LayoutUpdateRunnable(this, true), 300);
	}

	@Override
	public boolean hasNextPage() {
		return bookInfo != null && bookInfo.spineIndex < getSpineCount() - 1;
	}

	@Override
	public boolean hasPrevPage() {
		return bookInfo != null && bookInfo.spineIndex > 0;
	}

	/** The leading view ran past its chapter's end: the next chapter from its first spread. */
	@Override
	public void showNextPage() {
		if (!hasNextPage())
			return;
		nowSettings.spineIndex++;
		nowSettings.spinePage = 1;
		loadMode = 1;
		loadCurrentPage();
	}

	/** The leading view ran past its chapter's start: the previous chapter at its last spread. */
	@Override
	public void showPrevPage() {
		if (!hasPrevPage())
			return;
		nowSettings.spineIndex--;
		int last = 0;
		if (nowSettings.spineIndex < spinePages.size())
			last = spinePages.get(nowSettings.spineIndex).totalPage;
		// ReflowWebView resolves -121028 to the spine's last page once it knows its count.
		nowSettings.spinePage = last > 0 ? last : -121028;
		loadMode = 1;
		loadCurrentPage();
	}

	@Override
	public void reloadPage() {
		flipOffset = 0;
		loadCurrentPage();
	}

	@Override
	public void clearHighlight() {
		cleanupWebViews().clearHighlightSelection();
		rightWebView().clearHighlightSelection();
	}

	/** Message 2: the pages are shown again at the current position. */
	void refreshPageViews() {
		reloadPage();
	}

	/** Messages 1000 / 1001: a chapter step ended; the selection goes. */
	void continueLoading() {
		clearHighlight();
	}

	/** Message 1004: the chapter is on screen. */
	void openNotice() {
		dismissLoadingOrRefresh();
		refreshPageState();
	}

	/** Message 1015: the chapter was unloaded; the menus go. */
	void clearBook(String message) {
		hideMenus();
	}

	/** Mirrors a page snapshot for the back of the curl. */
	public Bitmap flipBitmap(Bitmap source) {
		Matrix matrix = new Matrix();
		matrix.preScale(-1.0f, 1.0f);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
	}

	// ////////////////////// pagination ///////////////////////

	/** The background pagination reports to mainHandler (817 finished). */
	@Override
	public void startPagination(int mode) {
		if (pageWebView == null || mainHandler == null)
			return;
		if (pageWebView.isIdle) {
			// the page view paginates from the copy's spine on: every spine, from the first
			EntityBookInfo copy = ReaderUtil.copyBookInfo(bookInfo);
			copy.spineIndex = 0;
			pageWebView.startPagination(copy, mainHandler, 0, mode);
		} else {
			pageWebView.set_pagenation_called_from(mode);
		}
	}

	/** Stops the background pagination; message 3 comes once it is idle (SessionWatchThread). */
	void stopPaginationAndWait(int action) {
		pendingAction = action;
		stopPagination();
		searchEnabled = true;
		new SessionWatchThread(this).start();
	}

	/** Message 817: every spine is paginated; the readers and the TOC reload their page data. */
	void handleBottomTabTap(String message) {
		if (message != null && !message.equals(""))
			DialogUtil.showShortToastText(context, message);
		loadTocList();
		updatePageLabels();
		updatePageNaviProgress();
		sendPageBroadcast();
	}

	/** Message 3: the background pagination has stopped; the pending action runs. */
	void onPageReady() {
		searchEnabled = false;
		if (isFinishing())
			return;
		int action = pendingAction;
		pendingAction = 0;
		if (action == 1)
			finishReader(0);
		else
			startPagination(1);
	}

	/**
	 * Message 6 / settings: the layout changed; the spread is laid out again at once, and the
	 * pagination starts over for the new layout once the running one has stopped.
	 */
	void reloadPages() {
		loadTocList();
		loadMode = 1;
		cleanupWebViews().needsReload = true;
		rightWebView().needsReload = true;
		loadCurrentPage();
		if (isPaginating())
			stopPaginationAndWait(2);
		else
			startPagination(1);
	}

	/** TocList opened: it drives the pagination (mode 2). */
	public void changeDisplayedPage(int mode) {
		startPagination(mode);
	}

	/** TocList closed: the pagination goes on in the reader's mode; marks may have changed. */
	public void reopenSearch() {
		if (pageWebView != null)
			pageWebView.set_pagenation_called_from(1);
		loadTocList();
		updatePageLabels();
		updateBookmarkWidget(false);
	}

	/** "page" broadcast: the spine data of the views was read again. */
	void preparePagesAfterFlip() {
		loadTocList();
		bringPagesForward();
	}

	/** "page" broadcast: gestures are free again and no turn is waiting. */
	void resetWebViewFlags() {
		for (ReflowWebView view : allWebViews())
			view.gestureLocked = false;
		pageRefreshing = false;
	}

	/** Bookmark ribbon of the spread the given view settings show. */
	void sendBookmarkBroadcast(EntityBookInfo settings) {
		updateBookmarkWidget(false);
	}

	/** refresh_authoring_book: the authoring tool changed the book; 10 and 11 reopen it. */
	void sendRefreshAuthoringBroadcast(int command, String value) {
		if (command == 10 || command == 11)
			finishReader(1);
	}

	// ////////////////////// search ///////////////////////

	/** The search reports to mainHandler (1210 hits of a spine, 1206 end). */
	@Override
	public void beginTextSearch(String text) {
		if (searchWebView == null || mainHandler == null)
			return;
		searchWebView.beginSearch(text, ReaderUtil.copyBookInfo(bookInfo), mainHandler);
	}

	/** Message 4 (start_text_search): a running search stops first (DeferredMessageThread). */
	void startTextSearch(String text) {
		if (text == null)
			return;
		if (searchWebView.finished) {
			handleSearchResultLoading(text);
		} else {
			pageNaviEnabled = true;
			new DeferredMessageThread(this, text).start();
		}
	}

	/** Message 5: the search view is free: search every spine. */
	void handleSearchResultLoading(String text) {
		pageNaviEnabled = false;
		beginTextSearch(text);
	}

	/** Message 1206: the search ended ("" or an error message). */
	void refreshAfterAuthoring(String message) {
		sendSearchEnd(message);
	}

	/** Search-in-book choice of the dictionary dialog: the search screen with the word. */
	void showMemoEditorDialog(String text) {
		uiHandler.post(new TextSearchLaunchRunnable(this, text));
	}

	@Override
	void searchInBook(String text) {
		showMemoEditorDialog(text);
	}

	/** Dictionary / search choices for a selected word. */
	@Override
	public void showDictionaryChooser(String text) {
		showDictionaryChooser(new ChoiceDialogClickListener(this, text), new EmptyDialogClickListener(this));
	}

	// ////////////////////// labels and seek bar ///////////////////////

	/** Book pages (or the chapter) of the spread, the page numbers under the pages and the TOC title. */
	void updatePageLabels() {
		if (bookInfo == null)
			return;
		int page = Math.max(1, nowSettings.spinePage);
		boolean rightShown = rightWebView().getVisibility() == View.VISIBLE && settledPage > 0;
		int total = getBookTotalPage();
		if (total > 0) {
			int bookPage = getBookPage(nowSettings.spineIndex, page);
			currentPageText.setText(rightShown ? bookPage + "-" + (bookPage + 1) : String.valueOf(bookPage));
			totalPageText.setText(" / " + total);
		} else {
			currentPageText.setText((nowSettings.spineIndex + 1) + " / " + Math.max(1, getSpineCount()));
			totalPageText.setText("");
		}
		leftPageText.setText(String.valueOf(page));
		rightPageText.setText(rightShown ? String.valueOf(page + 1) : "");
		if (tocList.size() > 0 && !menuActionPending) {
			int index = findTocIndex(nowSettings.spineIndex, page);
			if (index >= 0 && index < tocList.size())
				tocTextView.setText(tocList.get(index).title);
		}
	}

	/** Seek preview of a page number. */
	void updatePageLabels(int page) {
		seekTargetPage = page;
		pageNaviPageNumber.setText(page + " / " + getBookTotalPage());
		int spine = findSpineIndex(page);
		if (spine != -1)
			seekTocIndex = findTocIndex(spine, page - spinePages.get(spine).distancePage);
		showTocTitle(seekTocIndex);
	}

	/** Seek preview of a chapter (1-based). */
	void updateChapterLabels(int chapter) {
		seekTocIndex = chapter - 1;
		pageNaviPageNumber.setText(chapter + " / " + tocList.size());
		showTocTitle(seekTocIndex);
	}

	private void showTocTitle(int index) {
		if (index >= 0 && index < tocList.size())
			tocTextView.setText(tocList.get(index).title);
	}

	/** The book page the seek bar was released on. */
	void showPageNumber(int page) {
		currentPageText.setText(String.valueOf(page));
	}

	/** Spine that holds the book page, or -1. */
	int findPageIndexForOffset(int page) {
		return findSpineIndex(page);
	}

	/** Puts the seek bar at the spread (or chapter while the book is not paginated). */
	void updatePageNaviProgress() {
		if (tocList.size() == 0 || menuActionPending)
			return;
		int interval = tocList.get(0).interval;
		pageSeekBar.setMax(getSeekMax());
		int position;
		if (isPaginated())
			position = getBookPage(nowSettings.spineIndex, Math.max(1, nowSettings.spinePage));
		else
			position = findTocIndex(nowSettings.spineIndex, nowSettings.spinePage) + 1;
		pageSeekBar.setProgress(Math.max(0, (position - 1) * interval));
	}

	// ////////////////////// menus ///////////////////////

	@Override
	public void showMenu() {
		animateControls(true);
	}

	@Override
	public void hideMenu() {
		refreshControls(true);
	}

	/** Shows the menus, the orientation lock and the seek bar at the spread. */
	void animateControls(boolean animate) {
		super.showMenu();
		orientationLockBox.setVisibility(View.VISIBLE);
		bookmarkAdjustLayout.post(new ToolbarHeightRunnable(this, true, (LinearLayout.LayoutParams) bookmarkAdjustLayout.getLayoutParams()));
		updatePageNaviProgress();
	}

	/** Hides the menus and the panels under them. */
	void refreshControls(boolean animate) {
		super.hideMenu();
		if (brightnessContainer.getVisibility() == View.VISIBLE)
			uiHandler.post(new HideGoneAnimRunnable(this));
		uiHandler.post(new HideInvisibleAnimRunnable(this));
		bookmarkAdjustLayout.post(new ToolbarHeightRunnable(this, false, (LinearLayout.LayoutParams) bookmarkAdjustLayout.getLayoutParams()));
	}

	void hideMenus() {
		refreshControls(true);
	}

	/** The seek preview goes with the menus. */
	void clearReturnButtons() {
		seekPopup.setVisibility(View.INVISIBLE);
	}

	void toggleMenu() {
		if (topPanelMenu.getVisibility() == View.VISIBLE)
			uiHandler.post(new DeferredHideRunnable(this));
		else
			uiHandler.post(new DeferredShowRunnable(this));
	}

	/** Long press on the brightness panel: the next step of 25 %. */
	void cycleBrightness(View container) {
		int value = AppPrefs.getScreenBright(context) + 25;
		if (value > 100)
			value = 25;
		setBrightness(value);
		brightnessSeekBar.setProgress(value);
		brightnessControlDelayedHideStart(container);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.top_menu_home) {
			leave();
		} else if (id == R.id.top_menu_list) {
			openTocList();
		} else if (id == R.id.search_btn) {
			uiHandler.post(new TextSearchLaunchRunnable(this, ""));
		} else if (id == R.id.top_menu_option) {
			showSettings();
		} else if (id == R.id.top_menu_brightness) {
			if (brightnessContainer.getVisibility() == View.VISIBLE) {
				uiHandler.post(new HideGoneAnimRunnable(this));
			} else {
				brightnessContainer.setVisibility(View.VISIBLE);
				brightnessControlDelayedHideStart(brightnessContainer);
			}
		} else if (id == R.id.top_menu_book_mark_off) {
			addBookmark();
		} else if (id == R.id.top_menu_book_mark_on) {
			removeBookmark();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggleMenu();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mainHandler.sendEmptyMessage(8);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			mainHandler.sendEmptyMessage(7);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Back: the background pagination stops first, then the reader saves and closes. */
	@Override
	public void onBackPressed() {
		leave();
	}

	/** A second Back while the pagination is still stopping closes at once. */
	private void leave() {
		if (isPaginating() && pendingAction != 1) {
			stopPaginationAndWait(1);
			return;
		}
		finishReader(0);
	}

	/** The service set up for the book (ReadyCleanupThread) is released with the reader. */
	@Override
	public void finishReader(int reload) {
		if (PathConfig.useSdCard && cleanupMode == 1)
			ServiceProxy.release();
		super.finishReader(reload);
	}

	/** The memo screen reports to the view that opened it (its slot: 12 left, 13 right). */
	@Override
	protected void onMemoResult(int resultCode, Intent data) {
		if (data != null && data.getIntExtra("intent_my_webview_index", 12) == 13)
			rightWebView().onMemoResult(resultCode, data);
		else
			cleanupWebViews().onMemoResult(resultCode, data);
	}

	// ////////////////////// bookmarks ///////////////////////

	/** Bookmarks of the spread: of the left page, else of the right one. */
	ArrayList currentBookmarks() {
		bookInfo.page = Math.max(1, nowSettings.spinePage);
		ArrayList marks = bookMarkStore.loadSpineList(bookInfo);
		if (marks.size() == 0 && settledPage > 0 && rightWebView().getVisibility() == View.VISIBLE) {
			bookInfo.page++;
			marks = bookMarkStore.loadSpineList(bookInfo);
		}
		return marks;
	}

	/** Shows the bookmark ribbon when the spread has a bookmark. */
	void updateBookmarkWidget(boolean animate) {
		if (bookMarkOnMenu == null || bookInfo == null)
			return;
		bookMarkOnMenu.setVisibility(currentBookmarks().size() > 0 ? View.VISIBLE : View.GONE);
	}

	void addBookmark() {
		if (currentBookmarks().size() > 0)
			return;
		saveBookmark("", "", Math.max(1, nowSettings.spinePage));
	}

	/** Stores a bookmark on the spread (BOOKMARK_LIST and its page row). */
	@Override
	public void saveBookmark(String text, String range, int realPage) {
		bookInfo.page = realPage > 0 ? realPage : Math.max(1, nowSettings.spinePage);
		String selection = (range == null || range.equals("")) ? "0;0;0;0;" : range;
		int distance = 0;
		if (bookInfo.spineIndex >= 0 && bookInfo.spineIndex < spinePages.size())
			distance = spinePages.get(bookInfo.spineIndex).distancePage;
		bookMarkStore.updateBookInfo(bookInfo, text == null ? "" : text, selection, ReaderUtil.currentTimestamp(), distance,
				isPaginated() ? "Y" : "N");
		updateBookmarkWidget(false);
	}

	void removeBookmark() {
		ArrayList marks = currentBookmarks();
		if (marks.size() > 0)
			bookMarkStore.saveBookList(marks);
		updateBookmarkWidget(false);
	}

	// ////////////////////// display settings (ReaderPopupListener) ///////////////////////

	void showSettings() {
		if (settingsPopup == null) {
			settingsPopup = new ReaderSettingsPopup(context);
			settingsPopup.setListener(this);
		}
		String language = rightWebView().getLanguageInHtml();
		settingsPopup.show(topPanelMenu, bookInfo, language == null ? "" : language, getBookTotalPage());
	}

	/** Font id of the pack being installed (0 = none). */
	@Override
	public int getCurrentPage() {
		return installingFontId;
	}

	/**
	 * Installs the font pack the popup asked for: the zip in the app's assets (fonts/) goes to the
	 * download folder (DownloadStarter -> uiHandler 1), then into the font folder (show()).
	 */
	@Override
	public void onPageChanged(int fontId) {
		String zip = ReaderUtil.fontZipName(fontId, 0);
		if (zip.equals("") || installingFontId != 0)
			return;
		InputStream stream = null;
		try {
			stream = getAssets().open("fonts/" + zip);
		} catch (IOException e) {
			DialogUtil.showShortToast(context, R.string.file_not_found);
			onFontInstalled();
			return;
		}
		installingFontId = fontId;
		showInstallDialog();
		new DownloadStarter(context, zip, "", uiHandler, "content", stream).startDownload();
	}

	/** uiHandler 1: extracts the copied font pack into the font folder of the book's language. */
	void show(String filePath) {
		showInstallDialog();
		new LanguageDataCopyThread(this, filePath).start();
	}

	private void showInstallDialog() {
		fileOpenStep = 1;
		if (progressPopup != null && progressPopup.isShowing())
			return;
		progressPopup = ProgressDialog.show(this, "", getString(R.string.loading), true);
		progressPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onFontInstalled();
			}
		});
	}

	/** The install ended (uiHandler 4): the popup may offer the next pack. */
	void onFontInstalled() {
		installingFontId = 0;
		if (settingsPopup != null)
			settingsPopup.resetDownloadProgress();
	}

	/** The popup closed; a change re-lays the book out. */
	@Override
	public void onFullscreenChanged(boolean changed) {
		if (changed)
			applySettings();
	}

	/** kind 5: the page mode (stored by the popup): the shelf reopens the book in that reader. */
	@Override
	public void onLinkSelected(int pageConfig, boolean relayout, int kind, EntityBookInfo settings) {
		if (kind == 5 && pageConfig != 3)
			finishReader(1);
	}

	/** Stores the layout keys and re-lays out (the "page" broadcast reaches the TOC too). */
	void applySettings() {
		savePosition();
		sendPageBroadcast();
		reloadPages();
	}

	// ////////////////////// small listeners ///////////////////////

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
		}
	}
}
