package com.calrovio.epub.reader.epub;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.PageWebView;
import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.reader.custom.SearchWebView;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.BookSearchDao;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.media.SmilPlaybackController;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.DownloadStarter;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reflowable reader, the chapter as one scrolling page (page mode 4). Three ReflowWebViews hold
 * the previous, the current and the next chapter; scrolling past the end of the current one brings
 * the next one in front. The hidden PageWebView paginates the spines in the background (for the
 * seek bar and the page numbers) and the hidden SearchWebView runs the full-text search.
 */
public class ReflowBookScrollPage extends ReflowBookBase implements View.OnClickListener, ReaderPopupListener {

	public static ReflowBookScrollPage instance = null;

	/** The reader's dispatcher (ScrollPageHandler); uiHandler is the same object. */
	public Handler handler = null;
	/** Font pack results (ReflowMessageHandler). */
	Handler fileHandler = null;

	ReflowWebView webViewPrev = null;
	ReflowWebView webViewCurrent = null;
	ReflowWebView webViewNext = null;

	View rootLayout = null;
	View mainLayout = null;
	LinearLayout adjustTopPanelMenu = null;
	View footerLayout = null;
	TextView footerPageText = null;
	LinearLayout brightnessLayout = null;
	SeekBar brightnessSeekBar = null;
	View seekPopup = null;
	TextView seekPageText = null;
	TextView tocTextView = null;
	TextView pageNumberText = null;
	TextView totalPageText = null;
	SeekBar pageSeekBar = null;
	View smilPlayButton = null;
	TextView smilPlayText = null;
	/** Spacers for an on-screen system bar under the page and under the bottom menu. */
	LinearLayout toolbarSpacer = null;
	LinearLayout bottomSpacer = null;

	/** Height of the system bar over the bottom of the window (ToolbarHeightUpdater). */
	int toolbarHeight = 0;
	boolean toolbarMeasured = false;
	/** Screen y of the window's bottom edge. */
	int layoutBottom = 0;
	/** 1 reads full screen (the theme's; the status bar shows with the menus), 0 keeps the status bar. */
	int layoutMode = 1;
	/** 1 when opened from the shelf. */
	int openMode = 0;

	/** Font pack install: the progress dialog, its state, and 1 while the reader closes. */
	ProgressDialog progressDialog = null;
	int dialogState = 0;
	int fileOpenState = 0;
	ReaderSettingsPopup settingsPopup = null;

	/** The current chapter is shown and scrolls (false while a chapter is being loaded). */
	boolean scrollMode = false;
	/** Keep-waiting flags of PageReadyWaitThread and SearchWaitThread. */
	boolean waitingForPage = false;
	boolean waitingForSearch = false;
	/** A key scroll waits for the views to be ready (ReadyMessageThread clears it). */
	boolean searchPending = false;
	/** What to do once the background pagination has stopped (message 818). */
	boolean backPending = false;
	boolean leftHandlePending = false;
	boolean menuHidePending = false;
	boolean selectionPanelPending = false;
	boolean statusUpdateSuppressed = false;

	/** Media overlay: the book has one, and read-aloud is running. */
	boolean playbackEnabled = false;
	boolean playbackActive = false;
	SmilPlaybackController playbackController = null;

	private Runnable hideFooterTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		setContentView(R.layout.epub_reflow_book_scroll_page);

		handler = new ScrollPageHandler(this);
		uiHandler = handler;
		fileHandler = new ReflowMessageHandler(this);
		brightnessHideRunnable = new HideBottomBarTask(this);
		hideFooterTask = new HideFooterTask(this);

		initViews();

		if (bookInfo == null || bookInfo.bookId.equals("")) {
			finishReader(0);
			return;
		}

		// The layout key of this reader: scroll (page spread 3) in the current orientation.
		bookInfo.screenOrientation = DeviceUtil.getOrientation(context);
		bookInfo.pageSpread = 3;
		if (isVertical())
			DialogUtil.showShortToast(context, R.string.do_not_support_scroll_feature_for_vertial_RTL_books);

