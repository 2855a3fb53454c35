/*
 * Runs a one-page reader for fixed-layout books. onCreate reads the book id from the intent, wires
 * the views, opens the stores, restores the saved book record and locks the screen orientation.
 * After the first onResume, a delayed task starts loading, and openLoadedBook sizes the web views,
 * builds thumbnails and posts draw messages to uiHandler. Swipes, volume keys, thumbnails, TOC
 * results, links and numbered commands all change the page; each loaded page then reloads its SMIL
 * par list, and one shared MediaPlayer plays the clips while native calls highlight the matching
 * fragments. The web view reports back through the JsBridgeCallback methods, which callbackBlocked
 * can mute.
 */
package com.calrovio.epub.reader.epub;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.init.ServiceProxy;
import com.calrovio.epub.reader.config.Bitmaps;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.curl.CurlSizeObserver;
import com.calrovio.epub.reader.curl.FixedLayout_CurlView;
import com.calrovio.epub.reader.custom.FixedPageWebView;
import com.calrovio.epub.reader.custom.FixedWebView;
import com.calrovio.epub.reader.custom.FixedZoomViewOnePage;
import com.calrovio.epub.reader.custom.JsBridgeCallback;
import com.calrovio.epub.reader.database.AltBookMarkStore;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.BookInfoDao;
import com.calrovio.epub.reader.database.LoginScopedBookInfoDao;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.BookmarkDao;
import com.calrovio.epub.reader.database.SmilDao;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.database.SpineLoader;
import com.calrovio.epub.reader.database.LoginScopedSpineLoader;
import com.calrovio.epub.reader.database.SpreadSpineLoader;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.LabelPath;
import com.calrovio.epub.reader.entity.PageImageEntry;
import com.calrovio.epub.reader.entity.SmilEntry;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.entity.TouchTracker;
import com.calrovio.epub.reader.main.ReaderBaseActivity;
import com.calrovio.epub.reader.parser.ManifestParser;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that shows a fixed-layout book one page at a time. bookInfo.spineIndex is the
 * single source of the current page, and every navigation path writes it before asking uiHandler
 * to redraw.
 */
public class FixedLayoutBookOnePage extends ReaderBaseActivity implements View.OnClickListener, View.OnTouchListener, JsBridgeCallback, MediaOverlayListener
{
	/**
	 * Loads the native library when the class is first used, before any instance exists, because
	 * the native methods declared below are bound to it.
	 */
	static
	{
		System.loadLibrary("gitdenepubdrm");
	}

	/**
	 * True from startPageLoading until finishPageLoading. Both methods check it, so a repeated
	 * call before the matching one is a no-op and uiHandler gets one message 7 and one message 8
	 * per load.
	 */
	public boolean pageLoading = false;
	/**
	 * True until onPageEvent sees the first loaded page; it is then cleared and arms
	 * pendingPagerJump once.
	 */
	private boolean firstPageShown = true;

	boolean pageChanging = false;

	/**
	 * Lets onResume schedule PageInitTask only once per activity instance, so coming back from the
	 * TOC or another app does not start the book load again.
	 */
	private boolean resumeHandled = false;

	/**
	 * Set by onTextEvent with "true". While it is set, onRangeReset, onRangeChange, onTextUpdate
	 * and onTextReset do nothing. onRangeEvent, onRangeUpdate or an onTextEvent with any other
	 * value clear it.
	 */
	boolean callbackBlocked = false;

	/**
	 * Book id taken from the launching intent; it keys the book record and the SMIL lists, and it
	 * is returned in the result intent.
	 */
	private String bookId = "";
	/**
	 * Status bar height passed in the intent; adjustTopPanelHeight subtracts the panel's on-screen
	 * y from it to size the top spacer.
	 */
	private int statusBarHeight = 0;
	int topPanelHeight = 0;

	int pageState = 0;

	// 메뉴 크기 조절용
	private LinearLayout adjustTopPanelMenu = null;
	/**
	 * Spacer whose height LayoutHeightTask changes when showPanelDelayed shows or hides the
	 * panels.
	 */
	LinearLayout adjustBookMarkOn = null;

	// Handler
	public final Handler uiHandler = new FixedLayoutBookOnePageHandler(FixedLayoutBookOnePage.this);

	// 메인영역
	LinearLayout contentsLayout = null;

	@Override
	protected void onStop()
	{
		super.onStop();
		// stopSmilAt uses screenOffTimeout as the delay of its 1283 message. Zeroing it around the
		// call posts that message at once while stopping, and the saved value is then put back for
		// later calls.
		int orgTimeout = screenOffTimeout;
		screenOffTimeout = 0;
		stopSmilAt(1, -1);
		screenOffTimeout = orgTimeout;
	}

	// Top 메뉴
	LinearLayout topPanelMenu = null, topMenuHome = null, topMenuList = null;
	/**
	 * toggleSmilPlay and toggleSmilPlayNext keep these two buttons mutually exclusive. Other code
	 * reads their selected state as the playback mode, and play-next also turns the page when a
	 * page's clips end.
	 */
	Button smilPlayButton = null;
	Button smilPlayNextButton = null;
	private Button smilButton = null;
	private LinearLayout bookMarkOffMenu = null;
	private LinearLayout bookMarkOnMenu = null;
	private LinearLayout topMenuBookMarkOn = null;

	// 페이지 이동 메뉴
	private LinearLayout pageMoveMenu = null;
	private HorizontalScrollView pageNaviScroll = null;
	private LinearLayout pageNaviImageList = null;
	private TextView pageNaviPageNumber = null;
	private LayoutInflater layoutInflater = null;

	// 웹 뷰
	private FixedPageWebView fixedPageWebView = null;
	public FixedZoomViewOnePage zoomView = null;
	public FixedWebView leftWebView = null;

	// 페이지 화면 객체
	ImageView preloadImageLeft = null;

	/**
	 * Created in initReaderState. Used for the book record, spine counts, saved progress, lookups
	 * of a spine index by file, and the incomplete or missing file checks.
	 */
	SpineDao bookInfoStore = null;
	private SmilDao smilStore = null;
	BookStore tocStore = null;
	private SpineLoader spineLoader = null;

	/**
	 * initReaderState replaces this with the stored record, so initViews, which runs first, only
	 * sees this default instance.
	 */
	EntityBookInfo bookInfo = new EntityBookInfo();
	TouchTracker touchState = new TouchTracker();

	/**
	 * Media overlay pars of the current page. loadSmilList refills it on each loaded page and
	 * reloadPage clears it. A position in this list is the par index used by onChangeSmil,
	 * updateSmilHighlight and onTextReset.
	 */
	ArrayList<SmilEntry> smilParList = new ArrayList<SmilEntry>();
	/**
	 * Filled by loadThumbnailData. Each entry carries two page images and two spine indexes, so
	 * thumbnail slot a maps to entry a / 2, and a % 2 picks the first or second half.
	 */
	ArrayList<PageImageEntry> thumbnailList = new ArrayList<PageImageEntry>();
	// Curl page count, set by OnePageCurlPageProvider.
	int navigationCount = 0;
	/**
	 * Spine id that loadSmilList loads pars for and that updateSmilHighlight and onTextReset match
	 * against for the left side. A par on smilRightId clears the highlight instead.
	 */
	int smilLeftId = -1;
	int smilRightId = -1;

	/**
	 * Last page index seen by updateZoomDirection. It stays -1 until startSmil records the first
	 * page, so the first realignment compares against a real index.
	 */
	private int lastPageIndex = -1;
	/**
	 * Page last handled by updateZoomForPage and updateSmilHighlight. onPageEvent resets it to -1
	 * so the first par of every loaded page sends message 6.
	 */
	private int lastHighlightIndex = -1;

	// SMIL 객체
	MediaPlayer smilPlayer = new MediaPlayer();
	/**
	 * smilPlaying is true while a helper thread drives a clip. smilInProgress covers the span from
	 * startSmil until startSmilThread or startPageThread runs.
	 */
	boolean smilPlaying = false;
	/**
	 * Either 0 or 1 here; it decides whether showMenus and hideMenus offer the bookmark-off button
	 * or the bookmark-on panel.
	 */
	int bookmarkCount = 0;
	boolean smilInProgress = false;

	/**
	 * OPF directory of the first spine item, set in setWebviewSize. It is the base for PDF and
	 * file links and for the directory that command 200 deletes.
	 */
	private String fixed_opf_dir = "";

	FixedLayout_CurlView curlView;
	private AudioManager audioManager = null;

	private int[] back_cover_padding_dp = new int[2];

	// viewpager
	ViewPager pager = null;
	
	public FrameLayout frameContainer = null;

	/**
	 * Reference counted, so each DeviceUtil.acquireWakeLock call must be balanced by a release
	 * before the lock is dropped.
	 */
	protected PowerManager.WakeLock wakeLock = null;
	/**
	 * In milliseconds. initReaderState reads it from the system screen-off setting, and it stays
	 * 60000 when that setting is missing. It is the delay of every 1283 message.
	 */
	private int screenOffTimeout = 60000;
	/**
	 * Set to 1 when a play button starts playback; stopSmilAt(1, …) posts message 1283 only while
	 * it is above 0.
	 */
	private int smilPaused = 0;

	/**
	 * Short and long screen sides in pixels, cached by buildThumbnailViews. While both are 0,
	 * thumbnails are sized at 1/25 of the screen; once they are cached, at 1/13.
	 */
	int thumbnail_width = 0;
	int thumbnail_height = 0;
    /**
     * Set when initReaderState requests an orientation that differs from the current rotation;
     * while it is set, onResume does not schedule PageInitTask.
     */
    private boolean orientationPending = false;

    /**
     * Together with PathConfig.useSdCard, a return value of 0 adds the red development label in
     * initViews and the long toast in onCreate.
     */
    public native int jniCheckLibType();

    public native int jniCalrovioSetWebviewId(Object contentView, int webviewId);
	public native int jniCalrovioRegistEventListener(Object contentView);
	public native int jniCalrovioSmilParMapping(Object contentView, String parId);
	/**
	 * Sizes the left, zoom, page and curl views natively for the first spine page and returns the
	 * preload image size as {width, height}.
	 */
	public native int [] jniSetWebviewSize(Object leftWebView, Object zoomView, Object fixedPageWebView, Object curlView, String page_uri, String opf_root, String page_href, int left_page_type, String drmKey, String drmUser, String drmDevice, int fixedLayoutType,  int width1, int width2, int height2, float scale);