		openMode = calledFromBookshelf;
		registerPageReceiver(new ReflowActionReceiver(this));
		playbackController = new SmilPlaybackController(this, 4);
		webViewPrev.smilController = playbackController;
		webViewCurrent.smilController = playbackController;
		webViewNext.smilController = playbackController;

		loadMode = 1;
		// Measures the bar over the window's bottom once laid out, then loads the book.
		rootLayout.post(new LayoutBottomRunnable());
	}

	private void initViews() {
		rootLayout = findViewById(R.id.root_layout);
		mainLayout = findViewById(R.id.main_layout);
		pageWebView = (PageWebView) findViewById(R.id.page_webview);
		searchWebView = (SearchWebView) findViewById(R.id.search_webview);
		contentsLayout = (RelativeLayout) findViewById(R.id.contents_layout_for_webview);
		webViewPrev = (ReflowWebView) findViewById(R.id.reflow_webview_prev);
		webViewCurrent = (ReflowWebView) findViewById(R.id.reflow_webview_current);
		webViewNext = (ReflowWebView) findViewById(R.id.reflow_webview_next);
		toolbarSpacer = (LinearLayout) findViewById(R.id.toolbar_spacer);
		bottomSpacer = (LinearLayout) findViewById(R.id.bottom_spacer);

		topPanelMenu = (LinearLayout) findViewById(R.id.top_pannel_menu);
		adjustTopPanelMenu = (LinearLayout) findViewById(R.id.adjust_top_pannel_menu);
		bottomPanelMenu = (LinearLayout) findViewById(R.id.page_move_menu);
		footerLayout = findViewById(R.id.footer_layout);
		footerPageText = (TextView) findViewById(R.id.footer_page_text);
		brightnessLayout = (LinearLayout) findViewById(R.id.brightness_layout);
		brightnessSeekBar = (SeekBar) findViewById(R.id.brightness_seekbar);
		seekPopup = findViewById(R.id.page_navi_display);
		seekPageText = (TextView) findViewById(R.id.page_navi_page_number);
		tocTextView = (TextView) findViewById(R.id.toc_text);
		pageNumberText = (TextView) findViewById(R.id.reading_bar_current_page);
		totalPageText = (TextView) findViewById(R.id.reading_bar_total_page);
		pageSeekBar = (SeekBar) findViewById(R.id.page_navi_seekbar);
		smilPlayButton = findViewById(R.id.top_menu_smil_play);
		smilPlayText = (TextView) findViewById(R.id.top_menu_smil_play_text);

		findViewById(R.id.top_menu_home).setOnClickListener(this);
		findViewById(R.id.top_menu_list).setOnClickListener(this);
		findViewById(R.id.search_btn).setOnClickListener(this);
		findViewById(R.id.top_menu_option).setOnClickListener(this);
		findViewById(R.id.top_menu_brightness).setOnClickListener(this);
		smilPlayButton.setOnClickListener(this);

		pageSeekBar.setOnSeekBarChangeListener(new ReflowScrollSeekListener(this));
		brightnessSeekBar.setProgress(AppPrefs.getScreenBright(context));
		brightnessSeekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(brightnessLayout));
		brightnessLayout.setOnTouchListener(new ViewEventTouchListener(new BrightnessControlListener(this)));
		mainLayout.setOnSystemUiVisibilityChangeListener(new ScrollPageSystemUiVisibilityListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		handler.post(new DeferredRefreshTask(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (bookInfo != null && !isFinishing())
			savePosition();
	}

	@Override
	protected void onDestroy() {
		fileOpenState = 1;
		waitingForPage = false;
		waitingForSearch = false;
		if (playbackController != null)
			playbackController.stopAll(false);
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		if (settingsPopup != null && settingsPopup.isPopupShowing())
			settingsPopup.dismissPopup();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	/** Rotation: the page numbers belong to the layout, so the book is laid out again. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (bookInfo == null)
			return;
		int orientation = DeviceUtil.getOrientation(context);
		if (orientation != bookInfo.screenOrientation) {
			savePosition();
			bookInfo.screenOrientation = orientation;
			resetPages();
		}
	}

	// ////////////////////// layout ///////////////////////

	/** Screen y of the window's bottom edge, then the bar over it (ToolbarHeightUpdater). */
	private final class LayoutBottomRunnable implements Runnable {
		@Override
		public void run() {
			int[] coords = new int[2];
			rootLayout.getLocationOnScreen(coords);
			layoutBottom = coords[1] + rootLayout.getHeight();
			new ToolbarHeightUpdater(ReflowBookScrollPage.this).run();
		}
	}

	/**
	 * Applies the layout mode; the top spacer fills the gap between the top menu and the status
	 * bar drawn over the page (as the fixed readers do), the bottom spacer the bar under the page.
	 * The first call loads the book.
	 */
	void applyLayout(int mode, boolean first) {
		layoutMode = mode;
		setFullscreen(mode == 1);
		int[] location = new int[2];
		adjustTopPanelMenu.getLocationOnScreen(location);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adjustTopPanelMenu.getLayoutParams();
		params.height = Math.max(0, statusBarHeight - location[1]);
		adjustTopPanelMenu.setLayoutParams(params);
		bottomSpacer.post(new LayoutHeightUpdater(this, bottomPanelMenu.getVisibility() == View.VISIBLE,
				(LinearLayout.LayoutParams) bottomSpacer.getLayoutParams()));
		if (first)
			loadBook(bookInfo);
	}

	/** The three chapter views have their size. */
	boolean isPageReady() {
		return isReflowReady(webViewPrev) && isReflowReady(webViewCurrent) && isReflowReady(webViewNext);
	}

	public ReflowWebView currentWebView() {
		return webViewCurrent;
	}

	// ////////////////////// book loading ///////////////////////

	/** Message 1006 / first layout: reads the book data for this layout (InitLoadThread), then message 1. */
	void loadBook(EntityBookInfo info) {
		showLoading("");
		new InitLoadThread(this, false).start();
	}

	/** InitLoadThread: the layout has no spine rows yet; building them takes a while. */
	void clearBook(String message) {
		showNotice(message);
	}

	/** InitLoadThread: TOC rows and spine page ranges of the layout. */
	void prepareToc() {
		loadTocList();
	}

	/** InitLoadThread: the chapter views drop what they held for another layout (UI thread). */
	void preparePages() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				scrollMode = false;
				webViewPrev.needsReload = true;
				webViewCurrent.needsReload = true;
				webViewNext.needsReload = true;
				webViewPrev.setVisibility(View.INVISIBLE);
				webViewNext.setVisibility(View.INVISIBLE);
				new PageStateUpdater(ReflowBookScrollPage.this, true).run();
			}
		});
	}

	/** Page labels and seek bar from bookInfo's position (any thread). */
	void refreshPageInfo() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updatePageState();
				removeProgress();
			}
		});
	}

	/** Message 1: the book data is ready: open the saved position, then paginate (message 2). */
	void deleteOldHeaderFooter() {
		dismissDialogs();
		playbackEnabled = checkMediaOverlay();
		loadCurrentPage();
		handler.sendEmptyMessageDelayed(2, 20);
	}

	/** Message 2: paginate the spines that have no page count for this layout yet. */
	void updateHeaderFooter() {
		if (!isPaginated())
			startPagination(1);
	}

	/**
	 * Message 3: the background pagination has stopped. A pending action runs now (818);
	 * otherwise the pagination starts again for the current layout.
	 */
	void refreshLayout() {
		waitingForPage = false;
		if (backPending || leftHandlePending || menuHidePending || selectionPanelPending || statusUpdateSuppressed) {
			handler.sendEmptyMessage(818);
		} else {
			loadTocList();
			updatePageState();
			removeProgress();
			startPagination(1);
		}
	}

	/** Stops the background pagination and reports (message 3) once it is idle. */
	void stopPaginationAndWait() {
		waitingForPage = true;
		new PageReadyWaitThread(this).start();
	}

	/** 817: the background pagination went through every spine. */
	void updateStatusBar(String message) {
		if (message != null && !message.equals(""))
			DialogUtil.showShortToastText(context, message);
		loadTocList();
		// the page views' spine rows get the page ranges too (the seek bar reads them)
		webViewPrev.resetSpine();
		webViewCurrent.resetSpine();
		webViewNext.resetSpine();
		updatePageState();
		removeProgress();
	}

	/** 818 after a selection change: the text selection goes. */
	void moveSelectionLeft() {
		clearHighlight();
	}

	/** A jump from the contents or the search (or 818 once the pagination has stopped): the menus close and the chapter loads. */
	void hideMenus() {
		hideMenu();
		loadCurrentPage();
	}

	/** 818 after a layout change: the panels close and the book is laid out again. */
	void toggleSelectionPanel(boolean show) {
		if (!show) {
			hideMenu();
			new InitLoadThread(this, true).start();
		}
	}

	/**
	 * The position changes (seek bar, contents): the menus stay, the labels follow bookInfo, and
	 * read-aloud stops.
	 */
	void prepareNavigation() {
		if (playbackActive)
			playbackController.stopAll(true);
		updatePageState();
	}

	/**
	 * Loads bookInfo.spineIndex into the current view (loadMode 1 at bookInfo.spinePage, 3 at the
	 * anchor), or brings the preloaded previous / next view in front when it holds that chapter.
	 */
	void loadCurrentPage() {
		loading = true;
		scrollMode = false;
		String fragment = (loadMode == 3) ? anchor : "";
		int spine = bookInfo.spineIndex;
		if (fragment.equals("") && bookInfo.spinePage == 1 && holdsSpine(webViewNext, spine)) {
			ReflowWebView old = webViewPrev;
			webViewPrev = webViewCurrent;
			webViewCurrent = webViewNext;
			webViewNext = old;
			webViewCurrent.moveToPage(1, -1, "", true, 0);
		} else if (fragment.equals("") && bookInfo.spinePage == -121028 && holdsSpine(webViewPrev, spine)) {
			ReflowWebView old = webViewNext;
			webViewNext = webViewCurrent;
			webViewCurrent = webViewPrev;
			webViewPrev = old;
			webViewCurrent.moveToPage(webViewCurrent.getSpineTotalPage(), -1, "", true, 0);
		} else {
			webViewCurrent.applyBookInfo(bookInfo, 0, 0);
			webViewCurrent.moveToPage(bookInfo.spinePage, webViewCurrent.getSpinePage(), fragment, fragment.equals(""), 0);
		}
		anchor = "";
		loadMode = 1;
		updateDoubleTapZoom();
		preloadChapter(webViewNext, spine + 1, 1);
		preloadChapter(webViewPrev, spine - 1, -121028);
		DelayedActionThread ready = new DelayedActionThread(this, 2);
		ready.setDaemon(true);
		ready.start();
	}

	/** Whether a neighbour view already holds the chapter in this layout. */
	private boolean holdsSpine(ReflowWebView view, int spine) {
		return view.getSpineSize() > 0 && view.getSpineIndex() == spine && view.layoutDone && !view.needsReload;
	}

	/** Loads a neighbouring chapter into a hidden view, with a copy of the book settings. */
	private void preloadChapter(ReflowWebView view, int spine, int page) {
		if (spine < 0 || spine >= getSpineCount() || holdsSpine(view, spine))
			return;
		EntityBookInfo info = ReaderUtil.copyBookInfo(bookInfo);
		info.spineIndex = spine;
		info.spinePage = page;
		view.applyBookInfo(info, 0, 0);
		view.moveToPage(page, -1, "", true, 0);
	}

	int getSpineCount() {
		return Math.max(spinePages.size(), currentWebView().getSpineSize());
	}

	/** Message 6: the current chapter in front, the neighbours hidden. */
	void updateDoubleTapZoom() {
		webViewPrev.setVisibility(View.INVISIBLE);
		webViewNext.setVisibility(View.INVISIBLE);
		webViewCurrent.setVisibility(View.VISIBLE);
		webViewCurrent.bringToFront();
		contentsLayout.requestLayout();
	}

	/** Message 1005: the views are ready (DelayedActionThread): the loading overlay goes. */
	void loadReflow(boolean ready) {
		if (ready) {
			dismissLoadingOrRefresh();
			displayCover();
		}
	}

	/** Message 1004: the chapter is on screen; the position comes from the view. */
	void displayCover() {
		loading = false;
		scrollMode = true;
		int page = currentWebView().getSpinePage();
		if (currentWebView().getSpineSize() > 0 && currentWebView().getSpineIndex() >= 0)
			bookInfo.spineIndex = currentWebView().getSpineIndex();
		if (page > 0)
			bookInfo.spinePage = page;
		handler.post(new PageStateUpdater(this, true));
		removeProgress();
	}

	/** PageStateUpdater: the scroll position goes back to the top when the view does not scroll. */
	void resetScroll() {
		currentWebView().scrollTo(0, 0);
	}

	/** Message 7: the next chapter from its start. */
	void nextChapter(boolean curl) {
		if (bookInfo.spineIndex >= getSpineCount() - 1)
			return;
		bookInfo.spineIndex++;
		bookInfo.spinePage = 1;
		loadMode = 1;
		prepareNavigation();
		loadCurrentPage();
	}

	/** Message 8: the previous chapter at its end. */
	void prevChapter(boolean curl) {
		if (bookInfo.spineIndex <= 0)
			return;
		bookInfo.spineIndex--;
		// ReflowHandler resolves this page value to the spine's last page.
		bookInfo.spinePage = -121028;
		loadMode = 1;
		prepareNavigation();
		loadCurrentPage();
	}

	/** "page": the layout changed: the book is laid out again once the pagination has stopped. */
	void resetPages() {
		if (isPaginating()) {
			selectionPanelPending = true;
			stopPaginationAndWait();
		} else {
			new InitLoadThread(this, true).start();
		}
	}

	/** "page": the media of the chapter stop (its settings are read again when it reloads). */
	void applySpineSettings(Object spineSettings) {
		if (customViewCallback != null) {
			try {
				customViewCallback.onCustomViewHidden();
			} catch (Exception e) {
			}
		}
		if (playbackActive)
			playbackController.stopAll(true);
	}

	/** Puts the seek bar at the current page (or chapter while the book is not paginated). */
	void removeProgress() {
		if (tocList.size() == 0 || menuActionPending)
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

	/** refresh_authoring_book: the authoring tool changed the book; it is opened again. */
	void refreshAuthoringBook(int command, String value) {
		if (command == 10 || command == 11)
			finishReader(1);
	}

	/** Message 1015 (any thread): the loading notice, with a toast when there is a message. */
	void showNotice(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (message != null && !message.equals(""))
					DialogUtil.showShortToastText(context, message);
				showLoading("");
			}
		});
	}

	/** Message 1003: the display settings changed (what 1 = page mode: reopen in that reader). */
	void loadBookFirst(int what, int value, EntityBookInfo settings) {
		if (what == 1) {
			finishReader(1);
			return;
		}
		if (settings != null && settings != bookInfo) {
			bookInfo.fontSize = settings.fontSize;
			bookInfo.lineHeight = settings.lineHeight;
			bookInfo.fontType = settings.fontType;
			bookInfo.textAlign = settings.textAlign;
		}
		savePosition();
		sendPageBroadcast();
	}

	// ////////////////////// page labels and seek bar ///////////////////////

	/** Page labels, the footer and the chapter title from bookInfo's position. */
	void updatePageState() {
		if (bookInfo == null)
			return;
		int total = getBookTotalPage();
		String text;
		if (total > 0) {
			int page = getBookPage(bookInfo.spineIndex, Math.max(1, bookInfo.spinePage));
			pageNumberText.setText(String.valueOf(page));
			totalPageText.setText(" / " + total);
			text = page + " / " + total;
		} else {
			pageNumberText.setText("");
			totalPageText.setText("");
			text = (bookInfo.spineIndex + 1) + " / " + Math.max(1, getSpineCount());
		}
		footerPageText.setText(text);
		if (topPanelMenu.getVisibility() != View.VISIBLE) {
			footerLayout.setVisibility(View.VISIBLE);
			handler.removeCallbacks(hideFooterTask);
			handler.postDelayed(hideFooterTask, 2000);
		}
		if (tocList.size() > 0 && !menuActionPending) {
			int index = findTocIndex(bookInfo.spineIndex, bookInfo.spinePage);
			tocTextView.setText(tocList.get(index).title);
		}
	}

	/** DeferredRefreshTask: labels again (after another screen); true lays the book out again. */
	void refreshPages(boolean reload) {
		if (bookInfo == null)
			return;
		if (reload) {
			resetPages();
		} else {
			updatePageState();
			removeProgress();
		}
	}

	/** Seek preview of a page number. */
	void seek(int page) {
		seekTargetPage = page;
		seekPageText.setText(page + " / " + getBookTotalPage());
		int spine = findSpineIndex(page);
		if (spine != -1)
			seekTocIndex = findTocIndex(spine, page - spinePages.get(spine).distancePage);
		if (seekTocIndex < tocList.size())
			tocTextView.setText(tocList.get(seekTocIndex).title);
	}

	/** Seek preview of a chapter (1-based). */
	void seekInChapters(int chapter) {
		seekTocIndex = chapter - 1;
		seekPageText.setText(chapter + " / " + tocList.size());
		tocTextView.setText(tocList.get(seekTocIndex).title);
	}

	// ////////////////////// menus and panels ///////////////////////

	@Override
	public void showMenu() {
		super.showMenu();
		postShowUI(true);
		footerLayout.setVisibility(View.INVISIBLE);
		bottomSpacer.post(new LayoutHeightUpdater(this, true, (LinearLayout.LayoutParams) bottomSpacer.getLayoutParams()));
		removeProgress();
		updatePageState();
	}

	@Override
	public void hideMenu() {
		super.hideMenu();
		postShowUI(false);
		brightnessLayout.setVisibility(View.GONE);
		bottomSpacer.post(new LayoutHeightUpdater(this, false, (LinearLayout.LayoutParams) bottomSpacer.getLayoutParams()));
	}

	/** ShowPanelTask: shows (or hides) the top and bottom menus. */
	void showPanel(boolean show) {
		if (show)
			showMenu();
		else
			hideMenu();
	}

	/** ShowUiTask: the status bar shows with the menus; in full-screen mode it goes again (low profile). */
	void postShowUI(boolean show) {
		if (show) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		} else if (layoutMode == 1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	void toggleMenu() {
		if (topPanelMenu.getVisibility() == View.VISIBLE) {
			hideMenu();
		} else {
			handler.post(new ShowUiTask(this));
			handler.post(new ShowPanelTask(this));
		}
	}

	/** Hides the brightness panel now (BrightnessControlListener long press). */
	void hide_bottom_bar(View container) {
		brightness_control_delayed_hide_stop(container);
		handler.post(new HideBottomBarTask(this));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.top_menu_home) {
			onBackPressed();
		} else if (id == R.id.top_menu_list) {
			openTocList();
		} else if (id == R.id.search_btn) {
			handler.post(new ScrollPageTextSearchLauncher(this, ""));
		} else if (id == R.id.top_menu_option) {
			showSettings();
		} else if (id == R.id.top_menu_brightness) {
			if (brightnessLayout.getVisibility() == View.VISIBLE) {
				hide_bottom_bar(brightnessLayout);
			} else {
				brightnessLayout.setVisibility(View.VISIBLE);
				brightnessLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.pump_bottom));
				brightnessControlDelayedHideStart(brightnessLayout);
			}
		} else if (id == R.id.top_menu_smil_play) {
			toggleReadAloud();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggleMenu();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			currentWebView().moveNextPage();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			scrollByKey(1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Volume-up: one screen back once the views are ready (ReadyMessageThread's 1301 and 1302 both step back). */
	void scrollByKey(int mode) {
		if (searchPending || loading)
			return;
		searchPending = true;
		ReadyMessageThread thread = new ReadyMessageThread(this, mode);
		thread.setDaemon(true);
		thread.start();
	}

	/** Back: the background pagination is stopped first, then the reader closes (818). */
	@Override
	public void onBackPressed() {
		if (isPaginating() && !backPending) {
			backPending = true;
			stopPaginationAndWait();
			return;
		}
		finishReader(0);
	}

	// ////////////////////// contents, search, dictionary ///////////////////////

	/** TocList closed: the pagination goes on in the reader's own mode; the page data may have changed. */
	public void resumeFromToc() {
		if (pageWebView != null)
			pageWebView.set_pagenation_called_from(1);
		handler.post(new DeferredRefreshTask(this));
	}

	/** A jump from the contents or the search results: the menus close and the chapter loads. */
	@Override
	protected void onJumpResult(int spineIndex, int bookPage, String fragmentId) {
		setPosition(spineIndex, bookPage, fragmentId);
		prepareNavigation();
		hideMenus();
	}

	/** The overlay's video played full screen (ScrollPageHandler 99998, request 1000): the overlay goes on. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1000)
			webViewCurrent.refreshSmil();
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/** The memo screen's result goes to the page view that opened it. */
	@Override
	protected void onMemoResult(int resultCode, Intent data) {
		webViewCurrent.onMemoResult(resultCode, data);
	}

	/** Message 4 (start_text_search): a running search is stopped first (SearchWaitThread). */
	void startTextSearch(String text) {
		if (text == null)
			return;
		new BookSearchDao(context).clearSearchTexts();
		if (searchWebView.finished) {
			continueTextSearch(text);
		} else {
			waitingForSearch = true;
			new SearchWaitThread(this, text).start();
		}
	}

	/** Message 5: the search view is free: search every spine. */
	void continueTextSearch(String text) {
		waitingForSearch = false;
		beginTextSearch(text);
	}

	/** 1210: hits of one spine are saved. */
	void handlePageCommand(int spineIndex) {
		sendSpineSearchEnd(spineIndex);
	}

	/** 1206: the search ended ("" or an error message). */
	void refreshThumbnail(String message) {
		sendSearchEnd(message);
	}

	/** Search-in-book choice of the dictionary dialog. */
	@Override
	void searchInBook(String text) {
		handler.post(new ScrollPageTextSearchLauncher(this, text));
	}

	/** Dictionary / search choices for a selected word. */
	@Override
	public void showDictionaryChooser(String text) {
		showDictionaryChooser(new LanguageChoiceListener(this, text), new EmptyClickListener(this));
	}

	// ////////////////////// display settings ///////////////////////

	void showSettings() {
		if (settingsPopup == null) {
			settingsPopup = new ReaderSettingsPopup(context);
			settingsPopup.setListener(this);
		}
		String language = currentWebView().getLanguageInHtml();
		settingsPopup.show(topPanelMenu, bookInfo, language == null ? "" : language, getBookTotalPage());
	}

	/** Font id of the pack being installed (0 = none). */
	private int installingFontId = 0;

	@Override
	public int getCurrentPage() {
		return installingFontId;
	}

	/**
	 * Installs the font pack that the settings popup asked for: the zip in the app's assets
	 * (fonts/) is copied to the download folder (DownloadStarter, fileHandler 1 / 2), then
	 * extracted into the font folder (openDownloadedFile).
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
		new DownloadStarter(context, zip, "", fileHandler, "content", stream).startDownload();
	}

	@Override
	public void onFullscreenChanged(boolean changed) {
		if (changed)
			loadBookFirst(0, 0, bookInfo);
	}

	/** kind 5: page mode (stored by the popup): the shelf reopens the book in that reader. */
	@Override
	public void onLinkSelected(int pageConfig, boolean relayout, int kind, EntityBookInfo settings) {
		if (kind == 5 && pageConfig != 4)
			loadBookFirst(1, pageConfig, settings);
	}

	/** fileHandler 1: extracts a downloaded font pack into the font folder (FontInstallThread). */
	void openDownloadedFile(String filePath) {
		showInstallDialog();
		new FontInstallThread(this, filePath).start();
	}

	/** Progress of a font pack install; closed by fileHandler 4, success or not. */
	private void showInstallDialog() {
		dialogState = 1;
		if (progressDialog != null && progressDialog.isShowing())
			return;
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onFontInstalled();
			}
		});
	}

	/** The install dialog closed (fileHandler 4): the popup may offer the next pack. */
	void onFontInstalled() {
		installingFontId = 0;
		if (settingsPopup != null)
			settingsPopup.resetDownloadProgress();
	}

	// ////////////////////// read aloud ///////////////////////

	/** Starts read-aloud at the current chapter, or stops it. */
	void toggleReadAloud() {
		if (playbackActive) {
			playbackController.stopAll(true);
			return;
		}
		playbackActive = true;
		startReadAloud(playbackController);
	}

	/** Message 10000: the overlay went to a page / fragment of the chapter before this one. */
	void handleMediaEvent(int page, int column, String fragmentId) {
		if (fragmentId != null && !fragmentId.equals("")) {
			anchor = fragmentId;
			loadMode = 3;
		} else {
			bookInfo.spinePage = page;
			loadMode = 1;
		}
		loadCurrentPage();
	}

	/** Marks the element being read ("" clears). */
	public void sendWebMessage(String fragmentId) {
		postToWebView(99998, 0, fragmentId);
	}

	/** A par without audio: the media element of that id (action 0 play, 1 stop, 2 pause, 3 resume). */
	public void sendSearchHighlight(String text, int action) {
		postToWebView(99997, action, text);
	}

	/** Stepped back before the first entry: the previous chapter. */
	public void beginPageLoad(int code) {
		handler.sendEmptyMessage(8);
	}

	/** 0: the overlay ran past this page (or past the chapter's last par); 1000: nothing to read here. */
	public void endPageLoad(int code) {
		if (code == 1000) {
			stopMediaHighlight();
		} else if (playbackController.getCurrentEntry() == null) {
			if (!readAloudInNextChapter())
				stopMediaHighlight();
		} else {
			handler.sendEmptyMessage(7);
		}
	}

	public void stopMediaHighlight() {
		playbackActive = false;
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

	/** Posts a message to the current chapter view's handler. */
	private void postToWebView(int what, int arg1, String text) {
		Message msg = currentWebView().webHandler.obtainMessage(what);
		msg.arg1 = arg1;
		msg.obj = text;
		currentWebView().webHandler.sendMessage(msg);
	}

	// ////////////////////// ReflowViewCallback ///////////////////////

	@Override
	public boolean hasNextPage() {
		return bookInfo != null && bookInfo.spineIndex < getSpineCount() - 1;
	}

	@Override
	public boolean hasPrevPage() {
		return bookInfo != null && bookInfo.spineIndex > 0;
	}

	/** The view scrolled past its chapter's end: the next chapter (message 7). */
	@Override
	public void showNextPage() {
		handler.sendEmptyMessage(7);
	}

	/** The view scrolled past its chapter's start: the previous chapter (message 8). */
	@Override
	public void showPrevPage() {
		handler.sendEmptyMessage(8);
	}

	@Override
	public void reloadPage() {
		loadCurrentPage();
	}

	@Override
	public void clearHighlight() {
		currentWebView().clearHighlightSelection();
	}

	/** The current view reports its page (scroll position). */
	@Override
	public void onPageProgress(WebView webView, String text, int realPage) {
		if (webView != currentWebView())
			return;
		if (realPage > 0)
			bookInfo.spinePage = realPage;
		updatePageState();
		removeProgress();
		continueReadAloud(playbackController);
	}
}