	/**
	 * Set by onPageEvent, TOC results and thumbnail jumps when the pager should move to
	 * bookInfo.spineIndex on its next update.
	 */
	boolean pendingPagerJump = false;
	/**
	 * Set to false by loadPageData when pages must come through fixedPageWebView. While it is
	 * true, jumps also call pager.setCurrentItem directly.
	 */
	boolean usingViewPager = false;

	int calledFromBookshelf = 0;

	// pager adapter
	ImagePagerAdapter pagerAdapter = null;

	public int zoomOwner = 0;



	// ////////////////////// InitViews ///////////////////////

	@SuppressLint("NewApi")
	private void initViews()
	{
		// Must run after setContentView and before initReaderState, which writes
		// leftWebView.pageIndex. FLAG_LAYOUT_NO_LIMITS lets the content draw under the system
		// bars.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// Hardware volume keys that onKeyDown passes to super, which happens while a SMIL button
		// is selected, then change the media stream rather than the ringer.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		adjustTopPanelMenu  = (LinearLayout) findViewById(R.id.adjust_top_pannel_menu);


		// Development builds, detected by SD card storage and native library type 0, get a red
		// label at the front of the bottom menu.
		if (PathConfig.useSdCard && jniCheckLibType() == 0 ) {
			FrameLayout menu = (FrameLayout) findViewById(R.id.framelayout_bottm_menu);
			TextView debugMsg = new TextView(this);
			debugMsg.setTextSize(10);
			debugMsg.setTextColor(Color.RED);
			debugMsg.setText("[For development\npurposes only]");
			debugMsg.setGravity(Gravity.CENTER);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			debugMsg.setLayoutParams(params);
			menu.addView(debugMsg, 0);
		}

		adjustBookMarkOn 	= (LinearLayout) findViewById(R.id.adjust_book_mark_on);
		contentsLayout 		= (LinearLayout) findViewById(R.id.contents_layout);

		contentsLayout.setOnTouchListener(this);
		contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		contentsLayout.setOnSystemUiVisibilityChangeListener(new OnePageSystemUiVisibilityListener(this));

		// With true, setFullscreen clears FLAG_FULLSCREEN and makes the system UI visible.
		setFullscreen(true);


		// 상단 메뉴 영역
		topPanelMenu 		= (LinearLayout) findViewById(R.id.top_pannel_menu);
		topMenuHome 		= (LinearLayout) findViewById(R.id.top_menu_home);
		topMenuHome.setOnClickListener(this);
		topMenuList 		= (LinearLayout) findViewById(R.id.top_menu_list);
		topMenuList.setOnClickListener(this);
		smilPlayButton 		= (Button) findViewById(R.id.top_menu_smil_play);
		smilPlayButton.setOnClickListener(this);
		smilPlayNextButton 	= (Button) findViewById(R.id.top_menu_smil_play_next);
		smilPlayNextButton.setOnClickListener(this);
		smilButton 		= (Button) findViewById(R.id.top_menu_smil);
		smilButton.setOnClickListener(this);
		bookMarkOffMenu 		= (LinearLayout) findViewById(R.id.top_menu_book_mark_off);
		bookMarkOffMenu.setOnClickListener(this);
		bookMarkOnMenu 		= (LinearLayout) findViewById(R.id.top_book_mark_on_menu);
		topMenuBookMarkOn 		= (LinearLayout) findViewById(R.id.top_menu_book_mark_on);
		topMenuBookMarkOn.setOnClickListener(this);

		// 페이지 이동 메뉴 영역
		pageMoveMenu 			= (LinearLayout) findViewById(R.id.page_move_menu);
		pageNaviScroll 			= (HorizontalScrollView) findViewById(R.id.page_navi_scroll);
		pageNaviImageList 		= (LinearLayout) findViewById(R.id.page_navi_image_list);
		pageNaviPageNumber 		= (TextView) findViewById(R.id.page_navi_page_number);
		pageNaviPageNumber.setText("ready");
		layoutInflater 			= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// WebView
		fixedPageWebView = (FixedPageWebView) findViewById(R.id.fixed_page_webview);
		fixedPageWebView.setVisibility(View.INVISIBLE);

		leftWebView = (FixedWebView) findViewById(R.id.fixed_webview_left);
		leftWebView.setVisibility(View.INVISIBLE);

		// preloadImage
		preloadImageLeft 	= (ImageView) findViewById(R.id.preload_image_left);

		// Zoom View
		zoomView = (FixedZoomViewOnePage) findViewById(R.id.screen_zoom);
		// The zoom view calls back into this activity through this reference for page turns and
		// loading state.
		zoomView.book = FixedLayoutBookOnePage.this;

        frameContainer = (FrameLayout) findViewById(R.id.myFrameLayout);

		curlView = (FixedLayout_CurlView) findViewById(R.id.curlView);
		curlView.setVisibility(View.INVISIBLE);
		CurlSizeObserver fixedCurlSizeObserver = new CurlSizeObserver();

		// The curl view pulls its page images from this provider. The size observer is given the
		// curl view so it can act on it when the size changes.
		OnePageCurlPageProvider imageProvider = new OnePageCurlPageProvider(this);
		curlView.setPageProvider(imageProvider);
		curlView.setSizeChangedObserver(fixedCurlSizeObserver);
		fixedCurlSizeObserver.curlView = curlView;
		curlView.onePage = this;
		curlView.setBackgroundColor(Color.BLACK);
		curlView.setViewMode(2);
		curlView.setAllowLastPageCurl(false);

		zoomView.setCurlView(curlView);
		// Curl pages pair the spine indexes: spineIndex 0 gives 1, 1 and 2 give 2, 3 and 4 give 3.
		// This call still uses the default bookInfo.
		curlView.setCurrentIndex(((bookInfo.spineIndex + 1) / 2 + 1));

		pager = (ViewPager) findViewById(R.id.view_pager);
		pager.setVisibility(View.INVISIBLE);

		pagerAdapter = new ImagePagerAdapter(this, this);
		pager.setAdapter(pagerAdapter);


		// The zoom view gets both the curl view and the pager, so its gestures can drive whichever
		// one is shown.
		zoomView.setViewPager(pager);
		
		pager.setOnPageChangeListener(new OnePagePageChangeListener(this));

		Point screen = DeviceUtil.getScreenSize(context);
		int paddingMargin = 0;

		// The margin scales with screen width. A 2048 px wide landscape screen gives 2048 * 17.5 /
		// 2048 = 17, so the margin is 51 px; a 1536 px wide portrait screen gives 15, so the
		// margin is 45 px.
		if (screen.x > screen.y) {
			paddingMargin = (int) ((float) screen.x * 17.5 / 2048);
		} else {
			paddingMargin = (int) ((float) screen.x * 21.2 / 2048);
		}
		pager.setPageMargin(paddingMargin * 3);
	}
	
	// ////////////////////// InitViewsEnd ///////////////////////

	private void initReaderState()
	{
		// The receiver handles fixed_page, which sendPageBroadcast sends, and
		// refresh_authoring_book; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("fixed_page");
		filter.addAction("refresh_authoring_book");
		registerReceiver(pageReceiver, filter);

		// Database Init
		switch (1)
		{
			// Pairs the login-scoped book info and spine loaders with BookmarkDao as tocStore.
			case 1:
				bookInfoStore = new LoginScopedBookInfoDao(context);
				tocStore = new BookmarkDao(context);
				spineLoader = new LoginScopedSpineLoader(context);
				break;

			case 2:
				bookInfoStore = new BookInfoDao(context);
				tocStore = new AltBookMarkStore(context);
				spineLoader = new SpreadSpineLoader(context);
				break;
		}

		smilStore = new SmilDao(context);
		// From here on bookInfo is the stored record, which holds the saved spineIndex and
		// screenOrientation.
		bookInfo = bookInfoStore.getBookInfo(bookId);
		
		// TOC Init
		AppPrefs.setTocLastButtonClick(context, 2);

		leftWebView.pageIndex = 0;
		wakeLock = DeviceUtil.newWakeLock2(this);
		// Reference counting means every acquire adds to a count that matching releases must bring
		// back down.
		wakeLock.setReferenceCounted(true);

		try
		{
			// If the setting is missing the exception is only logged, and the 60000 ms default
			// stays.
			screenOffTimeout = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT);
		}
		catch (SettingNotFoundException e)
		{
			e.printStackTrace();
		}

		int cr = getRotationIndex();

		// Value 1 locks portrait and 2 locks landscape; any other value leaves orientation free.
		// Rotation 0 keeps portrait and 2 keeps reverse portrait, while 1 or 3 (the device is
		// sideways) requests portrait and sets orientationPending. Landscape works the same way
		// with rotations 1 and 3.
		if (bookInfo.screenOrientation == 1)
		{
			if (cr == 0)
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else if (cr == 2)
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			else
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                orientationPending = true;
			}
		}
		else if (bookInfo.screenOrientation == 2)
		{
			if (cr == 1)
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else if (cr == 3)
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			else
			{
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                orientationPending = true;
			}
		}
	}

	/**
	 * Maps the display rotation to its count of quarter turns: ROTATION_90 gives 1, ROTATION_180
	 * gives 2, ROTATION_270 gives 3, and anything else gives 0.
	 */
	private int getRotationIndex()
	{
		int orientation;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        switch(wm.getDefaultDisplay().getRotation())
        {
            case Surface.ROTATION_90:
                orientation = 1;
                break;

            case Surface.ROTATION_180:
                orientation = 2;
                break;

            case Surface.ROTATION_270:
                orientation = 3;
                break;

            default:
                orientation = 0;
                break;
        }

        return orientation;
	}

	// ////////////////////// onCreate ///////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Order matters: readIntent supplies bookId to initReaderState, and initViews must find
		// the views before initReaderState touches leftWebView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_fixed_layout_book_one_page);

		readIntent();

		// These static bitmaps are shared and loaded only when null; onDestroy recycles and nulls
		// them, so the next instance loads them again.
		if (Bitmaps.thumbnailBitmap == null)
		{
			Bitmaps.thumbnailBitmap = ReaderUtil.decodeAssetBitmap(context, "img/fixed_calrovio_fixedlayout_ipad_2.png", 500);
		}

		if (Bitmaps.coverBitmap == null)
		{
			Bitmaps.coverBitmap = ReaderUtil.decodeAssetBitmap(context, "img/Fixed_Layout_bg_1280_1280.png", 600);
		}

		initViews();
		initReaderState();

		if (PathConfig.useSdCard && jniCheckLibType() == 0 ) {
			DialogUtil.showLongToastText(getApplicationContext(), "This build is for development purposes only.\n\nExample Corp. (support@vendor.example)");
		}
	}

	/**
	 * Called by MediaOverlayMenu; this screen has no skip control, so it does nothing.
	 */
	@Override
	public void onMediaSkipChanged(boolean open)
	{
	}

	/**
	 * Bridge callback fired for web view page events; the work runs only once leftWebView reports
	 * pageLoaded.
	 */
	@Override
	public void onPageEvent(int WebViewID)
	{
		if (leftWebView.pageLoaded)
		{
            zoomView.animating = false;
            // Clears the old page images 90 ms later, off the current call, once the zoom view is
            // no longer marked as animating.
            new Handler().postDelayed(new OnePageClearPagesRunnable(this), 90);

			// -1 makes the first par of the new page always send message 6 in updateSmilHighlight.
			lastHighlightIndex = -1;

			loadSmilList();
			startSmil();
			
			// The left view is registered again as native id 0, with its event listener, on every
			// load, so the native side tracks the page now shown.
			jniCalrovioSetWebviewId(leftWebView, 0);
		
			jniCalrovioRegistEventListener(leftWebView);
		
			dismissDialogs();

			// Replays a swipe queued during the animation unless it would run past an end. For
			// example, on spineIndex 0 with lastAction 3 (back) it is dropped; otherwise message
			// 10 goes out after 100 ms.
			if (zoomView.pendingSwipe == true)
			{
				boolean pendingTriggered = false;

				if (bookInfo.spineIndex == 0 && zoomView.lastAction == 3)
				{
					pendingTriggered = true;
					zoomView.pendingSwipe = false;
				}
				else if (bookInfo.spineIndex == leftWebView.getSpineSize() - 1 || bookInfo.spineIndex == leftWebView.getSpineSize() - 2)
				{
					if (zoomView.lastAction == 2)
					{
						pendingTriggered = true;
						zoomView.pendingSwipe = false;
					}
				}

				if (!pendingTriggered)
				{
					Message msg = uiHandler.obtainMessage(10);
					uiHandler.sendMessageDelayed(msg, 100);
				}
			}

			// Cleared in every case; a queued message 10 already carries the replay.
			zoomView.pendingSwipe = false;
			
			// On the first loaded page only, the pager is told to catch up with the restored
			// spineIndex.
			if (firstPageShown)
            {
                firstPageShown = false;

                pendingPagerJump = true;

                if (usingViewPager) {
                    pager.setCurrentItem(bookInfo.spineIndex);
                }
			}
		}
	}

	/**
	 * true clears FLAG_FULLSCREEN and shows the system UI. false sets FLAG_FULLSCREEN and dims the
	 * bars to low profile. showMenus and hideMenus pair these with the menus.
	 */
	private void setFullscreen(boolean enable)
	{
        Window window = getWindow();
        WindowManager.LayoutParams wmParams = window.getAttributes();
        if (enable)
        {
            wmParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        }
        else
        {
            wmParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        }
        window.setAttributes(wmParams);
    }

	/**
	 * Consumes only move events on the contents layout.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		float touchx = DeviceUtil.pxToDp(event.getX(), context) / DeviceUtil.pxToDp(leftWebView.getScale(), context);
		float touchy = DeviceUtil.pxToDp(event.getY(), context) / DeviceUtil.pxToDp(leftWebView.getScale(), context);

		return event.getAction() == MotionEvent.ACTION_MOVE;
	}

    // press key event
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume down asks for the next page and volume up for the previous one. When
        // handleVolumeKey returns false, the key falls through to super and changes the volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            boolean ret = handleVolumeKey(2);
            if (ret == true)
            {
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            boolean ret = handleVolumeKey(1);
            if (ret == true)
            {
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            // The menu key shows the top panel without the page-move menu. PageUpdateTask runs 70
            // ms later, and the event still goes on to super.
            showMenus(false);

            new Handler().postDelayed(new PageUpdateTask(this), 70);
        }

        return super.onKeyDown(keyCode, event);
    }

	// select top menu call volume setting
	private void showVolumeDialog()
	{
		// A new dialog is built on each call with the stream's current max and volume, and it
		// opens in the last mode kept in volumeDialogMode.
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		volumeDialog = new MediaOverlayMenu(2, context, max, volume, false, volumeDialogMode);
		volumeDialog.setListener(FixedLayoutBookOnePage.this);
		volumeDialog.showAt(topPanelMenu, bookInfo, 0);
	}

	@Override
	public void onMediaPrev()
	{
	}

	/**
	 * Starting from the dialog toggles play-next, so depending on the buttons it starts, switches
	 * or stops playback. Mode 1 is remembered and the dialog closes.
	 */
	@Override
	public void onMediaPlay()
	{
		toggleSmilPlayNext();

		volumeDialog.updateIcons(1);
		volumeDialog.dismissPopup();
		volumeDialogMode = 1;
	}

	/**
	 * Uses the same toggle as onMediaPlay but keeps the dialog open and remembers mode 3.
	 */
	@Override
	public void onMediaStop()
	{
		toggleSmilPlayNext();

		volumeDialog.updateIcons(3);
		volumeDialogMode = 3;
	}

	@Override
	public void onMediaNext()
	{
	}

	/**
	 * audioManager is set in initViews; it is fetched here again only if it is still null.
	 */
	@Override
	public void onMediaVolumeChanged(int volume)
	{
		if (audioManager == null)
		{
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	@Override
	public void onMediaEscape()
	{
	}

	@Override
	public void onMediaMenuDismissed()
	{
	}

	// Volume keys turn pages only while no SMIL playback is selected
	private boolean handleVolumeKey(int moveType)
	{
		if (smilPlayButton.isSelected() || smilPlayNextButton.isSelected())
		{
			return false;
		}

		zoomByKey(moveType);
		return true;
	}

	// button zoom 기능 처리
	private void zoomByKey(int moveType)
	{
		// moveType 1 (volume up) turns back and 2 (volume down) turns forward. The boundary is
		// checked first, so nothing is queued at either end of the book.
		if (moveType == 1)
		{
			if (!zoomView.checkPageBoundary(3))
			{
				if (zoomView.animating)
				{
					zoomView.lastAction = 3;
					zoomView.pendingSwipe = true;
				}
				else
				{
					zoomView.turnPagePrev();
				}
			}
		}
		else if (moveType == 2)
		{
			if (!zoomView.checkPageBoundary(2))
			{
				if (zoomView.animating)
				{
					zoomView.lastAction = 2;
					zoomView.pendingSwipe = true;
				}
				else
				{
					zoomView.turnPageNext();
				}
			}
		}
	}

	// /////////////////////////////////////////////
	// ////////////// Create List ////////////////////
	// /////////////////////////////////////////////

	private void loadSmilList()
	{
		// Loads the pars for smilLeftId into the list just cleared, so nothing from the previous
		// page is left.
		smilParList.clear();
		smilStore.loadSpineSmil(smilParList, bookId, smilLeftId, -1);
	}

	private void startSmil()
	{
		// In play-next mode, stopSmilAt(0, -1) only stops the player and clears smilPlaying, since
		// timeout 0 matches none of its branches while play-next is selected; the first par is
		// then scheduled 1200 ms later. Otherwise the zoom is only realigned to the page.
		smilInProgress = true;
		smilPlaying = false;


		if (smilPlayNextButton.isSelected())
		{
			stopSmilAt(0, -1);
			scheduleSmilHighlight(0, -1);
		}
		else
		{
			if (lastPageIndex < 0)
			{
				lastPageIndex = bookInfo.spineIndex;
			}

			updateZoomDirection();
		}

		// SMIL 리스트가 없는 페이지
		if (smilParList.size() == 0)
		{
			if (lastPageIndex < 0)
			{
				lastPageIndex = bookInfo.spineIndex;
			}

			updateZoomDirection();
		}
	}

	// /////////////////////////////////////////////
	// ////////////// Page List ///////////////
	// /////////////////////////////////////////////

	final void reloadPage()
	{
		// Does nothing until a spine is loaded. It shows the preloaded image of the current page
		// at once, drops the old pars, and runs the layout update 70 ms later.
		if (leftWebView.getSpineSize() != 0)
		{
			showLoading("");
			smilParList.clear();
			showPageImage(bookInfo.spineIndex);
			new Handler().postDelayed(new OnePageLayoutUpdater(this), 70);
		}
	}

	final void savePagePosition()
	{
		int spineSize = leftWebView.getSpineSize();
		int now = bookInfo.spineIndex + 1;
		// Progress is stored as the 1-based page (one page a spine) together with the spine size.
		bookInfoStore.saveProgress(bookInfo, now, spineSize);
	}

	/**
	 * Resets zoom toward the side the reader came from. For example, last 4 and new 5 (forward)
	 * gives resetZoomLeft, and last 5 and new 4 gives resetZoomRight; an unchanged index does
	 * nothing.
	 */
	private void updateZoomDirection()
	{
		int newIndex = bookInfo.spineIndex;

		if (lastPageIndex != newIndex)
		{
			if (lastPageIndex < newIndex)
			{
				zoomView.resetZoomLeft();
			}
			else
			{
				zoomView.resetZoomRight();
			}

			lastPageIndex = newIndex;
		}
	}

	// /////////////////////////////////////////////
	// ///// ThumnnailList
	// /////////////////////////////////////////////

	final void refreshThumbnails()
	{
		// The data must load before the views are built, since buildThumbnailViews reads
		// thumbnailList.
		loadThumbnailData();
		buildThumbnailViews();
	}

	final void loadThumbnailData()
	{
		thumbnailList.clear();
		spineLoader.loadSpineList(thumbnailList, bookInfo);
	}

	/**
	 * Builds one clickable thumbnail per page slot in the page-move bar. An empty list, or a book
	 * whose spine store reports incomplete entries, produces no views; in the second case the list
	 * is emptied, so showPageImage then shows no preload image.
	 */
	private void buildThumbnailViews()
	{
		if (thumbnailList.size() == 0)
		{
			return;
		}

		int readyCnt = bookInfoStore.hasIncompleteSpine(bookInfo);

		if (readyCnt > 0)
		{
			thumbnailList.clear();
		}
		else
		{
			int thumnail_width_one_page = 0;
			int thumnail_height_one_page = 0;

			pageNaviImageList.removeAllViews();
			// The first build uses the screen: 1080x1920 gives width 1080 and height 1920, so each
			// image is 1080/25 = 43 by 1920/25 = 76. Later builds use the cached sides: 1080/13 =
			// 83 by 1920/13 = 147.
			if (thumbnail_width != 0 && thumbnail_height != 0)
			{

                thumnail_width_one_page = thumbnail_width /13;
                thumnail_height_one_page = thumbnail_height /13;
			}
			else
			{
				int x = DeviceUtil.getScreenSize(context).x;
				int y = DeviceUtil.getScreenSize(context).y;
				thumbnail_width = Math.min(x, y);
				thumbnail_height = Math.max(x, y);

                int now_rate = 25;
                thumnail_width_one_page = thumbnail_width / now_rate;
                thumnail_height_one_page =  thumbnail_height / now_rate;
			}

			// Each entry holds two page images
			for (int a = 0; a < thumbnailList.size() * 2; a++)
			{
				LinearLayout imageView = (LinearLayout) layoutInflater.inflate(R.layout.epub_fixed_page_navi_image_one_page, null);
				LinearLayout thumbnailGroup = (LinearLayout) imageView.findViewById(R.id.thumbnail_group);
				ImageView image1 = (ImageView) imageView.findViewById(R.id.thumbnail_1);

				LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) image1.getLayoutParams();
					
				params1.width = thumnail_width_one_page;
				params1.height = thumnail_height_one_page;
					
				image1.setLayoutParams(params1);

				// Slot a maps to entry a / 2: slot 4 reads entry 2's imagePath1, and slot 5 reads
				// entry 2's imagePath2.
				PageImageEntry pie = thumbnailList.get(a / 2);
				Bitmap thumbnail = null;

				if (a % 2 == 0)
				{
					if (pie.imagePath1.equals(""))
					{
						// An empty path adds no child for that slot, so after a skip a child's
						// position in the bar no longer equals its slot number; the tag still
						// holds a.
						continue;
					}
					else
					{
						thumbnail = ReaderUtil.decodeSmallThumbnail(pie.imagePath1);
					}
				}
				else
				{
					if (pie.imagePath2.equals(""))
					{
						continue;
					}
					else
					{
						thumbnail = ReaderUtil.decodeSmallThumbnail(pie.imagePath2);
					}
				}

				image1.setImageBitmap(thumbnail);

				// The click listener reads this tag to learn which slot was tapped.
				thumbnailGroup.setTag(a);
				thumbnailGroup.setOnClickListener(new OnePagePageTagClickListener(this));
				pageNaviImageList.addView(imageView);
			}

		}
	}

	// /////////////////////////////////////////////
	// ///// Handler Function ///////
	// /////////////////////////////////////////////

	private void handleDoubleTap(float touchx, float touchy)
	{
		if (touchState.swiped)
		{
		}
		else if (touchState.moved)
		{

		}
	}

    /**
     * Passes its argument to movePage as a direction (1 back, 2 forward), not as a page index.
     */
    public void showPageAt(int index)
    {
        movePage(index, true);
    }

	private void scheduleTap(float touchx, float touchy)
	{
		// Waits 250 ms before PageScrollTask handles the tap at the given point.
		new Handler().postDelayed(new PageScrollTask(this, touchx, touchy), 250);
	}

	/**
	 * A swipe with direction 2 goes back a page and direction 3 goes forward, hiding the menus
	 * first. A tap that neither swiped nor moved toggles the menus; a move does nothing.
	 */
	void handleTap(float touchx, float touchy)
	{
		if (touchState.swiped)
		{
			int swipeDirection = touchState.getSwipeDirection();

			if (swipeDirection == 2)
			{
				hideMenus();
				movePage(1, true);
			}
			else if (swipeDirection == 3)
			{
				hideMenus();
				movePage(2, true);
			}
		}
		else if (touchState.moved)
		{

		}
		else
		{
			toggleMenus();
		}
	}

    /**
     * Steps bookInfo.spineIndex by one in the given direction (1 back, 2 forward) within 0 and
     * spineSize - 1. At either end it returns without change, and it shows a toast only when
     * scrolled is true.
     */
    private void movePage(int direction, boolean scrolled)
    {
        if (leftWebView.getSpineSize() == 0)
        {
            return;
        }

        int spineSize = leftWebView.getSpineSize();
        int now = bookInfo.spineIndex;

        if (direction == 1)
        {
            if (now == 0)
            {
                if (scrolled)
                {
                    DialogUtil.showShortToast(context, R.string.alert_page_first);
                }
                return;
            }

            if (now == 1)
            {
                bookInfo.spineIndex = 0;
            }else{
                bookInfo.spineIndex = bookInfo.spineIndex - 1;
            }

            boolean animUpdateEnable = false;

            // Going back onto page 0 with lastAction 3 means a queued back-swipe has nowhere to
            // go, so it is dropped instead of replayed.
            if (bookInfo.spineIndex == 0)
            {
                if (zoomView.lastAction == 3)
                {
                    animUpdateEnable = true;
                }
            }

            // The curl index is updated without a redraw; the redraw follows from the uiHandler
            // message below.
            curlView.setCurrentIndex_NoRedraw(((bookInfo.spineIndex + 1) / 2 + 1));

            // A pending swipe that can still run is replayed at once with message 10; otherwise
            // the pending flag is cleared and message 3 is sent.
            if (zoomView.pendingSwipe && !animUpdateEnable)
            {
                Message msg = uiHandler.obtainMessage(10);
                uiHandler.sendMessage(msg);
            }
            else
            {
                zoomView.pendingSwipe = false;
                uiHandler.sendEmptyMessage(3);
            }

            return;
        }

        if (direction == 2)
        {
            // Already on the last page, so nothing to move to.
            if (now == spineSize - 1)
            {
                if (scrolled)
                {
                    DialogUtil.showShortToast(context, R.string.alert_page_last);
                }
                return;
            }

            if (now == 0)
            {
                bookInfo.spineIndex = 1;
            }else{
                bookInfo.spineIndex = bookInfo.spineIndex + 1;
            }

            boolean animUpdateEnable = false;

            // Landing on one of the last two pages with lastAction 2 drops the queued forward
            // swipe.
            if (bookInfo.spineIndex == spineSize - 1 || bookInfo.spineIndex == spineSize - 2)
            {
                if (zoomView.lastAction == 2)
                {
                    animUpdateEnable = true;
                }
            }

            curlView.setCurrentIndex_NoRedraw(((bookInfo.spineIndex + 1) / 2 + 1));

            if (zoomView.pendingSwipe && !animUpdateEnable)
            {
                Message msg = uiHandler.obtainMessage(10);
                uiHandler.sendMessage(msg);
            }
            else
            {
                zoomView.pendingSwipe = false;
                uiHandler.sendEmptyMessage(3);
            }

            return;
        }
    }

	// /////////////////////////////////////////////
	// ///////////// Menu ///////////////////////
	// /////////////////////////////////////////////

	private void showMenus(boolean showPageMenu)
	{
		// Acts only while the top panel is hidden. It shows the system UI, resizes the spacer
		// after 300 ms, optionally shows the page-move menu, picks the bookmark control from
		// bookmarkCount, then animates the panel in.
		if (topPanelMenu.getVisibility() == View.GONE)
		{
			setFullscreen(true);
			showPanelDelayed(true);

			if (showPageMenu)
			{
				showPageMoveMenu();
			}

			if (bookmarkCount > 0)
			{
				setBookMarkOffVisible(false);
			}
			else
			{
				setBookMarkOffVisible(true);
			}

			Animation topMenuAnim = AnimationUtils.loadAnimation(context, R.anim.pump_bottom);
			topPanelMenu.startAnimation(topMenuAnim);
			topPanelMenu.setVisibility(View.VISIBLE);

			if (bookmarkCount > 0)
			{
				showBookMarkOnMenu();
			}
		}
	}

	/**
	 * Changes clickability along with visibility, so the hidden off button cannot take taps.
	 */
	private void setBookMarkOffVisible(boolean isVis)
	{
		if (isVis)
		{
			bookMarkOffMenu.setClickable(true);
			bookMarkOffMenu.setVisibility(LinearLayout.VISIBLE);
		}
		else
		{
			bookMarkOffMenu.setClickable(false);
			bookMarkOffMenu.setVisibility(LinearLayout.INVISIBLE);
		}
	}

	
	/**
	 * Pads the top panel so it clears the status bar. For example, a bar of 72 px with the panel
	 * at y 0 gives 72; a panel already at y 72 or lower gives 0, since negatives are clamped. It
	 * then starts SpineLoadThread and shows the menus with the page menu.
	 */
	final void adjustTopPanelHeight()
	{
		
		int location[] = new int[2];

		adjustTopPanelMenu.getLocationOnScreen(location);
		topPanelHeight = statusBarHeight - location[1];
		if (topPanelHeight < 0)
		{
			topPanelHeight = 0;
		}
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adjustTopPanelMenu.getLayoutParams();
		params.height = topPanelHeight;
		adjustTopPanelMenu.setLayoutParams(params);

		startMenuTimer();
		showMenus(true);
	}


    /**
     * The spacer change waits 300 ms when showing, so it lands after the panel animation, and 50
     * ms when hiding.
     */
    private void showPanelDelayed(boolean isShow)
    {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adjustBookMarkOn.getLayoutParams();
        int deley = 50;

        if (isShow)
        {
            deley = 300;
        }

        new Handler().postDelayed(new LayoutHeightTask(this, isShow , params), deley);
    }

	/**
	 * Shows the bookmark-on panel only while the top panel is visible and the on panel is gone,
	 * and hides the off button in its place.
	 */
	final void showBookMarkOnMenu()
	{
		if (topPanelMenu.getVisibility() == View.VISIBLE && bookMarkOnMenu.getVisibility() == View.GONE)
		{
			setBookMarkOffVisible(false);
			Animation bookmarkAnim = AnimationUtils.loadAnimation(context, R.anim.grow_from_topright_to_bottomleft);
			bookMarkOnMenu.startAnimation(bookmarkAnim);
			bookMarkOnMenu.setVisibility(LinearLayout.VISIBLE);
		}
	}

	/**
	 * Shows the off button again before the on panel goes away; the shrink animation runs only
	 * when isAnim is true.
	 */
	private void hideBookMarkOnMenu(boolean isAnim)
	{
		if (bookMarkOnMenu.getVisibility() == View.VISIBLE)
		{
			setBookMarkOffVisible(true);

			if (isAnim)
			{
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.shrink_from_bottomleft_to_topright);
				bookMarkOnMenu.startAnimation(anim);
			}

			bookMarkOnMenu.setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * Undoes showMenus without animating the top panel. The bookmark-on panel is hidden along with
	 * it, and the off button is left in the state bookmarkCount calls for.
	 */
	private void hideMenus()
	{
		if (topPanelMenu.getVisibility() == View.VISIBLE)
		{
			setFullscreen(false);
			showPanelDelayed(false);
			hidePageMoveMenu();

			if (bookmarkCount > 0)
			{
				setBookMarkOffVisible(false);
			}
			else
			{
				setBookMarkOffVisible(true);
			}

			topPanelMenu.setVisibility(View.GONE);
			bookMarkOnMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends fixed_page only when the given id is empty; pageReceiver in this activity listens for
	 * that action.
	 */
	void sendPageBroadcast(String bookId)
	{
		if (bookId.equals(""))
		{
			Intent intent = new Intent();
			intent.setAction("fixed_page");
			sendBroadcast(intent);
		}
	}

	/**
	 * Flips the top panel; showing it also shows the page-move menu.
	 */
	void toggleMenus()
	{
			if (topPanelMenu.getVisibility() == View.GONE)
			{
				showMenus(true);
			}
			else
			{
				hideMenus();
			}
	}

	/**
	 * Animates the page-move menu in only when it is gone, so repeated calls do not restart the
	 * animation.
	 */
	private void showPageMoveMenu()
	{
		if (pageMoveMenu.getVisibility() == View.GONE)
		{
			Animation pageMoveMenuAnim = AnimationUtils.loadAnimation(context, R.anim.pump_top);
			pageMoveMenu.startAnimation(pageMoveMenuAnim);
			pageMoveMenu.setVisibility(LinearLayout.VISIBLE);
		}
	}

	private void hidePageMoveMenu()
	{
		if (pageMoveMenu.getVisibility() == View.VISIBLE)
		{
			pageMoveMenu.setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * Runs SpineLoadThread as a daemon thread.
	 */
	private void startMenuTimer()
	{
		SpineLoadThread task = new SpineLoadThread(this);
		task.setDaemon(true);
		task.start();
	}

	// /////////////////////////////////////////////
	// ///// Thumnnail control Function ///////
	// /////////////////////////////////////////////

	private void scrollThumbnailToCurrent()
	{
		// Marks the child at the current spine index as selected and focused, then scrolls only if
		// that child is outside the visible span. Children are taken as equal width: a bar 1300 px
		// wide with 13 children gives 100 px each, so index 5 spans 500 to 600 (lastPosition holds
		// the left edge and firstPosition the right).
		if (thumbnailList.size() == 0)
		{
			return;
		}

		int now = bookInfo.spineIndex;
		int count = pageNaviImageList.getChildCount();
		if (count == 0)
		{
			return;
		}

		for (int a = 0; a < count; a++)
		{
			if (a == now)
			{
				pageNaviImageList.getChildAt(a).setSelected(true);
				pageNaviImageList.getChildAt(a).requestFocus();
			}
			else
			{
				pageNaviImageList.getChildAt(a).setSelected(false);
			}
		}

		int lastPosition = (pageNaviImageList.getWidth() / count) * now;
		int firstPosition = ((pageNaviImageList.getWidth() / count) * now) + (pageNaviImageList.getWidth() / count);
		int startX = pageNaviScroll.getScrollX();
		int endX = startX + pageNaviScroll.getMeasuredWidth();

		if (lastPosition >= startX && firstPosition <= endX)
		{
			return;
		}

		pageNaviScroll.scrollTo((pageNaviImageList.getWidth() / count) * now, 0);
	}

	// /////////////////////////////////////////////
	// //////////// Menu Function ////////////////
	// /////////////////////////////////////////////

	private void toggleSmilPlay()
	{
		// 재생중이면 멈춤
		if (smilPlayButton.isSelected())
		{
			// Has three outcomes: with play selected it stops; with play-next selected it switches
			// to plain play without restarting; with neither it selects play, schedules the first
			// par in 1200 ms, takes the wake lock and marks playback as started.
			smilPlayButton.setSelected(false);
			stopSmilAt(1, -1);
		}
		else if (smilPlayNextButton.isSelected())
		{
			smilPlayNextButton.setSelected(false);
			smilPlayButton.setSelected(true);
		}
		else
		{
			smilPlayButton.setSelected(true);
			scheduleSmilHighlight(0, -1);

			DeviceUtil.acquireWakeLock(wakeLock);
			smilPaused = 1;
		}
	}

	/**
	 * Mirror of toggleSmilPlay for the play-next button.
	 */
	private void toggleSmilPlayNext()
	{
		if (smilPlayNextButton.isSelected())
		{
			smilPlayNextButton.setSelected(false);
			stopSmilAt(1, -1);
		}
		else if (smilPlayButton.isSelected())
		{
			smilPlayButton.setSelected(false);
			smilPlayNextButton.setSelected(true);
		}
		else
		{
			smilPlayNextButton.setSelected(true);
			scheduleSmilHighlight(0, -1);

			DeviceUtil.acquireWakeLock(wakeLock);
			smilPaused = 1;
		}
	}

	/**
	 * Opens the TOC with the 1-based current page and the given mode under request code 100, which
	 * onActivityResult handles. It does nothing before a spine is loaded.
	 */
	void openToc(boolean isTopMenuList, int taks_gubun)
	{
		if (leftWebView.getSpineSize() == 0)
		{
			return;
		}

		Intent i = new Intent(context, FixedTocList.class);
		i.putExtra("intent_now_settings", bookInfo);
		i.putExtra("intent_now_page_number", bookInfo.spineIndex + 1);
		i.putExtra("intent_authoring_gubun", taks_gubun);
		i.putExtra("intent_page_mode", 1);
		startActivityForResult(i, 100);
		overridePendingTransition(0, 0);

		// topMenuList에서 호출되었을때
		if (isTopMenuList)
		{
			hideMenus();
		}
	}

	// /////////////////////////////////////////////
	// ///// Page helper Function ///////
	// /////////////////////////////////////////////

	final void updatePageNumber()
	{
		// Shows "ready" until a spine is loaded, then for example "3 / 20" when spineIndex is 2 of
		// 20, and keeps the thumbnail bar on that page.
		String pageNumber = "";
		int spineSize = leftWebView.getSpineSize();

		if (spineSize == 0)
		{
			pageNumber = "ready";
		}
		else
		{
			pageNumber = (bookInfo.spineIndex + 1) + " / " + spineSize;
			scrollThumbnailToCurrent();
		}

		pageNaviPageNumber.setText(pageNumber);
	}

	final void loadPageData()
	{
		// Works on a copy so the store checks cannot change bookInfo. When spine entries are
		// incomplete, or files were found missing and marked, the viewer switches to
		// fixedPageWebView and reports to uiHandler.
		EntityBookInfo tempBookInfo = ReaderUtil.copyBookInfo(bookInfo);
		int readyCnt = bookInfoStore.hasIncompleteSpine(tempBookInfo);

		if (readyCnt > 0)
		{
			usingViewPager = false;
			fixedPageWebView.open(tempBookInfo, uiHandler);
		}else{
			int deletedCnt = bookInfoStore.markMissingFiles(tempBookInfo);

			if (deletedCnt > 0)
			{
				usingViewPager = false;
				fixedPageWebView.open(tempBookInfo, uiHandler);
			}
		}
	}

	/**
	 * LabelPath entries from the manifest; null until loadTocEntries runs, which lookupValue
	 * allows for.
	 */
	private ArrayList tocEntries = null;

	final void loadTocEntries()
	{
		tocEntries = new ManifestParser().parseManifest(bookInfo.opfDir, bookInfo.opfName, bookInfo.bookId, bookInfo.drmKey, bookInfo.drmVersion, context);
	}

	/**
	 * Needs at least one spine item; openLoadedBook calls it only when the spine size is nonzero.
	 * The native call returns the preload image width and height in pixels.
	 */
	private void setWebviewSize()
	{
		fixed_opf_dir = ((SpineItem) leftWebView.spineItems.get(0)).opfDir;
        String leftPageUri = ((SpineItem) leftWebView.spineItems.get(0)).href;
        String webviewPageUri = ReaderUtil.fileUriWithSuffix(fixed_opf_dir, leftPageUri);
        float scale = DeviceUtil.getDensity(context);
		Point screen = DeviceUtil.getScreenSize(context);

		int [] size = jniSetWebviewSize( leftWebView,  zoomView,  fixedPageWebView,  curlView, webviewPageUri,  fixed_opf_dir,
				leftPageUri,  0,
(bookInfo.bookId),  (bookInfo.drmKey),  (bookInfo.drmVersion),(  bookInfo.fixedLayoutType),leftWebView.getWidth(),  screen.x,  screen.y,  scale);
		preloadImageLeft.setLayoutParams(new LinearLayout.LayoutParams(size[0],size[1]));
	}

	/**
	 * Stops fixedPageWebView, clears the continue-reading id unless asked to keep it, and returns
	 * resultCode and bookId in the result. The service proxy is released only for SD card builds
	 * when libTouch is true.
	 */
	void finishReader(boolean isRstartLastBook, int resultCode, boolean libTouch)
	{
		fixedPageWebView.running = false;

		if (!isRstartLastBook)
		{
			AppPrefs.setContinueBookId(context, "");
		}

		Intent intent = new Intent();
		intent.putExtra("reload", resultCode);
		intent.putExtra("book_id", bookId);
		setResult(RESULT_OK, intent);

		if (PathConfig.useSdCard && libTouch)
        {
			ServiceProxy.release();
		}

		finish();
	}

	// /////////////////////////////////////////////
	// //////////// Smil Function ////////////////
	// /////////////////////////////////////////////

	final void updateZoomForPage(int page)
	{
		// Resets zoom by page parity: page 0 and even pages reset right, odd pages reset left. A
		// page equal to the last one handled is skipped, except page 0, which always resets.
		if (page == 0)
		{
			lastHighlightIndex = page;
			zoomView.resetZoomRight();
		}
		else if (lastHighlightIndex != page)
		{
			if (page % 2 == 0)
			{
				zoomView.resetZoomRight();
			}
			else
			{
				zoomView.resetZoomLeft();
			}

			lastHighlightIndex = page;
		}
	}

	/**
	 * The flags switch before the thread starts, so the thread sees playback as running.
	 */
	private void startSmilThread(int now_index)
	{
		smilInProgress = false;
		smilPlaying = true;
        Thread task = new AudioSyncThread(this, now_index);
        task.setDaemon(true);
        task.start();
	}

	/**
	 * Same hand-off as startSmilThread, but for pars without audio, timed by PlaybackTimerThread.
	 */
	private void startPageThread(int now_index)
	{
		smilInProgress = false;
		smilPlaying = true;
	 	Thread task = new PlaybackTimerThread(this, now_index);
        task.setDaemon(true);
        task.start();
	}

	/**
	 * The 1200 ms delay gives the page time to settle before PageRangeTask starts the par.
	 */
	private void scheduleSmilHighlight(int direction, int type)
	{
		new Handler().postDelayed(new PageRangeTask(this, direction, type), 1200);
	}

	// Start Command
	void onChangeSmil(int direction, int type)
	{
		// Plays par direction of the current page. With no pars, both buttons are deselected, and
		// only on the last two pages is message 1283 (arg1 1) posted after screenOffTimeout.
		if (smilParList.size() == 0)
		{
			smilPlayButton.setSelected(false);
			smilPlayNextButton.setSelected(false);

			// 마지막 페이지일때만 timer 작동
			if (bookInfo.spineIndex == leftWebView.getSpineSize() - 1 || bookInfo.spineIndex == leftWebView.getSpineSize() - 2)
			{
				Message msg = uiHandler.obtainMessage(1283);
				msg.arg1 = 1;
				uiHandler.sendMessageDelayed(msg, screenOffTimeout);
			}
		}
		else
		{
			// type 2 leaves the menus as they are; any other type hides them first.
			if (type != 2)
			{
				hideMenus();
			}

			smilPlaying = false;

			if (!smilParList.get(direction).audioSrc.equals(""))
			{
				try
				{
					String src = smilParList.get(direction).audioSrc;
					// clipBegin is truncated to an int and passed to seekTo, which takes
					// milliseconds.
					int time = (int) smilParList.get(direction).clipBegin;
					Uri uri = FileUtil.parseUri(src);
					// The old player is released only after its replacement is created, so a
					// failed create leaves smilPlayer on the old one.
					MediaPlayer oldPlayer = smilPlayer;
					smilPlayer = MediaPlayer.create(context, uri);
					if (oldPlayer != null)
					{
						oldPlayer.release();
					}
					smilPlayer.seekTo(time);
					smilPlayer.start();

					startSmilThread(direction);
				}
				catch (Exception e)
				{
					// Any failure while preparing or starting the clip ends in a toast; no thread
					// is started for that par.
					DialogUtil.showLongToast(context, R.string.toast_smil_file_not_found);
				}
			}
			else
			{
				// 오디오가 없기 때문에 오디오 무시
				startPageThread(direction);
			}
		}
	}

	// Stop Command
	public void stopSmilAt(int timeout, int newIndex)
	{
		// Stops the clip, then acts by timeout: 1 deselects both buttons and, once playback was
		// started, posts message 1283 (arg1 2); 2 schedules par newIndex; 3 in play-next mode
		// turns the page. With play alone selected and timeout not 2, play is deselected and 1283
		// (arg1 3) is posted.
		smilPlaying = false;

		try
		{
			// MediaPlayer.stop throws IllegalStateException in states where stop is not allowed.
			// The steps below still run.
			smilPlayer.stop();
		}
		catch (Exception ex)
		{
		}

		if (timeout == 1)
		{

			smilPlayButton.setSelected(false);
			smilPlayNextButton.setSelected(false);

			if (smilPaused > 0)
			{
				Message msg = uiHandler.obtainMessage(1283);
				msg.arg1 = 2;
				uiHandler.sendMessageDelayed(msg, screenOffTimeout);
			}
		}

		// Timeout 2 moves on to par newIndex on the same page after the usual 1200 ms.
		if (timeout == 2)
		{
			scheduleSmilHighlight(newIndex, timeout);
		}

		// 다음 페이지로 넘겨야 하면
		if (smilPlayNextButton.isSelected() && timeout == 3)
		{
			if (!zoomView.checkPageBoundary(2))
			{
				zoomView.gestureState = 2;

				if (zoomView.zoomLevel <= 1.0f)
				{
					zoomView.startPendingTurn();
				}
				// zoom move
				else if (zoomView.zoomLevel > 1.0f)
				{
					zoomView.atRightEdge = true;
					zoomView.tryEdgeTurn(true);
				}
			}
		}
		else if (smilPlayButton.isSelected() && timeout != 2)
		{
			smilPlayButton.setSelected(false);

			Message msg = uiHandler.obtainMessage(1283);
			msg.arg1 = 3;
			uiHandler.sendMessageDelayed(msg, screenOffTimeout);
		}
	}

	// /////////////////////////////////////////////
	// ////////// Page Command //////////////////
	// /////////////////////////////////////////////

	// last action : 0 next 1 prev
	void showPage(int lastAction)
	{
		// Makes the pager visible, locks input and stops the web view before the page runnable
		// fires 100 ms later.
		pager.setVisibility(ViewPager.VISIBLE);

		startPageLoading();

		stopWebLoading();

		if (lastAction == 0)
		{
			new Handler().postDelayed(new NextPageRunnable(this), 100);
		}
		else if (lastAction == 1)
		{
			new Handler().postDelayed(new PreviousPageRunnable(this), 100);
		}
	}

	/**
	 * Locks zoom input while the page loads and sends message 7 once.
	 */
	public void startPageLoading()
	{
		if (!pageLoading)
		{
			pageLoading = true;
			zoomView.inputLocked = true;
			Message msg = uiHandler.obtainMessage(7);
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Sends message 8, switches the zoom view back to single input, and unlocks it. Zoom is
	 * realigned and scaled back only after a zoomed turn (phase 2).
	 */
	public void finishPageLoading()
	{
		if (pageLoading)
		{
			pageLoading = false;
			zoomView.pendingSwipe = false;
			zoomView.inputMode = zoomView.modeSingle;
			Message msg = uiHandler.obtainMessage(8);
			uiHandler.sendMessage(msg);
			zoomView.inputLocked = false;

			// Zoom is realigned to the new page, and restored, only after a zoomed turn (phase 2).
			if (zoomView.animationPhase == 2)
			{
				updateZoomDirection();
				zoomView.beginScaleBack();
			}
		}
	}

	public void stopWebLoading()
	{
		leftWebView.stopLoading();
	}

	// Shows the preloaded image of the given page
	public void showPageImage(int index)
	{
		// Maps a spine index to a preload image. Index 0 gives page 1, entry 0, imagePath2; index
		// 1 gives page 2, entry 1, imagePath1; index 2 gives page 3, entry 1, imagePath2.
		int page = index + 1;

		if (thumbnailList.size() == 0)
		{
			preloadImageLeft.setImageBitmap(null);
		}
		else
		{
			int entryIndex = page / 2;

			try
			{
				String imagePath = "";

				if (page % 2 == 0)
				{
					imagePath = thumbnailList.get(entryIndex).imagePath1;
				}
				else if (page % 2 == 1)
				{
					imagePath = thumbnailList.get(entryIndex).imagePath2;
				}

				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				preloadImageLeft.setImageBitmap(bitmap);
			}
			catch (OutOfMemoryError | Exception e)
			{
				preloadImageLeft.setImageBitmap(null);
			}
		}
	}

	// /////////////////////////////////////////////
	// //////////// WebView Function ///////////////
	// /////////////////////////////////////////////

	void updateSmilHighlight(int page)
	{
		// -1 clears the native highlight. Otherwise the par's fragment is highlighted when it
		// belongs to the left spine, and the highlight is cleared for the right spine. Moving to a
		// different spine sends message 6 with that spine index.
		if (page == -1)
		{
			jniCalrovioSmilParMapping(leftWebView,"");
		}
		else
		{
			if (smilParList.size() == 0)
			{
				return;
			}

			String id = smilParList.get(page).fragmentId;
			int idx = smilParList.get(page).spineIndex;

			if (idx == smilLeftId)
			{
				jniCalrovioSmilParMapping(leftWebView,id);
			}
			else if (idx == smilRightId)
			{
				jniCalrovioSmilParMapping(leftWebView,"");
			}

			if (lastHighlightIndex != idx)
			{
				Message msg = uiHandler.obtainMessage(6);
				msg.arg1 = idx;
				uiHandler.sendMessage(msg);
			}
		}
	}

	// Runs the command given by its number
	final void handleCommand(int command, String value)
	{
		// Every command first dismisses dialogs, stops the left web view's media and clears its
		// cache, including commands that do not change the page.
		int tocMode = 0;
		dismissDialogs();
		leftWebView.pauseMedia();
		leftWebView.clearCache(true);

		switch (command)
		{
			case 10:
			{
				// Command 10 asks a running TOC activity to close, then leaves the reader; only
				// the top activity of up to 10 running tasks is checked.
				List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(10);

				for (int a = 0; a < runningTasks.size(); a++)
				{
					if (runningTasks.get(a).topActivity.getClassName().equals("com.calrovio.epub.reader.epub.FixedTocList"))
					{
						Intent intent = new Intent();
						intent.setAction("fixed_toc_finish");
						sendBroadcast(intent);
						break;
					}
				}

				finishReader(false, 0, true);
				break;
			}

			case 11:
				adjustTopPanelHeight();
				break;

			case 12:
			{
				List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(10);

				for (int a = 0; a < runningTasks.size(); a++)
				{
					if (runningTasks.get(a).topActivity.getClassName().equals("com.calrovio.epub.reader.epub.FixedTocList"))
					{
						Intent intent = new Intent();
						intent.setAction("fixed_toc_finish");
						sendBroadcast(intent);
						break;
					}
				}

				// Command 12 resolves a link by dropping "../" and the fragment, finds its spine
				// index, and then goes through the same path as a TOC click.
				String page_src = ReaderUtil.stripFragment(value.replace("../", ""));
				int link_index = bookInfoStore.findSpineIndex(bookInfo, page_src);

				Intent intent = new Intent();
				intent.putExtra("intent_toc_list_click", true);
				intent.putExtra("intent_now_spine_index", link_index);
				onActivityResult(100, RESULT_OK, intent);
				break;
			}

			case 13:
			{
				int spineCount = bookInfoStore.getSpineCount(bookInfo);
				// Command 13 takes a 1-based page number and caps it at the spine count. For
				// example, "7" with 5 spines becomes "5", so pageIndex is 4; a parsed 0 gives -1
				// and is ignored.
				int pageIndex = ReaderUtil.parseIntOrZero(ReaderUtil.parseIntOrZero(value) > spineCount ? String.valueOf(spineCount) : value) - 1;

				if (pageIndex >= 0)
				{
					int lastPage = bookInfo.spineIndex;
					bookInfo.spineIndex = pageIndex;

					if (lastPage != bookInfo.spineIndex)
					{
						uiHandler.sendEmptyMessageDelayed(3, 50);
					}
				}
				break;
			}

			case 14:
			{
				// Command 14 saves a PNG of the whole window under the authoring cache with a
				// time-stamped name. A failed capture is ignored, and the broadcast still carries
				// the path.
				String cacheDir = FileUtil.getExternalStoragePath() + "/" + PathConfig.appFolderName + "/.authoring_cache";
				FileUtil.createDirectories(cacheDir);
				String screenPath = cacheDir + "/screen" + ReaderUtil.currentTimestamp();

				try
				{
					View rootView = getWindow().getDecorView().getRootView();
					rootView.setDrawingCacheEnabled(true);
					Bitmap drawingCache = rootView.getDrawingCache();
					FileOutputStream stream = new FileOutputStream(screenPath);
					drawingCache.compress(Bitmap.CompressFormat.PNG, 100, stream);
					stream.close();
				}
				catch (Exception e)
				{
				}

				Intent intent = new Intent();
				intent.setAction("authoring_tool");
				intent.putExtra("br_authoring_command", 14);
				intent.putExtra("br_screen_id", value);
				intent.putExtra("br_screen_path", screenPath);
				sendBroadcast(intent);
				break;
			}

			case 110:
				toggleMenus();
				break;

			// Commands 120 and 121 jump to the first and the last spine page; the draw message is
			// sent only if the page changes.
			case 120:
			{
				int lastPage = bookInfo.spineIndex;
				bookInfo.spineIndex = 0;

				if (lastPage != bookInfo.spineIndex)
				{
					uiHandler.sendEmptyMessageDelayed(3, 50);
				}
				break;
			}

			case 121:
			{
				int spineCount = bookInfoStore.getSpineCount(bookInfo);

				if (spineCount > 0)
				{
					spineCount--;
					int lastPage = bookInfo.spineIndex;
					bookInfo.spineIndex = spineCount;

					if (lastPage != bookInfo.spineIndex)
					{
						uiHandler.sendEmptyMessageDelayed(3, 50);
					}
				}
				break;
			}

			case 122:
				zoomView.handleEdgeAction(1);
				break;

			case 123:
				zoomView.handleEdgeAction(2);
				break;

			case 134:
			case 135:
			{
				// Commands 134 and 135 toggle the TOC. With the TOC open and the other tab last
				// used, they switch tabs: 134 after tab 1 gives kind 2, and 135 after tab 2 gives
				// kind 1. Otherwise they record the tab, then either open the TOC or broadcast
				// fixed_toc_finish.
				List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(10);
				boolean tocOpened = false;

				for (int a = 0; a < runningTasks.size(); a++)
				{
					if (runningTasks.get(a).topActivity.getClassName().equals("com.calrovio.epub.reader.epub.FixedTocList"))
					{
						tocOpened = true;
						break;
					}
				}

				int lastButton = AppPrefs.getTocLastButtonClick(context);

				if (tocOpened)
				{
					if (command == 134)
					{
						if (lastButton == 1)
						{
							Intent intent = new Intent();
							intent.setAction("fixed_toc_change");
							intent.putExtra("fixed_toc_kind", 2);
							sendBroadcast(intent);
							break;
						}
					}
					else if (command == 135 && lastButton == 2)
					{
						Intent intent = new Intent();
						intent.setAction("fixed_toc_change");
						intent.putExtra("fixed_toc_kind", 1);
						sendBroadcast(intent);
						break;
					}
				}

				if (command == 134)
				{
					tocMode = 134;
					AppPrefs.setTocLastButtonClick(context, 2);
				}
				else if (command == 135)
				{
					tocMode = 135;
					AppPrefs.setTocLastButtonClick(context, 1);
				}

				if (!tocOpened)
				{
					openToc(true, tocMode);
					break;
				}

				Intent intent = new Intent();
				intent.setAction("fixed_toc_finish");
				sendBroadcast(intent);
				break;
			}

			// Commands 190 and 191 start and stop play-next; each acts only when the button is in
			// the opposite state, so repeats do nothing.
			case 190:
				if (!smilPlayNextButton.isSelected())
				{
					toggleSmilPlayNext();
				}
				break;

			case 191:
				if (smilPlayNextButton.isSelected())
				{
					toggleSmilPlayNext();
				}
				break;

			// Command 200 deletes the book record and a fixed subdirectory under the OPF
			// directory, then refreshes the top panel.
			case 200:
				bookInfoStore.deleteBook(bookInfo.bookId);
				FileUtil.deleteRecursively(fixed_opf_dir + "/k01320cgiceestd71ebf2nd");
				adjustTopPanelHeight();
				break;

			default:
				break;
		}
	}

	// /////////////////////////////////////////////
	// /////////// WebView Listener ////////////////
	// /////////////////////////////////////////////

	BroadcastReceiver pageReceiver = new OnePageRefreshBroadcastReceiver(this);

	// /////////////////////////////////////////////
	// ///////// Android Default Event ////////////////
	// /////////////////////////////////////////////

	@Override
	public void onBackPressed()
	{
		// Back leaves the reader the same way as the home button: the continue id is cleared and
		// result code 0 is returned.
		finishReader(false, 0, true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

    /**
     * PageInitTask runs 100 ms after the first resume, and not while an orientation change
     * requested in initReaderState is pending.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (!orientationPending && !resumeHandled) {
            resumeHandled = true;
            new Handler().postDelayed(new PageInitTask(this), 100);
        }
    }

	/**
	 * Request 100 comes from openToc and from command 12. The menus are hidden in every case. On a
	 * TOC click, the draw message is sent only when the index changed, while the pager is moved
	 * whenever it is in use.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode)
		{
			case 100:
				hideMenus();

				if (resultCode == RESULT_OK)
				{
					int lastPage = bookInfo.spineIndex;
					// toc or index listview click일때 들어오는 곳
					boolean isTocListClick = intent.getBooleanExtra("intent_toc_list_click", false);

					if (isTocListClick)
					{
						bookInfo.spineIndex = intent.getIntExtra("intent_now_spine_index", 0);

						if (lastPage != bookInfo.spineIndex)
						{
                            pendingPagerJump = true;

                            uiHandler.sendEmptyMessageDelayed(3, 50);
						}

                        if (usingViewPager) {
                            pager.setCurrentItem(bookInfo.spineIndex);
                        }
					}
				}
				break;
		}
	}

	/**
	 * Stops and releases the player in separate tries, so release runs even when stop throws. Then
	 * it unregisters the receiver, recycles the shared bitmaps, clears both web views and empties
	 * the cache directory.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		fixedPageWebView.running = false;

		try
		{
			smilPlayer.stop();
		}
		catch (Exception ex)
		{
		}

		try
		{
			smilPlayer.release();
		}
		catch (Exception ex)
		{
		}

		try
		{
			unregisterReceiver(pageReceiver);

			leftWebView.pauseMedia();
			leftWebView.loadMessage("");

			if (Bitmaps.thumbnailBitmap != null)
			{
				Bitmaps.thumbnailBitmap.recycle();
				Bitmaps.thumbnailBitmap = null;
			}

			if (Bitmaps.coverBitmap != null)
			{
				Bitmaps.coverBitmap.recycle();
				Bitmaps.coverBitmap = null;
			}
		}
		catch (Exception ex)
		{
		}

		leftWebView.clearHistory();
		leftWebView.clearCache(true);
		fixedPageWebView.clearHistory();
		fixedPageWebView.clearCache(true);
		
		DeviceUtil.clearDirectory(context, null);
	}

	/**
	 * Routes each top-menu button: home leaves the reader, list opens the TOC in mode 0, the two
	 * play buttons toggle their modes, the volume button opens the dialog, and the bookmark
	 * buttons add or remove.
	 */
	@Override
	public void onClick(View v)
	{
		final int id = v.getId();

		if (id == R.id.top_menu_home)
		{
			closeReader();
		}
		// 파일 목록
		else if (id == R.id.top_menu_list)
		{
			openToc(true, 0);
		}
		// SMIL 재생/중지
		else if (id == R.id.top_menu_smil_play)
		{
			toggleSmilPlay();
		}
		// SMIL 재생/중지 - PageNext
		else if (id == R.id.top_menu_smil_play_next)
		{
			toggleSmilPlayNext();
		}
		else if (id == R.id.top_menu_smil)
		{
			// 볼륨 조절
			showVolumeDialog();
		}
		else if (id == R.id.top_menu_book_mark_off)
		{
			addBookmark();
		}
		else if (id == R.id.top_menu_book_mark_on)
		{
			removeBookmark();
		}
	}

	/**
	 * Acts only while the on panel is hidden. It disables the off button at once so a second tap
	 * cannot repeat the store call, then sets bookmarkCount to 1 and shows the on panel.
	 */
	private void addBookmark()
	{
		if (bookMarkOnMenu.getVisibility() != View.VISIBLE)
		{
			bookMarkOffMenu.setClickable(false);
			tocStore.removeBook(bookInfo);
			bookmarkCount = 1;
			showBookMarkOnMenu();
		}
	}

	/**
	 * Acts only while the on panel is visible; it writes the current spine index with -1 to the
	 * store, resets the count and animates the panel out.
	 */
	private void removeBookmark()
	{
		if (bookMarkOnMenu.getVisibility() == View.VISIBLE)
		{
			tocStore.updateSpinePage(bookInfo, bookInfo.spineIndex, -1);
			bookmarkCount = 0;
			hideBookMarkOnMenu(true);
		}
	}

	private void closeReader()
	{
		finishReader(false, 0, true);
	}

	/**
	 * getStringExtra returns null when the extra is absent, so bookId then holds null rather than
	 * its empty default.
	 */
	private void readIntent()
	{
		Intent intent = getIntent();

		bookId = intent.getStringExtra("intent_book_id");
		statusBarHeight = intent.getIntExtra("intent_status_bar_height", 0);
		calledFromBookshelf = intent.getIntExtra("called_from_bookshelf", 0);
	}

	private void onClick(float x, float y)
	{
		if (touchState.getClickCount() == 1)
		{
			scheduleTap(x, y);
		}
		else if (touchState.getClickCount() == 2)
		{
			handleDoubleTap(x, y);
		}
		else
		{
			touchState.postClickCountReset(500);
		}
	}

	/**
	 * A range event or update ends any block that onTextEvent set.
	 */
	@Override
	public void onRangeEvent(int type, int unique_index1, int unique_index2)
	{
		callbackBlocked = false;
	}

	@Override
	public void onRangeUpdate(int type, int unique_index1, int unique_index2)
	{
		callbackBlocked = false;
	}

	/**
	 * Forwards the native mouse-up to the zoom view unless callbacks are blocked.
	 */
	@Override
	public void onRangeReset(int type, int unique_index1, int unique_index2)
	{
		if (!callbackBlocked)
		{
			zoomView.onNativeMouseUp(type, unique_index1, unique_index2);
		}
	}

	/**
	 * Forwards native mouse movement to the zoom view unless callbacks are blocked.
	 */
	@Override
	public void onRangeChange(int type, int unique_index1, int unique_index2)
	{
		if (!callbackBlocked)
		{
			zoomView.onNativeMouseEvent(type, unique_index1, unique_index2);
		}
	}

	/**
	 * Only the exact string "true" blocks the callbacks; any other value unblocks them.
	 */
	@Override
	public void onTextEvent(int type, String index)
	{
		if (index.equals("true"))
		{
			callbackBlocked = true;
		}
		else
		{
			callbackBlocked = false;
		}
	}

	/**
	 * "true" turns native touch mode off and "false" turns it on; other values leave it unchanged.
	 */
	@Override
	public void onTextUpdate(int type, String index)
	{
		if (!callbackBlocked)
		{
			if (index.equals("true"))
			{
				zoomView.nativeTouchMode = false;
			}
			else if (index.equals("false"))
			{
				zoomView.nativeTouchMode = true;
			}
		}
	}

	/**
	 * Finds the first par whose fragment id and spine match the touched side (type 0 is left,
	 * anything else right) and sends its index as message 11.
	 */
	@Override
	public void onTextReset(int type, String id)
	{
		if (!callbackBlocked)
		{
			int smilId = type == 0 ? smilLeftId : smilRightId;
			int size = smilParList.size();

			for (int loop = 0; loop < size; loop++)
			{
				if (smilParList.get(loop).fragmentId.equals(id) && smilParList.get(loop).spineIndex == smilId)
				{
					Message msg = uiHandler.obtainMessage(11);
					msg.arg1 = loop;
					uiHandler.sendMessage(msg);
					return;
				}
			}
		}
	}

	/**
	 * pageIndex is a thumbnail slot. Slot 5 reads entry 2's spineIndex2, and slot 4 reads entry
	 * 2's spineIndex1. When the page changes, the pager is hidden and moved (if it is in use) and
	 * the page reloads.
	 */
	void jumpToSmilPar(int pageIndex, int parIndex)
	{
		int lastPage = bookInfo.spineIndex;
		int nextPage = 0;
		PageImageEntry pie = thumbnailList.get(pageIndex / 2);

		if (pageIndex % 2 == 0)
		{
			nextPage = pie.spineIndex1;
		}
		else if (pageIndex % 2 == 1)
		{
			nextPage = pie.spineIndex2;
		}else{
            nextPage = -1;
        }

		bookInfo.spineIndex = nextPage;

		if (lastPage != bookInfo.spineIndex)
		{
            if (usingViewPager) {
                pendingPagerJump = true;
                pager.setVisibility(View.INVISIBLE);
                pager.setCurrentItem(bookInfo.spineIndex);
            }

			reloadPage();
		}
	}

	/**
	 * The pager count follows the spine, so the adapter is refreshed right after loading. An empty
	 * spine means the book cannot be opened and the DRM notice is shown. Otherwise the view sizes
	 * and thumbnails come first, then message 3 at 50 ms and message 2 at 100 ms.
	 */
	final void openLoadedBook()
	{
		leftWebView.loadBook(bookInfo);
		// the pager's page count is the spine size
		pagerAdapter.notifyDataSetChanged();

		if (leftWebView.getSpineSize() == 0)
		{
			showDrmNotSupported();
		}
		else
		{
			setWebviewSize();
			refreshThumbnails();
			uiHandler.sendEmptyMessageDelayed(3, 50);
			uiHandler.sendEmptyMessageDelayed(2, 100);
		}
	}

	/**
	 * Not cancelable, so the reader can only go on through the confirm button's listener.
	 */
	private void showDrmNotSupported()
	{
		String message = getString(R.string.book_list_msg_not_support_drm);
		AlertDialog.Builder popup = new AlertDialog.Builder(context);

		popup.setTitle(R.string.alert_title_info);
		popup.setMessage(message);
		popup.setCancelable(false);

		popup.setPositiveButton(R.string.alert_confirm, new OnePageResetDialogClickListener(this));

		popup.show();
	}



	@Override
	public void onTextChange(int type, String index)
	{
		if (callbackBlocked)
		{
		}
	}

	/**
	 * gubun 1 puts the given text in the page number label; gubun 17 leaves the reader with result
	 * code 1.
	 */
	@Override
	public void onFlaggedEvent(int gubun, String str1, boolean mFlag)
	{
		if (gubun == 1)
		{
			pageNaviPageNumber.setText(str1);
		}
		else if (gubun == 17)
		{
			// drm file error
			finishReader(false, 1, true);
		}
	}

	@Override
	public void onUrlEvent(String url)
	{
		if (url.indexOf("http://") >= 0 || url.indexOf("https://") >= 0)
		{
			Uri webLink = Uri.parse(url);
			startActivity(new Intent(Intent.ACTION_VIEW, webLink));
		}
		else if (url.indexOf("mailto:") >= 0)
		{
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
		else if (url.indexOf("tel:") >= 0)
		{
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
		else if (url.indexOf("itms-books://") >= 0)
		{
			Uri webLink = Uri.parse(url.replace("itms-books:", "http:"));
			Intent i = new Intent(Intent.ACTION_VIEW, webLink);
			startActivity(i);
		}
		// pdf파일인 경우 외부 pdf reader로 open
		else if (url.indexOf(".pdf") >= 0)
		{
			// Only a PDF that resolves to a local file is opened, in an external viewer; otherwise
			// nothing happens.
			String page_real_link = FileUtil.getRelativePath(context, url, fixed_opf_dir);

			// 로컬파일인경우
			if (!page_real_link.equals(""))
			{
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(new File(page_real_link)), "application/pdf");
				startActivity(i);
			}
		}
		else if (url.indexOf("file://") >= 0)
		{
			// A file link inside the book jumps to its spine page. A file outside the spine opens
			// in WebviewPopup and hides the menus.
			String page_link = ReaderUtil.stripBasePath(url, fixed_opf_dir);

			if (!page_link.equals(""))
			{
				String page_src = ReaderUtil.stripFragment(page_link);
				String page_id = ReaderUtil.extractFragment(page_link);
				int link_index = bookInfoStore.findSpineIndex(bookInfo, page_src);

				if (link_index >= 0)
				{
					int lastPage = bookInfo.spineIndex;
					bookInfo.spineIndex = link_index;

					if (lastPage != bookInfo.spineIndex)
					{
						reloadPage();
					}
				}
				else
				{
					Intent i = new Intent(context, WebviewPopup.class);
					i.putExtra("intent_now_settings", bookInfo);
					i.putExtra("intent_opf_dir", fixed_opf_dir);
					i.putExtra("intent_src_file", page_src);
					i.putExtra("intent_url", url);
					startActivity(i);
					overridePendingTransition(0, 0);

					hideMenus();
				}
			}
		}
	}

	@Override
	public void onTextPairEvent(int type, String id1, String id2)
	{
	}

	@Override
	public void onTextPairUpdate(int gubun, String str1, String str2)
	{
		// nothing.
	}

	/**
	 * Audio and video links open in an external player with a wildcard MIME type; img links are
	 * ignored.
	 */
	@Override
	public void onUrlPairEvent(String link, String tag)
	{
		if (link.equals("img"))
		{
		}
		else if (link.equals("audio"))
		{
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(FileUtil.parseUri(tag), "audio/*");
			startActivity(intent);
		}
		else if (link.equals("video"))
		{
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(FileUtil.parseUri(tag), "video/*");
			startActivity(intent);
		}
	}

	/**
	 * The bridge's finish event toggles the menus.
	 */
	@Override
	public void onFinish()
	{
		toggleMenus();
	}

	/**
	 * Spine size as loaded into leftWebView; it is 0 until openLoadedBook has loaded the book.
	 */
	public int getSpineSize()
	{
		return leftWebView.getSpineSize();
	}

	public int getCurrentSpine()
	{
		return bookInfo.spineIndex;
	}

	@Override
	public boolean isMediaControlEnabled()
	{
		return true;
	}

	/**
	 * Returns the path of the first TOC entry whose label equals key, or "" when none matches or
	 * the TOC is not loaded.
	 */
	@Override
	public String lookupValue(String key)
	{
		String ret = "";

		if (tocEntries != null)
		{
			int total = tocEntries.size();

			for (int a = 0; a < total; a++)
			{
				if (((LabelPath) tocEntries.get(a)).label.equals(key))
				{
					ret = ((LabelPath) tocEntries.get(a)).path;
					break;
				}
			}
		}

		return ret;
	}


	/**
	 * Replaced on each showVolumeDialog call; the media callbacks act on the latest one.
	 */
	private MediaOverlayMenu volumeDialog = null;
	/**
	 * Mode passed to the next dialog: 3 at start, 1 after onMediaPlay, 3 after onMediaStop.
	 */
	private int volumeDialogMode = 3;

}
