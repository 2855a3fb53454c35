/*
 * Runs a fixed-layout EPUB reading screen that shows two pages side by side in a left and a right
 * web view, with a zoom view and a page-curl view on top. onCreate reads the intent, builds the
 * views, loads the book record and settles the screen orientation. Unless the orientation had to
 * be forced, onResume then schedules a deferred start. After loading and after page turns,
 * numbered messages go to the main-thread handler. The spine index in bookInfo is the shared
 * reading position: page turns, thumbnail taps, TOC results, links and broadcast commands change
 * it and then ask for a refresh. Media-overlay (SMIL) playback, bookmarks, the top menu and the
 * native web-view callbacks all work on that same state.
 */
package com.calrovio.epub.reader.epub;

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
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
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
import com.calrovio.epub.reader.custom.FixedZoomView;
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
 * Serves as the click and touch listener for its own views. Native web-view callbacks arrive
 * through JsBridgeCallback and media-panel actions through MediaOverlayListener, and each callback
 * works on the fields below.
 */
public class FixedLayoutBook extends ReaderBaseActivity implements View.OnClickListener, View.OnTouchListener, JsBridgeCallback, MediaOverlayListener
{
    /**
     * Loads the native library when the class is initialized, before any of the native methods
     * declared below can be called.
     */
    static
    {     
        System.loadLibrary("gitdenepubdrm");
    }

    /**
     * Fetched in initViews; onMediaVolumeChanged fetches it again if it is still null.
     */
    private AudioManager audioManager = null;
    /**
     * Status bar height handed in by the caller's intent; adjustTopPanelHeight subtracts the
     * panel's on-screen top from it.
     */
    private int statusBarHeight = 0;
    private String bookId = "";
    private boolean autoStartDone = false;

    /**
     * Spacer whose height animateTopMenu sets to topMenuHeight when the menu shows and to 0 when
     * it hides.
     */
    LinearLayout adjustBookMarkOn = null;
    private LinearLayout adjustTopPanel = null;
    
    private LinearLayout topPanelMenu = null;
    private LinearLayout topMenuHome = null;
    private LinearLayout topMenuList = null;
    Button smilPlayButton = null;
    Button smilPlayNextButton = null;
    private Button smilButton = null;
    private LinearLayout bookMarkOffMenu = null;
    private LinearLayout bookMarkOnMenu = null;
    private LinearLayout bookMarkOnButton = null;
    /**
     * Root content view; it receives onTouch and carries the system UI flags that setFullscreen
     * switches.
     */
    LinearLayout contentsLayout = null;
    
    private LinearLayout pageMoveMenu = null;
    private HorizontalScrollView pageNaviScroll = null;
    private LinearLayout pageNaviImageList = null;
    private TextView pageNaviPageNumber = null;

    private LayoutInflater layoutInflater = null;
    /**
     * Hidden web view that openCurrentPageInfo opens with a copy of bookInfo; closeBook and
     * onDestroy clear its running flag.
     */
    private FixedPageWebView pageWebView = null;
    public FixedZoomView zoomView = null;
    
    private LinearLayout thumbnailLayout = null;
    
    public FixedWebView leftWebView = null;
    public FixedWebView rightWebView = null;
    /**
     * These images show decoded page pictures from pageImages while the web views load;
     * setupWebViews sizes them from the native size call.
     */
    ImageView leftPreloadImage = null;
    ImageView rightPreloadImage = null;

    /**
     * Book record store; with ocfType 1 in initBook it is the login-scoped DAO.
     */
    SpineDao bookDataStore = null;
    private SmilDao smilDao = null;
    BookStore bookMarkStore = null;
    private SpineLoader spineLoader = null;
    
    /**
     * initBook replaces it with the stored record for bookId. Its spineIndex is the current
     * position, and the navigation code keeps it at 0 or at an odd index, the left page of a
     * spread.
     */
    EntityBookInfo bookInfo = new EntityBookInfo();
    /**
     * Height added above the menus; adjustTopPanelHeight computes it and never leaves it negative.
     */
    int topMenuHeight = 0;
    TouchTracker touchTracker = new TouchTracker();
    /**
     * SMIL items for both pages of the current spread; refreshPageView clears them and onPageEvent
     * reloads them.
     */
    ArrayList<SmilEntry> smilItems = new ArrayList<SmilEntry>();
    /**
     * One entry per spread, each with up to two page image paths; filled by loadThumbnailList and
     * indexed as (spineIndex + 1) / 2.
     */
    ArrayList<PageImageEntry> pageImages = new ArrayList<PageImageEntry>();
    // Curl page count, set by CurlPageProvider.
    int pendingPage = 0;
    /**
     * Spine ids used to load SMIL items and to route highlights to the left or the right web view;
     * both start at -1.
     */
    int leftSpineId = -1;
    int rightSpineId = -1;
    /**
     * Page index last handled by applyZoomForPage; -1 means none yet, and startSmilPlayback seeds
     * it with the current spine index.
     */
    private int lastPageIndex = -1;
    /**
     * Last value given to updateZoomDirection. onPageEvent resets it to -1 after each spread
     * loads, so updateSmilHighlight treats the next item's page as new.
     */
    private int lastZoomDirection = -1;
    /**
     * playSmilItem replaces it with a new player for each audio item; onSmilStep stops it, and
     * onDestroy stops and releases it.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    boolean smilPlaying = false;
    // Bookmarks on the current spread, counted by PageLayoutUpdater; above 0 shows the ribbon.
    int viewMode = 0;
    boolean smilPlayFinished = false;
    /**
     * Package directory of the first spine item, set in setupWebViews; link handling and command
     * 200 resolve paths against it.
     */
    private String fixed_opf_dir = "";
    private int[] back_cover_padding_dp = new int[2];
    private ArrayList fontMappings = null;
    public FrameLayout frameLayout = null;
    protected PowerManager.WakeLock wl = null;
    /**
     * initBook replaces this default with the system screen-off timeout when that setting exists;
     * it is the delay used for message 1283.
     */
    private int screenTimeout = 1*60*1000;//1분
    /**
     * Set to 1 once a play button starts playback; after that, stopping through onSmilStep(1, ...)
     * posts message 1283.
     */
    private int useScreenTimeout = 0;
    /**
     * Zero until buildThumbnailViews first fills them from the screen size; nonzero values switch
     * the thumbnail size divisor from 25 to 13.
     */
    int thumbnail_width = 0;
    int thumbnail_height = 0;
    /**
     * Set when initBook forces an orientation the device is not in; onResume then skips the
     * deferred start.
     */
    private boolean orientation_lock = false;
    FixedLayout_CurlView curlView;
    int calledFromBookshelf = 0;
    /**
     * Guards onZoomStart and onZoomEnd so each posts its message once per zoom gesture.
     */
    public boolean zoomActive = false;

    /**
     * Must run after setContentView, because every view here is looked up by id. It also wires the
     * curl view to the zoom view and to a size observer.
     */
    private void initViews()
    {
        boolean fullscreen = true;
        // Lets the window lay out under the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Hardware volume keys adjust the music stream whenever onKeyDown passes them on, which
        // happens while a SMIL play button is selected.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            
        adjustTopPanel = (LinearLayout) findViewById(R.id.adjust_top_pannel_menu);
        // A development label is added to the bottom menu when the app reads from the SD card and
        // the native library reports type 0; onCreate shows a matching toast under the same test.
        if (PathConfig.useSdCard && jniCheckLibType()==0)
        {
            FrameLayout layout = (FrameLayout) findViewById(R.id.framelayout_bottm_menu);
            TextView view = new TextView(this);
            view.setTextSize(10.0f);
            view.setTextColor(Color.RED);
            view.setText("[For development\npurposes only]");
            view.setGravity(Gravity.CENTER);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(view, 0);
            
        }
        
        adjustBookMarkOn = (LinearLayout) findViewById(R.id.adjust_book_mark_on);
        
        contentsLayout = (LinearLayout) findViewById(R.id.contents_layout);
        contentsLayout.setOnTouchListener(this);
        contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        contentsLayout.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
        // fullscreen is true here, which in setFullscreen clears the window fullscreen flag and
        // shows the system UI.
        setFullscreen(fullscreen);
        
        topPanelMenu = (LinearLayout) findViewById(R.id.top_pannel_menu);
        topMenuHome = (LinearLayout) findViewById(R.id.top_menu_home);
        topMenuHome.setOnClickListener(this);        
        topMenuList = (LinearLayout) findViewById(R.id.top_menu_list);
        topMenuList.setOnClickListener(this);
        smilPlayButton = (Button) findViewById(R.id.top_menu_smil_play);
        smilPlayButton.setOnClickListener(this);
        smilPlayNextButton = (Button) findViewById(R.id.top_menu_smil_play_next);
        smilPlayNextButton.setOnClickListener(this);
        smilButton = (Button) findViewById(R.id.top_menu_smil);
        smilButton.setOnClickListener(this);
        bookMarkOffMenu = (LinearLayout) findViewById(R.id.top_menu_book_mark_off);
        bookMarkOffMenu.setOnClickListener(this);
        bookMarkOnMenu = (LinearLayout) findViewById(R.id.top_book_mark_on_menu);
        bookMarkOnButton = (LinearLayout) findViewById(R.id.top_menu_book_mark_on);
        bookMarkOnButton.setOnClickListener(this);
        
        pageMoveMenu = (LinearLayout) findViewById(R.id.page_move_menu);
        pageNaviScroll = (HorizontalScrollView) findViewById(R.id.page_navi_scroll);
        pageNaviImageList = (LinearLayout) findViewById(R.id.page_navi_image_list);
        pageNaviPageNumber = (TextView) findViewById(R.id.page_navi_page_number);
        pageNaviPageNumber.setText("ready");
        
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        pageWebView = (FixedPageWebView) findViewById(R.id.fixed_page_webview);
        pageWebView.setVisibility(View.INVISIBLE);

        leftWebView = (FixedWebView) findViewById(R.id.fixed_webview_left);
        leftWebView.setVisibility(View.INVISIBLE);        
        rightWebView = (FixedWebView) findViewById(R.id.fixed_webview_right);
        rightWebView.setVisibility(View.INVISIBLE);
        leftPreloadImage = (ImageView) findViewById(R.id.preload_image_left);
        rightPreloadImage = (ImageView) findViewById(R.id.preload_image_right);
        zoomView = (FixedZoomView) findViewById(R.id.screen_zoom);
        zoomView.book = this;
        thumbnailLayout = (LinearLayout) findViewById(R.id.fixed_thumbnail_image_view);
        thumbnailLayout.setVisibility(View.INVISIBLE);
        frameLayout = (FrameLayout)findViewById(R.id.myFrameLayout);
        // The decoded background is kept in the static Bitmaps holder so a later instance reuses
        // it; onDestroy recycles and clears it.
        if (Bitmaps.thumbnailBitmap==null)
        {
            Bitmap thumbnailBitmap = ReaderUtil.decodeAssetBitmap(context, "img/fixed_calrovio_fixedlayout_ipad_2.png", 500);
            thumbnailLayout.setBackgroundDrawable(new BitmapDrawable(context.getResources(), thumbnailBitmap));
            Bitmaps.thumbnailBitmap = thumbnailBitmap;            
        }
        else
        {
            thumbnailLayout.setBackgroundDrawable(new BitmapDrawable(context.getResources(), Bitmaps.thumbnailBitmap));
        }
        curlView = (FixedLayout_CurlView) findViewById(R.id.curlView);
        curlView.setVisibility(View.INVISIBLE);
        // The observer gets a reference to the curl view so it can react when the curl view's size
        // changes.
        final CurlSizeObserver twoPageView = new CurlSizeObserver();
        curlView.setPageProvider(new CurlPageProvider(this));
        curlView.setSizeChangedObserver(twoPageView);
        twoPageView.curlView = curlView;
        curlView.book = this;
        
        curlView.setBackgroundColor(Color.BLACK);
        curlView.setViewMode(2);
        curlView.setAllowLastPageCurl(false);
        
        zoomView.setCurlView(curlView);
        // The curl index is 1 for spine 0 and then goes up by one per two-page spread: spine 1
        // gives 2, and spine 3 gives (3+1)/2+1 = 3. At this point bookInfo is still the instance
        // created with the field, because initBook replaces it afterwards.
        curlView.setCurrentIndex((bookInfo.spineIndex+1)/2+1);
        
    }

    /**
     * Main-thread handler for the numbered messages this class posts (2, 3, 6, 7, 8, 10, 11,
     * 1283); pageWebView.open also receives it.
     */
    public final Handler handler = new FixedLayoutBookHandler(this);
    
    /**
     * Maps the display rotation to 0 for natural, 1 for 90, 2 for 180 and 3 for 270 degrees, the
     * codes initBook compares against.
     */
    private int currentRotation()
    {
        int rotation = 0;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        switch (wm.getDefaultDisplay().getRotation())
        {
            case Surface.ROTATION_90:
                rotation = 1;
               break;
            case Surface.ROTATION_180:
                rotation = 2;
                break;
            case Surface.ROTATION_270:
                rotation = 3;
                break;
            case Surface.ROTATION_0:
            default:
                rotation = 0;
        }
        return rotation;
        
    }

    /**
     * Needs bookId from readIntentExtras and the web views from initViews. It loads the book
     * record, sets up the stores and the wake lock, and settles the orientation.
     */
    private void initBook()
    {
        
        IntentFilter i= new IntentFilter();
        i.addAction("fixed_page");
        i.addAction("refresh_authoring_book");
        // pageReceiver stays registered until onDestroy unregisters it; sendFixedPageBroadcast
        // sends one of the two actions it listens for.
        registerReceiver(pageReceiver, i);
        
        // ocfType is fixed at 1, so the login-scoped DAO, BookmarkDao and the login-scoped spine
        // loader are the ones used.
        int ocfType = 1;
        switch (ocfType)
        {
            case 1:
                bookDataStore = new LoginScopedBookInfoDao(context);
                bookMarkStore = new BookmarkDao(context);
                spineLoader = new LoginScopedSpineLoader(context);
                break;
            case 2:
                bookDataStore = new BookInfoDao(context);
                bookMarkStore = new AltBookMarkStore(context);
                spineLoader = new SpreadSpineLoader(context);
                break;
            default:
                break;
                
        }
        smilDao = new SmilDao(context);
        
        // Every later read of bookInfo, including spineIndex, comes from this record.
        bookInfo = bookDataStore.getBookInfo(bookId);
        // Stores 2 as the last TOC tab, the same value that command 134 writes.
        AppPrefs.setTocLastButtonClick(context, 2);
        // Left and right views get page indexes 0 and 1; onPageEvent gives them native ids 0 and 1
        // in the same order.
        leftWebView.pageIndex = 0;
        rightWebView.pageIndex = 1;

        // With reference counting on, the lock stays held until every acquire has been matched by
        // a release.
        wl = DeviceUtil.newWakeLock2(this);
        wl.setReferenceCounted(true);
        
        try
        {
            // On SettingNotFoundException the default timeout stays.
            screenTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }
        
        // A book with a fixed orientation keeps the current rotation when it already matches,
        // normal or reverse. Otherwise the orientation is forced and orientation_lock is set,
        // which stops onResume from scheduling DeferredStartRunnable.
        int curRot = currentRotation();
        // Example: a portrait book (1) opened at rotation 3 requests PORTRAIT and sets
        // orientation_lock; opened at rotation 2 it requests REVERSE_PORTRAIT and leaves the lock
        // off.
        if (bookInfo.screenOrientation==1)
        {
            if (curRot==0)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else if (curRot==2)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                orientation_lock = true;
            }
        }
        else if (bookInfo.screenOrientation==2)
        {
            if (curRot==1)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else if (curRot==3)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                orientation_lock = true;
            }
        }
    }

    /**
     * Example: a 48 px status bar with the panel top at y 0 gives a 48 px spacer, and a panel top
     * at y 60 gives -12, clamped to 0. It then starts BookLoadThread and shows the menu with the
     * page strip; commands 11 and 200 call it.
     */
    final void adjustTopPanelHeight()
    {
        int[] location = new int[2];
        adjustTopPanel.getLocationOnScreen(location);
        topMenuHeight = statusBarHeight - location[1];
        
        if (topMenuHeight < 0)
            topMenuHeight = 0;

        LinearLayout.LayoutParams adjustParams = (LinearLayout.LayoutParams) adjustTopPanel.getLayoutParams();
        adjustParams.height = topMenuHeight;
        adjustTopPanel.setLayoutParams(adjustParams);
        startBackgroundTask();
        showTopMenu(true);
    }

    /**
     * Same exit as onBackPressed: not continuing, reload 0, and the service proxy released in
     * SD-card mode.
     */
    private void goHome()
    {
        this.closeBook(false, 0, true);
    }

    /**
     * Handles three cases. If play is on, it turns play off and stops playback through
     * onSmilStep(1, -1). If play-next is on, it switches to play without restarting. If both are
     * off, it selects play, schedules item 0 after 1200 ms and calls DeviceUtil.acquireWakeLock.
     */
    private void toggleSmilPlay()
    {
        if (smilPlayButton.isSelected())
        {
            smilPlayButton.setSelected(false);
            onSmilStep(1, -1);
        }
        else if (smilPlayNextButton.isSelected())
        {
            smilPlayNextButton.setSelected(false);
            smilPlayButton.setSelected(true);
        }
        else
        {
            smilPlayButton.setSelected(true);
            scheduleSmilStart(0, -1);
            DeviceUtil.acquireWakeLock(wl);
            useScreenTimeout = 1;
        }
    }

    /**
     * Mirror of toggleSmilPlay with the two buttons swapped. Commands 190 and 191 and the media
     * panel also call it, so its effect depends on which button is already selected.
     */
    private void toggleSmilPlayNext()
    {
        if (smilPlayNextButton.isSelected())
        {
            smilPlayNextButton.setSelected(false);
            onSmilStep(1, -1);
        }
        else if (smilPlayButton.isSelected())
        {
            smilPlayButton.setSelected(false);
            smilPlayNextButton.setSelected(true);
        }
        else
        {
            smilPlayNextButton.setSelected(true);
            scheduleSmilStart(0, -1);
            DeviceUtil.acquireWakeLock(wl);
            useScreenTimeout = 1;
        }
    }
    
    /**
     * Panel state passed to each new MediaOverlayMenu: 1 after onMediaPlay, and 3 after
     * onMediaStop or at start.
     */
    private int settingsMode = 3;
    private MediaOverlayMenu settingsPanel = null;
    /**
     * Builds a fresh panel on every call from the current and maximum music-stream volume and
     * anchors it to the top menu; its callbacks come back to the onMedia methods in this class.
     */
    private void showVolumePanel()
    {
        int audioVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int audioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        
        settingsPanel = new MediaOverlayMenu(2, context, audioVolumeMax, audioVolume, false,
                settingsMode);
        settingsPanel.setListener(this);
        settingsPanel.showAt(topPanelMenu, bookInfo, 0);
    }

    /**
     * Runs only while the bookmark-on ribbon is hidden. It calls removeBook on the store for
     * bookInfo, sets viewMode to 1 and shows the ribbon. The off button stays unclickable until
     * hideBookMarkMenu shows it again.
     */
    private void addBookMark()
    {
        if (bookMarkOnMenu.getVisibility() != View.VISIBLE)
        {
            bookMarkOffMenu.setClickable(false);
            bookMarkStore.removeBook(bookInfo);
            viewMode = 1;
            showBookMarkOn();
        }
    }

    /**
     * Runs only while the ribbon shows. It passes the spread's left and right page indexes to
     * updateSpinePage, sets viewMode to 0 and hides the ribbon with its animation. Example:
     * spineIndex 3 gives left 3 and right 4.
     */
    private void removeBookMark()
    {
        if (bookMarkOnMenu.getVisibility() == View.VISIBLE)
        {
            int leftPageIndex = alignToLeftPage(bookInfo.spineIndex);
            int rightPageIndex = alignToRightPage(bookInfo.spineIndex);
            bookMarkStore.updateSpinePage(bookInfo, leftPageIndex, rightPageIndex);
            viewMode = 0;
            hideBookMarkMenu(true);
        }
    }

    /**
     * Clearing first keeps items of the previous spread from mixing with the new one.
     */
    private void loadSmilItems()
    {
        smilItems.clear();
        smilDao.loadSpineSmil(smilItems, bookId, leftSpineId, rightSpineId);
    }

    /**
     * onPageEvent calls this once both pages have loaded. With play-next selected, it stops the
     * player and restarts at item 0 after 1200 ms. Otherwise, and also when the spread has no SMIL
     * items, it adjusts the zoom for the page change.
     */
    private void startSmilPlayback()
    {
        smilPlayFinished = true;
        smilPlaying = false;
        if (smilPlayNextButton.isSelected())
        {
            onSmilStep(0, -1);
            scheduleSmilStart(0, -1);
        }
        else
        {
            // The first call has no previous page, so seeding it with the current one makes
            // applyZoomForPage do nothing.
            if (lastPageIndex < 0)
            {
                lastPageIndex = bookInfo.spineIndex;
            }
            applyZoomForPage();
        }
        if (smilItems.size() == 0)
        {
            if (lastPageIndex < 0)
            {
                lastPageIndex = bookInfo.spineIndex;
            }
            applyZoomForPage();
        }
    }

    /**
     * Acts only while the panel is visible. The ribbon is hidden along with the panel, and the off
     * button shows again only when viewMode is 0.
     */
    private void hideTopMenu()
    {
        if (topPanelMenu.getVisibility() == View.VISIBLE)
        {
            setFullscreen(false);
            animateTopMenu(false);
            hidePageMoveMenu();
            if (viewMode > 0)
            {
                setBookMarkVisible(false);
            }
            else
            {
                setBookMarkVisible(true);
            }
            topPanelMenu.setVisibility(View.GONE);
            bookMarkOnMenu.setVisibility(View.GONE);
        }
    }
    
    /**
     * Acts only while the panel is gone. The panel is made visible before showBookMarkOn is
     * called, because that method returns early while the panel is not visible.
     */
    private void showTopMenu(boolean showPageMove)
    {
        if (topPanelMenu.getVisibility() == View.GONE)
        {
            setFullscreen(true);
            animateTopMenu(true);
            if (showPageMove)
            {
                 showPageMoveMenu();
            }
            if (viewMode > 0)
            {
                setBookMarkVisible(false);
            }
            else
            {
                setBookMarkVisible(true);
            }
            Animation pumpAnimation = AnimationUtils.loadAnimation(context, R.anim.pump_bottom);
            topPanelMenu.startAnimation(pumpAnimation);
            topPanelMenu.setVisibility(View.VISIBLE);
            if (viewMode > 0)
            {
                showBookMarkOn();
            }
        }
    }

    /**
     * Grows the ribbon in and hides the off button, but only when the top panel shows and the
     * ribbon is gone.
     */
    final void showBookMarkOn()
    {
        if (topPanelMenu.getVisibility() == View.VISIBLE && bookMarkOnMenu.getVisibility() == View.GONE)
        {
            setBookMarkVisible(false);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.grow_from_topright_to_bottomleft);
            bookMarkOnMenu.startAnimation(animation);
            bookMarkOnMenu.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Both a plain tap on the page and command 110 come here.
     */
    void toggleTopMenu()
    {
        if (topPanelMenu.getVisibility() == View.GONE)
        {
            showTopMenu(true);
            
        }
        else
        {
            hideTopMenu();
        }
    }
    
    private void showPageMoveMenu()
    {
        if (pageMoveMenu.getVisibility() == View.GONE)
        {
            Animation pumpAnimation = AnimationUtils.loadAnimation(context, R.anim.pump_top);
            pageMoveMenu.startAnimation(pumpAnimation);
            pageMoveMenu.setVisibility(View.VISIBLE);
        }
    }

    private void hidePageMoveMenu()
    {
        if (pageMoveMenu.getVisibility() == View.VISIBLE)
        {
            pageMoveMenu.setVisibility(View.GONE);
        }
    }

    /**
     * If either web view reports no spine items, the not-supported-DRM message is shown and
     * nothing is laid out. Otherwise message 3 is posted at 50 ms and message 2 at 100 ms, so
     * message 3 is handled first.
     */
    final void loadBookIntoViews()
    {
        leftWebView.loadBook(bookInfo);
        rightWebView.loadBook(bookInfo);
        if (leftWebView.getSpineSize() == 0 || rightWebView.getSpineSize() == 0)
        {
            showDrmError();
        }
        else
        {
            setupWebViews();
            loadThumbnails();
            handler.sendEmptyMessageDelayed(3, 50);
            handler.sendEmptyMessageDelayed(2, 100);
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its confirm button, which
     * ResetDialogClickListener handles.
     */
    private void showDrmError()
    {
        String message = getString(R.string.book_list_msg_not_support_drm);
        new AlertDialog.Builder(context).setTitle(R.string.alert_title_info).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.alert_confirm, new ResetDialogClickListener(this)).show();
    }

    /**
     * Needs at least one spine item in the left view, which loadBookIntoViews checks first. The
     * native call takes all five views, the first page's URL and the screen size and density. It
     * returns four sizes: [0] and [1] for both preload images, and [2] and [3] for the thumbnail
     * layout.
     */
    private void setupWebViews()
    {
        fixed_opf_dir = ((SpineItem) leftWebView.spineItems.get(0)).opfDir;
        String fileName = ((SpineItem) leftWebView.spineItems.get(0)).href;
        String baseUrl = ReaderUtil.fileUriWithSuffix(fixed_opf_dir, fileName);
        float scale = DeviceUtil.getDensity(context);
        Point size = DeviceUtil.getScreenSize(context);
        
        // JNI
        int[] newSize = jniSetWebviewSize(leftWebView, rightWebView, zoomView, pageWebView, curlView, baseUrl, fixed_opf_dir, fileName, 0, 
                bookInfo.bookId, bookInfo.drmKey, bookInfo.drmVersion, bookInfo.fixedLayoutType, leftWebView.getWidth(), size.x, size.y, scale);

        leftPreloadImage.setLayoutParams(new LinearLayout.LayoutParams(newSize[0], newSize[1]));
        rightPreloadImage.setLayoutParams(new LinearLayout.LayoutParams(newSize[0], newSize[1]));
        thumbnailLayout.setVisibility(View.INVISIBLE);
        thumbnailLayout.setLayoutParams(new LinearLayout.LayoutParams(newSize[2], newSize[3]));
    }

    /**
     * Does nothing until both web views have spine items. It shows the loading overlay, drops the
     * old SMIL items and puts the decoded page images in place. PageLayoutUpdater then runs 70 ms
     * later on a Handler bound to the calling thread.
     */
    final void refreshPageView()
    {
        if (leftWebView.getSpineSize() != 0 && rightWebView.getSpineSize() != 0)
        {
        	showLoadingOverlay("", zoomView);
        	smilItems.clear();
            updatePreloadImages(bookInfo.spineIndex);
            if (thumbnailLayout.getVisibility() != View.VISIBLE)
            {
                thumbnailLayout.setVisibility(View.VISIBLE);
            }
            Handler handler = new Handler();
            handler.postDelayed(new PageLayoutUpdater(this), 70);
        }
    }

    /**
     * Saves the 1-based right page of the spread along with the total. Example: spineIndex 3
     * aligns right to 4 and is saved as 5; spineIndex 0 saves 1.
     */
    final void saveReadingPosition()
    {
    	int totalSpineCount = leftWebView.getSpineSize();
        int rightPageindex = alignToRightPage(bookInfo.spineIndex)+1;
        bookDataStore.saveProgress(bookInfo, rightPageindex, totalSpineCount);
    }

    public native int jniCheckLibType();

    public native int jniCalrovioRegistEventListener(Object webView);

    public native int jniCalrovioSetWebviewId(Object webView, int id);

    public native int jniCalrovioSmilParMapping(Object webView, String parId);

    public native int[] jniSetWebviewSize(Object leftWebView, Object rightWebView, Object zoomView, Object pageWebView, Object curlView, String url, 
            String fixedLayoutRoot, String indexHtml, int usePageMargin, String width, String height, String viewBox, int backCoverPadding,  
            int webViewWidth, int viewWidth, int viewHeight, float pixelRatio);

    /**
     * Example: spineIndex 3 with 10 pages gives "5 / 10", since the right page 4 is shown 1-based.
     * When there are spines, it also selects and scrolls to the matching thumbnail.
     */
    final void updatePageLabel()
    {
        String label;
        int spineSize = leftWebView.getSpineSize();
        if (spineSize == 0)
        {
            label = "ready";
        }
        else
        {
            label = (alignToRightPage(bookInfo.spineIndex) + 1) + " / " + spineSize;
            scrollThumbnailToCurrent();
        }
        pageNaviPageNumber.setText(label);
    }

    /**
     * Moving forward resets the zoom, and moving back zooms to the right edge. Example: last 3 and
     * current 5 resets; last 5 and current 3 goes to the right edge. The same page does nothing.
     */
    private void applyZoomForPage()
    {
        int current = bookInfo.spineIndex;
        if (lastPageIndex != current)
        {
            if (lastPageIndex < current)
            {
                zoomView.zoomReset();
            }
            else
            {
                zoomView.zoomToRightEdge();
            }
            lastPageIndex = current;
        }
    }

    /**
     * Clearing first lets the loader refill the list without keeping stale spreads.
     */
    final void loadThumbnailList()
    {

        pageImages.clear();
        spineLoader.loadSpineList(pageImages, bookInfo);
    }

    /**
     * Daemon thread, started after each top panel height adjustment.
     */
    private void startBackgroundTask()
    {
        Thread thread = new BookLoadThread(this);
        thread.setDaemon(true);
        thread.start();
    }

    final void loadThumbnails()
    {
        loadThumbnailList();
        buildThumbnailViews();
    }

    /**
     * Builds one navigation item per spread. If the store reports incomplete spines, pageImages is
     * cleared and the strip is left as it was.
     */
    private void buildThumbnailViews()
    {
        if (pageImages.size() != 0)
        {
        	if (bookDataStore.hasIncompleteSpine(bookInfo)>0)
        	{
        		pageImages.clear();
        	}
        	else
        	{
	            pageNaviImageList.removeAllViews();
	            int maxWidth;
	            int maxHeight;
	            // Example: the first call on a 1080x1920 screen stores 1080 and 1920 and divides
	            // by 25, giving 43x76 px; later calls find the values set and divide by 13, giving
	            // 83x147 px.
	            if (thumbnail_width!=0 && thumbnail_height!=0)
	            {
	                maxWidth = thumbnail_width / 13;
	                maxHeight = thumbnail_height / 13;
	            }
	            else
	            {
	                int x = DeviceUtil.getScreenSize(context).x;
	                int y = DeviceUtil.getScreenSize(context).y;
	                thumbnail_width = Math.min(x, y);
	                thumbnail_height = Math.max(x, y);
	                maxWidth = thumbnail_width / 25;
	                maxHeight = thumbnail_height / 25;
	            }
	            for (int i = 0; i < pageImages.size(); i++)
	            {
	                LinearLayout thumbnailView = (LinearLayout) layoutInflater.inflate(R.layout.epub_fixed_page_navi_image, null);
	                LinearLayout thumbnailGroup = (LinearLayout) thumbnailView.findViewById(R.id.thumbnail_group);
	                ImageView thumbnail_1 = (ImageView) thumbnailView.findViewById(R.id.thumbnail_1);
	                ImageView thumbnail_2 = (ImageView) thumbnailView.findViewById(R.id.thumbnail_2);
	                // Both images share one LayoutParams object, so they always get the same size.
	                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) thumbnail_1.getLayoutParams();
	                layoutParams.width = maxWidth;
	                layoutParams.height = maxHeight;
	                thumbnail_1.setLayoutParams(layoutParams);
	                thumbnail_2.setLayoutParams(layoutParams);
	                PageImageEntry item = pageImages.get(i);
	                if (!item.imagePath1.equals(""))
	                {
	                	Bitmap thumbnail1 = ReaderUtil.decodeSmallThumbnail(item.imagePath1);
	                	thumbnail_1.setImageBitmap(thumbnail1);
	                    if (item.visible1 == true)
	                    {
	                        thumbnail_1.setVisibility(View.VISIBLE);
	                    }
	                    else
	                    {
	                        thumbnail_1.setVisibility(View.INVISIBLE);
	                    }                        
	                }
	                else
	                {
	                	thumbnail_1.setVisibility(View.INVISIBLE);
	                	thumbnail_1.setImageBitmap(null);
	                }
	                if (!item.imagePath2.equals(""))
	                {
	                	Bitmap thumbnail2 = ReaderUtil.decodeSmallThumbnail(item.imagePath2);
	                	thumbnail_2.setImageBitmap(thumbnail2);
	                	if (item.visible2 == true)
	                	{
	                		thumbnail_2.setVisibility(View.VISIBLE);
	                	}
	                	else
	                	{
	                		thumbnail_2.setVisibility(View.INVISIBLE);
	                	}
	                }
	                else
	                {
	                	thumbnail_2.setVisibility(View.INVISIBLE);
	                	thumbnail_2.setImageBitmap(null);
	                }
	                // A spread with one page copies that page's image into the empty slot, which
	                // stays invisible, so both slots take the same space.
	                if (item.imagePath1.equals(""))
	                {
	                    thumbnail_1.setImageBitmap(ReaderUtil.decodeSmallThumbnail(item.imagePath2));
	                }
	                if (item.imagePath2.equals(""))
	                {
	                    thumbnail_2.setImageBitmap(ReaderUtil.decodeSmallThumbnail(item.imagePath1));
	                }
	                
	                // A click opens the first visible page of the spread: slot 1 when it is
	                // visible, else slot 2. A spread with neither visible gets no listener, and
	                // the item index travels in the view tag.
	                if (item.visible1 == true)
	                {
	                	thumbnailGroup.setTag(Integer.valueOf(i));
	                    thumbnailGroup.setOnClickListener(new View.OnClickListener()
	                    {
	                        @Override
	                        public void onClick(View v)
	                        {
	                            int index = (Integer) v.getTag();
	                            jumpToThumbnail(index, 1);
	
	                        }
	                    });
	                }
	                else if (item.visible2 == true)
	                {
	                	thumbnailGroup.setTag(Integer.valueOf(i));
	                    thumbnailGroup.setOnClickListener(new View.OnClickListener()
	                    {
	                        @Override
	                        public void onClick(View v)
	                        {
	                            int index = (Integer) v.getTag();
	                            jumpToThumbnail(index, 2);
	                        }
	                    });
	                }
	
	              pageNaviImageList.addView(thumbnailView);
	            }
        	}
        }
    }

    /**
     * Uses entry (spineIndex + 1) / 2 of pageImages. Spine 0 shows only the right image of entry
     * 0, the last spread shows only its left image, and other spreads show both. Example: spine 3
     * uses entry 2. A failed decode, including OutOfMemoryError, leaves that side empty.
     */
    public void updatePreloadImages(int spineIndex)
    {
        if (pageImages.size() == 0)
        {
            leftPreloadImage.setImageBitmap(null);
            rightPreloadImage.setImageBitmap(null);

        }
        else
        {
        	int totalSpineCount = leftWebView.getSpineSize();
        	int preload_index = (spineIndex + 1) / 2;
	        if (spineIndex == 0)
	        {
	            leftPreloadImage.setImageBitmap(null);
	            try
	            {
	                 Bitmap bm = BitmapFactory.decodeFile(pageImages.get(0).imagePath2);
	                 rightPreloadImage.setImageBitmap(bm);
	            }
	            catch (OutOfMemoryError e)
	            {
	                rightPreloadImage.setImageBitmap(null);
	            }
	            catch (Exception exception)
	            {
	                rightPreloadImage.setImageBitmap(null);
	            }
	        }
	        else
	        {
	        	// Example: with 10 pages, spine 9 gives 10 >= 10, a single left page; with 11
	        	// pages, spine 9 still has page 10 on the right.
	        	if (spineIndex+1 >= totalSpineCount)
                {
                    try
                    {
                        Bitmap bm = BitmapFactory.decodeFile(pageImages.get(preload_index).imagePath1);
                        leftPreloadImage.setImageBitmap(bm);
                    }
                    catch (OutOfMemoryError e)
                    {
                        leftPreloadImage.setImageBitmap(null);
                    }
                    catch (Exception exception)
                    {
                        leftPreloadImage.setImageBitmap(null);
                    }
                    rightPreloadImage.setImageBitmap(null);
                }
                else
                {
                    try
                    {
                        Bitmap bm = BitmapFactory.decodeFile(pageImages.get(preload_index).imagePath1);
                        leftPreloadImage.setImageBitmap(bm);
                    }
                    catch (OutOfMemoryError e)
                    {
                    	leftPreloadImage.setImageBitmap(null);
                    }
                    catch (Exception exception)
                    {
                    	leftPreloadImage.setImageBitmap(null);
                    }
                
                	try
                    {
	                    Bitmap bm = BitmapFactory.decodeFile(pageImages.get(preload_index).imagePath2);
	                    rightPreloadImage.setImageBitmap(bm);
                    }
                    catch (OutOfMemoryError e)
                    {
                    	rightPreloadImage.setImageBitmap(null);
                    }
                    catch (Exception exception)
                    {
                    	rightPreloadImage.setImageBitmap(null);
                    }
                }
	        }
        }
    }

    /**
     * Runs handleTapPage 250 ms later, so it reads the tracker state as it is then.
     */
    private void delayedTouch(float x, float y)
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                handleTapPage(x, y);
            }
        }, 250);
    }

    /**
     * Direction 1 goes back a spread and 2 goes forward. Going back from 1 lands on 0, and from
     * other pages it subtracts 2. Going forward from 0 lands on 1, and from other pages it adds 2.
     * At an end it stops, with a toast only when confirmEnd is set. Example: with 10 pages, going
     * forward from 7 gives 9.
     */
    private void turnPage(int direction, boolean confirmEnd)
    {
    	if (leftWebView.getSpineSize() == 0 || rightWebView.getSpineSize() == 0)
        {
           return;
        }
        boolean important = false;
        int totalSpineCount = leftWebView.getSpineSize();
        int leftPageIndex = bookInfo.spineIndex;
        if (direction == 1)
        {
            if (leftPageIndex == 0)
            {
                if (confirmEnd)
                {
                    DialogUtil.showShortToast(context, R.string.alert_page_first);
                }
                return;
            }
            else if (leftPageIndex == 1)
            {
            	bookInfo.spineIndex = 0;
            }
            else
            {
            	bookInfo.spineIndex = bookInfo.spineIndex-2;
            }
            // important is set when the turn lands on the first spread while a pending swipe also
            // points back (3), or on the last spread while it points forward (2); that swipe then
            // has nowhere to go.
            if (bookInfo.spineIndex == 0)
            {
            	if (zoomView.swipeDirection == 3)
                    important = true;
                else
                    important = false;
            }
            else
            {
            	important = false;
            }
        	// Updates the curl index with the same formula as initViews.
        	curlView.setCurrentIndex_NoRedraw((bookInfo.spineIndex + 1) / 2 + 1);
        }
        else if (direction == 2)
        {
            if (leftPageIndex == totalSpineCount - 1 || leftPageIndex == totalSpineCount - 2)
            {
                if (confirmEnd)
                {
                    DialogUtil.showShortToast(context, R.string.alert_page_last);
                }
                return;
            }
            else if (leftPageIndex == 0)
            {
            	bookInfo.spineIndex = 1;
            }
            else
            {
            	bookInfo.spineIndex = bookInfo.spineIndex+2;
            }
            if (bookInfo.spineIndex == totalSpineCount - 1 || bookInfo.spineIndex == totalSpineCount - 2)
            {
                if (zoomView.swipeDirection == 2)
                    important = true;
                else
                    important = false;
            }
            else
            {
            	important = false;
            }
        	curlView.setCurrentIndex_NoRedraw((bookInfo.spineIndex + 1) / 2 + 1);
        }
        else
        {
            return;
        }
        // A pending swipe that can still move posts message 10; otherwise the swipe is dropped and
        // message 3 is sent.
        if (zoomView.swipeDetected && important == false)
        {
            Message message = handler.obtainMessage(10);
            handler.sendMessage(message);
        }
        else
        {
            zoomView.swipeDetected = false;
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * The public form always shows the end-of-book toast.
     */
    public void turnPage(int direction)
    {
        turnPage(direction, true);
    }
    
    /**
     * Fills fontMappings from the manifest; until this runs, lookupValue returns an empty string
     * for every key.
     */
    final void loadFontMappings()
    {

        ManifestParser mainfestParser = new ManifestParser();
        fontMappings = mainfestParser.parseManifest(bookInfo.opfDir, bookInfo.opfName, bookInfo.bookId, bookInfo.drmKey, bookInfo.drmVersion,
                context);
    }

    private void handleTouchStart(float x, float y)
    {
        if (!touchTracker.swiped)
        {
            boolean moved = touchTracker.moved;
        }
    }

    /**
     * Does nothing until both views have spine items. It opens the TOC with request code 100,
     * which onActivityResult handles. The page number sent is the 1-based left page: spineIndex 3
     * is sent as 4, and spineIndex 0 as 1.
     */
    void openTocList(boolean closeTopMenu, int authoringSettings)
    {
        if (leftWebView.getSpineSize() == 0 || rightWebView.getSpineSize() == 0)
        {
            return;
        }
        Intent intent = new Intent(context, FixedTocList.class);
        intent.putExtra("intent_now_settings", bookInfo);
        intent.putExtra("intent_now_page_number", alignToLeftPage(bookInfo.spineIndex) + 1);
        intent.putExtra("intent_authoring_gubun", authoringSettings);
        intent.putExtra("intent_page_mode", 2);
        startActivityForResult(intent, 100);
        overridePendingTransition(0, 0);
        if (closeTopMenu)
            hideTopMenu();

    }

    /**
     * Calls playSmilItem with the same two arguments 1200 ms later; every start and replay goes
     * through this delay.
     */
    private void scheduleSmilStart(int spineIndex, int arg)
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                playSmilItem(spineIndex, arg);
            }
        }, 1200);
    
    }

    /**
     * The spacer height is applied 300 ms later when showing and 50 ms later when hiding;
     * topMenuHeight is read when the runnable runs.
     */
    private void animateTopMenu(boolean show)
    {
        int delayMs = 50;
        LinearLayout.LayoutParams adjustBookMarkParams = (LinearLayout.LayoutParams) adjustBookMarkOn.getLayoutParams();
        if (show)
        {
            delayMs = 300;  
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                if (show)
                {
                    adjustBookMarkParams.height = topMenuHeight;       
                }
                else
                {
                    adjustBookMarkParams.height = 0;
                }
                adjustBookMarkOn.setLayoutParams(adjustBookMarkParams);
            }
        }, delayMs);
    }
    
    /**
     * A swipe hides the menu and turns the page: tracker direction 2 goes back and 3 goes forward.
     * A tap with no movement toggles the menu, and movement without a swipe does nothing.
     */
    void handleTapPage(float x, float y)
    {
        if (touchTracker.swiped)
        {
            int swipeDirection = touchTracker.getSwipeDirection();
            if (swipeDirection == 2)//이전 페이지
            {
                hideTopMenu();
                turnPage(1, true);
            }
            else if (swipeDirection == 3)//다음 페이지
            {
                hideTopMenu();
                turnPage(2, true);
            }
        }
        else if (touchTracker.moved == false)
        {
            toggleTopMenu();
        }
    }

    /**
     * With no items, it clears both play buttons and, on the last spread, posts message 1283 after
     * screenTimeout. Otherwise it hides the menu unless mode is 2 and plays the item. An audio
     * item gets a new player that seeks to clipBegin in ms and starts MediaPageSyncThread; an item
     * with no audio starts TimedPageAdvanceThread.
     */
    void playSmilItem(int index, int mode)
    {
        if (smilItems.size() == 0)
        {
            smilPlayButton.setSelected(false);
            smilPlayNextButton.setSelected(false);
            int totalSpineCount = leftWebView.getSpineSize();
            int leftPageIndex = bookInfo.spineIndex;
            if (leftPageIndex == totalSpineCount - 1 || leftPageIndex == totalSpineCount - 2)
            {
                Message msg = handler.obtainMessage(1283);
                msg.arg1 = 1;
                handler.sendMessageDelayed(msg, screenTimeout);
            }
        }
        else
        {
            if (mode != 2)
            {
                hideTopMenu();
            }
            smilPlaying = false;
            String smilAudioFile = smilItems.get(index).audioSrc;
            if (!smilAudioFile.equals(""))
            {
                try
                {
                    String audioFile = smilItems.get(index).audioSrc;
                    int startMs = (int) smilItems.get(index).clipBegin;
                    Uri uri = FileUtil.parseUri(audioFile);
                    if (mediaPlayer != null)
                    {
                        mediaPlayer.release();
                    }
                    // MediaPlayer.create returns null when the file cannot be prepared; seekTo
                    // then throws and the catch shows the not-found toast.
                    mediaPlayer = MediaPlayer.create(context, uri);
                    mediaPlayer.seekTo(startMs);
                    mediaPlayer.start();
                    startSmilAudio(index);
                }
                catch (Exception e)
                {
                    DialogUtil.showLongToast(context, R.string.toast_smil_file_not_found);

                }
            }
            else
            {
                startTextSmil(index);
            }
        }

    }

    /**
     * true clears the window fullscreen flag and shows the system UI; false sets the flag and dims
     * the bars. showTopMenu passes true and hideTopMenu passes false, so the bars show only with
     * the menu.
     */
    private void setFullscreen(boolean fullscreen)
    {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (fullscreen)
        {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        else
        {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        getWindow().setAttributes(params); 
    }

    /**
     * left 1 takes the spread's first page and 2 its second; any other value leaves -1, which
     * alignToLeftPage turns into 0. The view refreshes only when the aligned index changes: spine
     * 4 aligns to 3, so nothing happens when the reader is already on 3.
     */
    void jumpToThumbnail(int index, int left)
    {
        PageImageEntry pageImage = pageImages.get(index);
        int gotoIndex = -1;
        if (left == 1)
        {
        	gotoIndex = pageImage.spineIndex1;
        }
        else if (left == 2)
        {
        	gotoIndex = pageImage.spineIndex2;
        }
        int bookmarkPageIndex = bookInfo.spineIndex;
        bookInfo.spineIndex = alignToLeftPage(gotoIndex);
        if (bookmarkPageIndex != bookInfo.spineIndex)
        {
            refreshPageView();
        }
    }

    /**
     * Passes a copy from ReaderUtil.copyBookInfo rather than bookInfo itself. The page view opens
     * when the store reports incomplete spines; the missing-file check runs only when that first
     * check reports none.
     */
    final void openCurrentPageInfo()
    {
        EntityBookInfo info = ReaderUtil.copyBookInfo(bookInfo);
        if (bookDataStore.hasIncompleteSpine(info) > 0)
        {
            pageWebView.open(info, handler);
        }
        else if (bookDataStore.markMissingFiles(info) > 0)
        {
            pageWebView.open(info, handler);
        }
    }

    /**
     * -1 clears the highlight on both views. Otherwise the item's fragment is highlighted on the
     * view whose spine id matches and cleared on the other; an item on neither page changes no
     * highlight. A page that differs from lastZoomDirection posts message 6 carrying that page.
     */
    void updateSmilHighlight(int index)
    {
        if (index == -1)
        {
            jniCalrovioSmilParMapping(leftWebView, "");
            jniCalrovioSmilParMapping(rightWebView, "");
        }
        else if (smilItems.size() != 0)
        {
            String smilParId = smilItems.get(index).fragmentId;
            int pageIndex = smilItems.get(index).spineIndex;
            if (pageIndex == leftSpineId)
            {
                jniCalrovioSmilParMapping(leftWebView, smilParId);
                jniCalrovioSmilParMapping(rightWebView, "");
               
            }
            else if (pageIndex == rightSpineId)
            {
                jniCalrovioSmilParMapping(leftWebView, "");
                jniCalrovioSmilParMapping(rightWebView, smilParId);
                
            }
            if (lastZoomDirection != pageIndex)
            {
                Message message = handler.obtainMessage(6);
                message.arg1 = pageIndex;
                handler.sendMessage(message);
            }
        }
    }

    // Volume keys turn pages only while no SMIL playback is selected.
    private boolean handleVolumeKey(int direction)
    {
        boolean handled;
        if (!smilPlayButton.isSelected() && !smilPlayNextButton.isSelected())
        {
            zoomPage(direction);
            handled = true;
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    /**
     * A volume key turns the page unless the book is already at that end. While a turn is already
     * running, the direction is stored as a pending swipe, and onPageEvent replays it.
     */
    private void zoomPage(int direction)
    {
        // Direction 1 (volume up) checks boundary 3 and goes back; direction 2 (volume down)
        // checks boundary 2 and goes forward.
        if (direction == 1)
        {
            if (!zoomView.checkPageBoundary(3))
            {
                if (zoomView.turning)
                {
                    zoomView.swipeDirection = 3;
                    zoomView.swipeDetected = true;
                }
                else
                {
                    zoomView.turnPagePrevious();
                }
            }
        }
        else if (direction == 2)
        {
            if (!zoomView.checkPageBoundary(2))
            {
                if (zoomView.turning)
                {
                    zoomView.swipeDirection = 2;
                    zoomView.swipeDetected = true;
                }
                else
                {
                    zoomView.turnPageNext();
                }
            }
        }
    }

    /**
     * Returns the left page of the spread that holds index. Page 0 stands alone, odd pages are
     * left pages, and even pages step back one. Examples: 4 gives 3, 5 stays 5, and -1 gives 0.
     */
    final int alignToLeftPage(int index)
    {
        if (index <= 0)
        {
            index = 0;
        }
        else if (index % 2 == 0)
        {
            index -= 1;
        }
        return index;
    }

    /**
     * Returns the right page of the spread, clamped to the last spine. Examples: 3 gives 4 and 4
     * stays 4; with 4 pages, 3 becomes 4 and is clamped to 3. An empty book gives -1.
     */
    int alignToRightPage(int index)
    {
        if (index <= 0)
        {
            index = 0;
        }
        else if (index % 2 != 0)
        {
            index += 1;
        }
        int totalSpineCount = leftWebView.getSpineSize();
        if (index > totalSpineCount - 1)
        {
            index = totalSpineCount - 1;
        }
        return index;
    }

    /**
     * 0 always zooms to the right edge. Other values act only when they differ from the last one:
     * even values zoom to the right edge and odd ones reset. Example: 4 twice acts once, and 3
     * then resets.
     */
    void updateZoomDirection(int direction)
    {
        if (direction == 0)
        {
            lastZoomDirection = direction;
            zoomView.zoomToRightEdge();
        }
        else if (lastZoomDirection != direction)
        {
            if (direction % 2 == 0)
            {
                zoomView.zoomToRightEdge();
            }
            else
            {
                zoomView.zoomReset();
            }
            lastZoomDirection = direction;
        }
    }

    /**
     * Locks the zoom view and posts message 7 once per zoom.
     */
    public void onZoomStart()
    {
        if (!zoomActive)
        {
            zoomActive = true;
            zoomView.locked = true;
            Message message = handler.obtainMessage(7);
            handler.sendMessage(message);
        }
    }

    /**
     * Clears any pending swipe and returns to single input mode before unlocking. When the zoom
     * view is in turn phase 2, the page zoom and any pending zoom are applied now.
     */
    public void onZoomEnd()
    {
        if (zoomActive)
        {
            zoomActive = false;
            zoomView.swipeDetected = false;
            zoomView.inputMode = zoomView.modeSingle;
            Message message = handler.obtainMessage(8);
            handler.sendMessage(message);
            zoomView.locked = false;
            if (zoomView.pageTurnPhase == 2)
            {
                applyZoomForPage();
                zoomView.applyPendingZoom();
            }
        }
    }

    /**
     * The flags are set before the thread starts; onSmilStep clears smilPlaying.
     */
    private void startSmilAudio(int index)
    {
        smilPlayFinished = false;
        smilPlaying = true;
        Thread thread = new MediaPageSyncThread(this, index);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Text-only item: sets the same flags, then starts TimedPageAdvanceThread instead of audio
     * sync.
     */
    private void startTextSmil(int index)
    {
        smilPlayFinished = false;
        smilPlaying = true;
        Thread thread = new TimedPageAdvanceThread(this, index);
        thread.setDaemon(true);
        thread.start();
    }

    private void dispatchTouchClick(float xPoint, float yPoint)
    {

        if (touchTracker.getEventKind() == 1)
        {
            delayedTouch(xPoint, yPoint);
        }
        else if (touchTracker.getEventKind() == 2)
        {
            handleTouchStart(xPoint, yPoint);
        }
        else
        {
            touchTracker.reset(500);
        }
    }

    /**
     * Only an empty param sends the broadcast, and its action is one that pageReceiver in this
     * same activity listens for.
     */
    void sendFixedPageBroadcast(String param)
    {
    	if (param.equals(""))
        {
            Intent intent = new Intent();
            intent.setAction("fixed_page");
            sendBroadcast(intent);
        }
    }    
    
    /**
     * Registered in initBook and unregistered in onDestroy.
     */
    BroadcastReceiver pageReceiver = new RefreshBroadcastReceiver(this);

    /**
     * Every command first dismisses dialogs, pauses media and clears both web caches, then acts on
     * the number. The page jumps set spineIndex through alignToLeftPage and post message 3 after
     * 50 ms only when the index changed.
     */
    final void handleCommand(int command, String param)
    {
        dismissDialogs();
        leftWebView.pauseMedia();
        rightWebView.pauseMedia();
        leftWebView.clearCache(true);
        rightWebView.clearCache(true);
        switch (command)
        {
            // Finishes an open TOC screen by broadcast, then closes the book; only the first 10
            // running tasks are checked.
            case 10:
            {
                List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                        .getRunningTasks(10);
                for (int i = 0; i < runningTasks.size(); i++)
                {
                    if (runningTasks.get(i).topActivity.getClassName()
                            .equals("com.calrovio.epub.reader.epub.FixedTocList"))
                    {
                        Intent intent = new Intent();
                        intent.setAction("fixed_toc_finish");
                        sendBroadcast(intent);
                        break;
                    }
                }
                closeBook(false, 0, true);
                break;
            }
            case 11:
                adjustTopPanelHeight();
                break;
            // Turns a link target into a spine index and reuses onActivityResult with the same
            // extras a TOC click returns. Example: "../Text/p5.xhtml" becomes "Text/p5.xhtml"
            // before stripFragment is applied.
            case 12:
            {
                List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                        .getRunningTasks(10);
                for (int i = 0; i < runningTasks.size(); i++)
                {
                    if (runningTasks.get(i).topActivity.getClassName()
                            .equals("com.calrovio.epub.reader.epub.FixedTocList"))
                    {
                        Intent intent = new Intent();
                        intent.setAction("fixed_toc_finish");
                        sendBroadcast(intent);
                        break;
                    }
                }
                String file_path = ReaderUtil.stripFragment(param.replace("../", ""));
                int spineIndex = bookDataStore.findSpineIndex(bookInfo, file_path);
                Intent intent = new Intent();
                intent.putExtra("intent_toc_list_click", true);
                intent.putExtra("intent_now_spine_index", spineIndex);
                onActivityResult(100, RESULT_OK, intent);
                break;
            }
            // The param is a 1-based page number, capped at the page count before 1 is subtracted.
            // Example: with 20 pages, "25" gives 19 and "8" gives 7, aligned to 7. A result below
            // 0 is ignored.
            case 13:
            {
                int pageCount = bookDataStore.getSpineCount(bookInfo);
                int pageIndex = ReaderUtil.parseIntOrZero(ReaderUtil.parseIntOrZero(param) > pageCount
                        ? String.valueOf(pageCount) : param) - 1;
                if (pageIndex >= 0)
                {
                    int v = bookInfo.spineIndex;
                    bookInfo.spineIndex = alignToLeftPage(pageIndex);
                    if (v != bookInfo.spineIndex)
                    {
                        handler.sendEmptyMessageDelayed(3, 50);
                    }
                }
                break;
            }
            // Saves a PNG of the window's drawing cache in the authoring cache folder and
            // broadcasts its path with the screen id. A failed write is ignored, and the broadcast
            // is still sent.
            case 14:
            {
                String cacheDir = FileUtil.getExternalStoragePath() + "/" + PathConfig.appFolderName + "/.authoring_cache";
                FileUtil.createDirectories(cacheDir);
                String screenPath = cacheDir + "/screen" + ReaderUtil.currentTimestamp();
                try
                {
                    View rootView = getWindow().getDecorView().getRootView();
                    rootView.setDrawingCacheEnabled(true);
                    Bitmap drawingCache = rootView.getDrawingCache();
                    FileOutputStream stream = new FileOutputStream(screenPath);
                    try
                    {
                        drawingCache.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    }
                    finally
                    {
                        stream.close();
                    }
                }
                catch (Exception e)
                {
                }
                Intent intent = new Intent();
                intent.setAction("authoring_tool");
                intent.putExtra("br_authoring_command", 14);
                intent.putExtra("br_screen_id", param);
                intent.putExtra("br_screen_path", screenPath);
                sendBroadcast(intent);
                break;
            }
            case 110:
                toggleTopMenu();
                break;
            // First page: alignToLeftPage(0) is 0.
            case 120:
            {
                int v = bookInfo.spineIndex;
                bookInfo.spineIndex = alignToLeftPage(0);
                if (v != bookInfo.spineIndex)
                {
                    handler.sendEmptyMessageDelayed(3, 50);
                }
                break;
            }
            // Last spread: 10 pages give 9, aligned to 9, and 11 pages give 10, aligned to 9. An
            // empty book is left alone.
            case 121:
            {
                int pageCount = bookDataStore.getSpineCount(bookInfo);
                if (pageCount > 0)
                {
                    pageCount--;
                    int v = bookInfo.spineIndex;
                    bookInfo.spineIndex = alignToLeftPage(pageCount);
                    if (v != bookInfo.spineIndex)
                    {
                        handler.sendEmptyMessageDelayed(3, 50);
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
            // 134 picks TOC tab 2 and 135 picks tab 1. If the TOC is showing on the other tab, a
            // broadcast switches tabs. Otherwise the tab is saved, and the TOC opens when hidden
            // or closes when showing.
            case 134:
            case 135:
            {
                List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                        .getRunningTasks(10);
                boolean tocShown = false;
                for (int i = 0; i < runningTasks.size(); i++)
                {
                    if (runningTasks.get(i).topActivity.getClassName()
                            .equals("com.calrovio.epub.reader.epub.FixedTocList"))
                    {
                        tocShown = true;
                        break;
                    }
                }
                int tocKind = AppPrefs.getTocLastButtonClick(context);
                if (tocShown)
                {
                    if (command == 134)
                    {
                        if (tocKind == 1)
                        {
                            Intent intent = new Intent();
                            intent.setAction("fixed_toc_change");
                            intent.putExtra("fixed_toc_kind", 2);
                            sendBroadcast(intent);
                            // This break leaves the switch, not the loop, so the tab is not saved
                            // and the TOC is not closed.
                            break;
                        }
                    }
                    else if (command == 135 && tocKind == 2)
                    {
                        Intent intent = new Intent();
                        intent.setAction("fixed_toc_change");
                        intent.putExtra("fixed_toc_kind", 1);
                        sendBroadcast(intent);
                        break;
                    }
                }
                int authoringSettings = 0;
                if (command == 134)
                {
                    authoringSettings = 134;
                    AppPrefs.setTocLastButtonClick(context, 2);
                }
                else if (command == 135)
                {
                    authoringSettings = 135;
                    AppPrefs.setTocLastButtonClick(context, 1);
                }
                if (!tocShown)
                {
                    openTocList(true, authoringSettings);
                    break;
                }
                Intent intent = new Intent();
                intent.setAction("fixed_toc_finish");
                sendBroadcast(intent);
                break;
            }
            // 190 turns play-next on and 191 turns it off; each acts only when the button is in
            // the opposite state, so a repeat changes nothing.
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
            // Deletes the stored book and a folder under the package directory, then reruns the
            // panel adjustment, which also restarts BookLoadThread.
            case 200:
                bookDataStore.deleteBook(bookInfo.bookId);
                FileUtil.deleteRecursively(fixed_opf_dir + "/k01320cgiceestd71ebf2nd");
                adjustTopPanelHeight();
                break;
            default:
                break;
        }
    }

    /**
     * Each web view reports here, but the spread counts as ready only once both are loaded. Then
     * turning ends, the pages clear after 90 ms, SMIL items load and start, and both views are
     * registered with the native layer as ids 0 and 1.
     */
    @Override
    public void onPageEvent(int webviewIndex)
    {
        boolean important = true;
        if (leftWebView.pageLoaded && rightWebView.pageLoaded)
        {
            zoomView.turning = false;
            new Handler().postDelayed(new ClearPagesRunnable(this), 90);
            lastZoomDirection = -1;
            loadSmilItems();
            startSmilPlayback();
            jniCalrovioSetWebviewId(leftWebView, 0);
            jniCalrovioSetWebviewId(rightWebView, 1);
            jniCalrovioRegistEventListener(leftWebView);
            jniCalrovioRegistEventListener(rightWebView);
            dismissDialogs();
            // A swipe stored during the turn is replayed with message 10 after 100 ms unless it
            // points past an end: back on spine 0 or forward on the last spread. Example: with 10
            // pages, spine 9 and a backward swipe, the swipe is replayed.
            if (zoomView.swipeDetected)
            {
                int totalSpineCount = leftWebView.getSpineSize();
                if (bookInfo.spineIndex == 0 && zoomView.swipeDirection == 3)
                {
                    zoomView.swipeDetected = false;
                }
                else if (bookInfo.spineIndex == totalSpineCount - 1 || bookInfo.spineIndex == totalSpineCount - 2)
                {
                    if (zoomView.swipeDirection == 2)
                    {
                        zoomView.swipeDetected = false;
                    }
                    else
                    {
                        important = false;
                    }
                }
                else
                {
                    important = false;
                }
                if (important == false)
                {
                    Message message = handler.obtainMessage(10);
                    handler.sendMessageDelayed(message, 100);
                }
            }
            // Cleared in every case here; any replay message is already queued.
            zoomView.swipeDetected = false;
        }
    }

    @Override
    public void onRangeEvent(int webviewIndex, int rangeTagIndex, int rangeTagRange)
    {
        // Range events clear suppressEvents; only onTextEvent with "true" sets it.
        suppressEvents = false;
    }

    @Override
    public void onRangeUpdate(int webviewIndex, int rangeTagIndex, int rangeTagRange)
    {
        suppressEvents = false;
    }

    @Override
    public void onRangeChange(int webviewIndex, int rangeTagIndex, int rangeTagRange)
    {
        // While not suppressed, range changes and resets reach the zoom view as simulated down and
        // up touches.
        if (suppressEvents == false)
        {
            zoomView.simulateDown(webviewIndex, rangeTagIndex, rangeTagRange);
        }
    }

    @Override
    public void onRangeReset(int webviewIndex, int rangeTagIndex, int rangeTagRange)
    {
        if (suppressEvents == false)
        {
            zoomView.simulateUp(webviewIndex, rangeTagIndex, rangeTagRange);
        }
        
    }

    @Override
    public void onTextEvent(int webviewIndex, String parId)
    {
        // "true" suppresses range and text handling until a range event or another text event
        // clears it.
        if (parId.equals("true")) 
        {
            suppressEvents = true;
        }
        else
        {
            suppressEvents = false;
        }

    }

    @Override
    public void onTextUpdate(int webviewIndex, String parId)
    {
        // "true" turns pass-through off and "false" turns it on; any other value leaves it as it
        // is.
        if (suppressEvents == false)
        {
            if (parId.equals("true"))
            {
                zoomView.passThrough = false;
            }
            else if (parId.equals("false"))
            {
                zoomView.passThrough = true;
            }
        }
    }

    @Override
    public void onTextChange(int webviewIndex, String parId)
    {
        if (suppressEvents)
        {
            
        }
    }

    @Override
    public void onTextReset(int webviewIndex, String parId)
    {
        // Finds the first SMIL item with this fragment on the reporting view's spine (index 0 is
        // the left view, any other index the right) and posts message 11 with its index.
        if (suppressEvents == false)
        {
            int spineId = webviewIndex == 0 ? leftSpineId : rightSpineId;
            int smilItemSize = smilItems.size();
            for (int i = 0; i < smilItemSize; i++)
            {
                if (smilItems.get(i).fragmentId.equals(parId)
                        && smilItems.get(i).spineIndex == spineId)
                {
                    Message message = handler.obtainMessage(11);
                    message.arg1 = i;
                    handler.sendMessage(message);
                    return;
                }
            }
        }
    }

    @Override
    public void onTextPairEvent(int webviewIndex, String key, String value)
    {
        
    }

    @Override
    public void onTextPairUpdate(int webviewIndex, String key, String value)
    {
        
    }

    @Override
    public void onUrlPairEvent(String key, String value)
    {
        // Audio and video values open in an outside viewer chosen by MIME type; img is accepted
        // with no action.
        if (key.equals("img"))
        {

        }
        else if (key.equals("audio"))
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri audioUri = FileUtil.parseUri(value);
            intent.setDataAndType(audioUri, "audio/*");
            startActivity(intent);

        }
        else if (key.equals("video"))
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri videoUri = FileUtil.parseUri(value);
            intent.setDataAndType(videoUri, "video/*");
            startActivity(intent);

        }
    }

    @Override
    public void onFlaggedEvent(int webviewIndex, String label, boolean visibility)
    {
        // Index 1 sets the page label text; index 17 closes the book with reload 1 in the result.
        if (webviewIndex == 1)
        {
            pageNaviPageNumber.setText(label);
            
        }
        else if (webviewIndex == 17)
        {
            closeBook(false, 1, true);
        }
    }

    @Override
    public boolean isMediaControlEnabled()
    {
        return true;
    }

    /**
     * Searches in order for the first mapping whose label equals srcValue and returns its path. It
     * returns an empty string when nothing matches or the mappings are not loaded.
     */
    @Override
    public String lookupValue(String srcValue)
    {
        String mappedValue = "";
        if (fontMappings != null)
        {
            int totalCount = fontMappings.size();
            for (int i = 0; i < totalCount; i++)
            {
                if (((LabelPath) fontMappings.get(i)).label.equals(srcValue))
                {
                    mappedValue = ((LabelPath) fontMappings.get(i)).path;
                    break;
                }
            }
        }
        return mappedValue;
    }

    @Override
    public void onUrlEvent(String url)
    {
        if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0)
        {
            if (url.indexOf("mailto:") >= 0)
            {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            else if (url.indexOf("tel:") >= 0)
            {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            else if (url.indexOf("itms-books://") >= 0)
            {
                Uri uri = Uri.parse(url.replace("itms-books:", "http:"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            else if (url.indexOf(".pdf") >= 0)
            {
                String path = FileUtil.getRelativePath(context, url, fixed_opf_dir);

                if (!path.equals(""))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(path);
                    intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                    startActivity(intent);
                }
            }
            else if (url.indexOf("file://") >= 0)
            {
                String srcStr = ReaderUtil.stripBasePath(url, fixed_opf_dir);

                if (!srcStr.equals(""))
                {
                    // A link to a spine file jumps to its spread; any other file opens in
                    // WebviewPopup and hides the menu.
                    String file_path = ReaderUtil.stripFragment(srcStr);
                    ReaderUtil.extractFragment(srcStr);
                    
                    int spineIndex = bookDataStore.findSpineIndex(bookInfo, file_path);
                    if (spineIndex >= 0)
                    {
                        int v = bookInfo.spineIndex;
                        bookInfo.spineIndex = alignToLeftPage(spineIndex);
                        if (v != bookInfo.spineIndex)
                        {
                            refreshPageView();
                        }
                    }
                    else
                    {
                        Intent intent = new Intent(context, WebviewPopup.class);
                        intent.putExtra("intent_now_settings", bookInfo);
                        intent.putExtra("intent_opf_dir", fixed_opf_dir);
                        intent.putExtra("intent_src_file", file_path);
                        intent.putExtra("intent_url", url);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        hideTopMenu();
                    }
                }
            }
        }
        else
        {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        
    }

    @Override
    public void onMediaSkipChanged(boolean flag)
    {

    }

    @Override
    public void onFinish()
    {
        toggleTopMenu();

    }

    @Override
    public void onMediaEscape()
    {

    }
    
    /**
     * screenTimeout is 0 during the stop, so any message 1283 that onSmilStep posts runs at once;
     * the old value is restored afterwards.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        int old_v = screenTimeout;
        screenTimeout = 0;
        onSmilStep(1, -1);
        screenTimeout = old_v;
        
    }
    
    /**
     * Request 100 is the TOC: any result hides the menu, and only an OK result with the click
     * extra moves to the chosen spread. Command 12 also calls this directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        int v = 0;
        switch (requestCode)
        {
            case 100:
                hideTopMenu();
                if (resultCode == RESULT_OK)
                {
                    v = bookInfo.spineIndex;
                    boolean isTocClick = data.getBooleanExtra("intent_toc_list_click", false);
                    if (isTocClick)
                    {
                        int spineIndex = data.getIntExtra("intent_now_spine_index", 0);
                        bookInfo.spineIndex = alignToLeftPage(spineIndex);
                        if (v != bookInfo.spineIndex)
                        {
                            handler.sendEmptyMessageDelayed(3, 50);
                        }
                    }
                }
                break;
            default :
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        closeBook(false, 0, true);
    }

    /**
     * continueRead false clears the stored continue-reading id, and reload and book_id go back in
     * the result. The service proxy is released only in SD-card mode when showList is set.
     */
    void closeBook(boolean continueRead, int reload, boolean showList)
    {
        pageWebView.running = false;
        if (!continueRead)
        {
            AppPrefs.setContinueBookId(context, "");
        }

        Intent intent = new Intent();
        intent.putExtra("reload", reload);
        intent.putExtra("book_id", bookId);
        setResult(RESULT_OK, intent);
        if (PathConfig.useSdCard && showList)
        {
            ServiceProxy.release();
        }
        finish();
    }

    /**
     * Selects thumbnail (spineIndex + 1) / 2 and scrolls only when it is not fully in view, taking
     * every item to have the same width. Example: 20 items across 2000 px are 100 px each; spine 7
     * selects item 4 at x 400, and with scroll 0 and a 360 px view it scrolls to 400.
     */
    private void scrollThumbnailToCurrent()
    {
    	int totalImages = pageImages.size();
        if (totalImages == 0)
        {
            return;
        }
        int currentSpine = bookInfo.spineIndex;
        int layoutChildCount = pageNaviImageList.getChildCount();

        if (layoutChildCount == 0)
        {
            return;
        }
        currentSpine += 1;
        int currentIndex = currentSpine / 2;
        for (int i = 0; i < layoutChildCount; i++)
        {
            if (i == currentIndex)
            {
            	pageNaviImageList.getChildAt(i).setSelected(true);
            	pageNaviImageList.getChildAt(i).requestFocus();
            }
            else
            {
            	pageNaviImageList.getChildAt(i).setSelected(false);
            }
        }
        int containerWidth = pageNaviImageList.getWidth();
        int childWidth = containerWidth / layoutChildCount;
        int scrollX = pageNaviScroll.getScrollX();
        int currentItemX = currentIndex * childWidth;
        int scrollViewWidth = pageNaviScroll.getMeasuredWidth();
        if ((currentItemX >= scrollX) && (currentItemX + childWidth <= scrollX + scrollViewWidth))
        {
            return;
        }
        pageNaviScroll.scrollTo(currentItemX, 0);
    }

    /**
     * Visibility and clickability change together, so a hidden off button takes no taps.
     */
    private void setBookMarkVisible(boolean visible)
    {
        if (visible)
        {
            bookMarkOffMenu.setClickable(true);
            bookMarkOffMenu.setVisibility(View.VISIBLE);
        }
        else
        {
            bookMarkOffMenu.setClickable(false);
            bookMarkOffMenu.setVisibility(View.INVISIBLE);
        }
    }

    private void hideBookMarkMenu(boolean animate)
    {
        if (bookMarkOnMenu.getVisibility() == View.VISIBLE)
        {
            setBookMarkVisible(true);
            if (animate)
            {
                Animation animation = AnimationUtils.loadAnimation(context,
                        R.anim.shrink_from_bottomleft_to_topright);
                bookMarkOnMenu.startAnimation(animation);
            }
            bookMarkOnMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters here: the layout must exist before initViews looks up views, and
     * readIntentExtras must set bookId before initBook loads the record. Both shared bitmaps are
     * decoded here if missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.epub_fixed_layout_book);
        readIntentExtras();
        if (Bitmaps.thumbnailBitmap==null)
        {
            Bitmaps.thumbnailBitmap = ReaderUtil.decodeAssetBitmap(context, "img/fixed_calrovio_fixedlayout_ipad_2.png", 500);
        }
        if(Bitmaps.coverBitmap==null)
        {
            Bitmaps.coverBitmap = ReaderUtil.decodeAssetBitmap(context, "img/Fixed_Layout_bg_1280_1280.png", 600);
        }
        initViews();
        initBook();
        if (PathConfig.useSdCard && jniCheckLibType()==0)
        {
            DialogUtil.showLongToastText(getApplicationContext(), "This build is for development purposes only.\n\nExample Inc. (help@support.example)");
        }
    }

    /**
     * Missing extras leave bookId null and both ints at 0.
     */
    private void readIntentExtras()
    {
        Intent intent = getIntent();
        bookId = intent.getStringExtra("intent_book_id");
        statusBarHeight = intent.getIntExtra("intent_status_bar_height", 0);
        calledFromBookshelf = intent.getIntExtra("called_from_bookshelf",0);
    }
    
    /**
     * Stops and releases the player, each step in its own try, then unregisters pageReceiver and
     * frees the shared bitmaps. An exception in that second block skips the rest of it, so the
     * bitmaps stay when unregistering fails. Caches and history are cleared afterwards either way.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        pageWebView.running = false;
        try
        {
            mediaPlayer.stop();
        }
        catch (Exception e)
        {
            
        }
        try
        {
            mediaPlayer.release();
        }
        catch (Exception e)
        {
        }
        try
        {
            unregisterReceiver(pageReceiver);
            leftWebView.pauseMedia();
            rightWebView.pauseMedia();
            leftWebView.loadMessage("");
            rightWebView.loadMessage("");
            if (Bitmaps.thumbnailBitmap!=null)
            {
                Bitmaps.thumbnailBitmap.recycle();
                Bitmaps.thumbnailBitmap = null;
            }
            if (Bitmaps.coverBitmap!=null)
            {
                Bitmaps.coverBitmap.recycle();
                Bitmaps.coverBitmap = null;
            }
        }
        catch (Exception e)
        {
            
        }
        leftWebView.clearHistory();
        rightWebView.clearHistory();
        leftWebView.clearCache(true);
        rightWebView.clearCache(true);
        
        pageWebView.clearHistory();
        pageWebView.clearCache(true);
        DeviceUtil.clearDirectory(context, null);

    }
    
    /**
     * Volume keys are consumed only when handleVolumeKey turns a page; otherwise they reach the
     * system. The menu key shows the panel without the page strip, posts ReloadRunnable after 70
     * ms and still calls super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {            
            if (handleVolumeKey(2))
            {
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            if (handleVolumeKey(1))
            {
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) 
        {
            showTopMenu(false);
            Handler handler = new Handler();
            handler.postDelayed(new ReloadRunnable(this), 70);           
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * autoStartDone keeps DeferredStartRunnable to one run for each instance.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // When initBook forced a new orientation, this instance never schedules the deferred
        // start.
        if (!orientation_lock)
        {
            if (!autoStartDone)
            {
                autoStartDone = true;
                Handler handler = new Handler();
                handler.postDelayed(new DeferredStartRunnable(this), 100);
            }
            
        }
    }    
    
    boolean scrollEnabled = false;
    /**
     * Set by onTextEvent and checked by the range and text callbacks.
     */
    boolean suppressEvents = false;
    int reload_flag = 0;
    
    
    @Override
    public void onMediaPrev()
    {
        
    }
    @Override
    public void onMediaNext()
    {
        
    }
    /**
     * Play closes the panel and stop leaves it open; both switch play-next on or off.
     */
    @Override
    public void onMediaPlay()
    {
        toggleSmilPlayNext();
        settingsPanel.updateIcons(1);
        settingsPanel.dismissPopup();
        // The stored mode lets the next panel open in the playing state.
        settingsMode = 1;
    }
    @Override
    public void onMediaMenuDismissed()
    {

    }
    @Override
    public void onMediaStop()
    {
        toggleSmilPlayNext();
        settingsPanel.updateIcons(3);
        settingsMode = 3;
    }
    /**
     * Routes the top menu buttons by view id; the bookmark off and on buttons lead to addBookMark
     * and removeBookMark.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        
        if (id == R.id.top_menu_home)
        {
            goHome();
        }
        
        else if (id == R.id.top_menu_list)
        {
            openTocList(true, 0);

        }
        else if (id == R.id.top_menu_smil_play)
        {
            toggleSmilPlay();
        }
        else if (id == R.id.top_menu_smil_play_next)
        {
            toggleSmilPlayNext();
        }
        else if (id == R.id.top_menu_smil)
        {
            showVolumePanel();
        }
        else if (id == R.id.top_menu_book_mark_off)
        {
            addBookMark();

        }
        else if (id == R.id.top_menu_book_mark_on)
        {
            removeBookMark();
        }
        
        
    }

    /**
     * Consumes only ACTION_MOVE on the content layout; down and up return false, so other handlers
     * still get them.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev)
    {
            float xPoint = DeviceUtil.pxToDp(ev.getX(),context) / DeviceUtil.pxToDp(leftWebView.getScale(), context);
            float yPoint = DeviceUtil.pxToDp(ev.getY(), context) / DeviceUtil.pxToDp(leftWebView.getScale(), context);
                    
            if (ev.getAction() == MotionEvent.ACTION_DOWN)
            {
                return false;
            }
            else if (ev.getAction() == MotionEvent.ACTION_UP)
            {
                return false;
            }
            return ev.getAction() == MotionEvent.ACTION_MOVE;
    }
    
    public void stopWebLoading()
    {
        leftWebView.stopLoading();
        rightWebView.stopLoading();
    }

    public int getSpineCount()
    {
        return this.leftWebView.getSpineSize();
    }

    public int getCurrentSpine()
    {
        return this.bookInfo.spineIndex;
    }

    /**
     * direction 1 stops playback and clears both play buttons; 2 replays item index after the
     * usual delay; 3 advances while play-next is selected, also when stopping the player throws.
     */
    public void onSmilStep(int direction, int index)
    {
        smilPlaying = false;
        try
        {
            mediaPlayer.stop();
        }
        catch (Exception e)
        {
        }
        // Direction 1 posts message 1283 with arg1 2 only after a play toggle has set
        // useScreenTimeout.
        if (direction == 1)
        {
            smilPlayButton.setSelected(false);
            smilPlayNextButton.setSelected(false);
            if (useScreenTimeout>0)
            {
                Message msg = handler.obtainMessage(1283);
                msg.arg1 = 2;
                handler.sendMessageDelayed(msg, screenTimeout);
            }
        }
        if (direction == 2)
        {
            scheduleSmilStart(index, direction);
        }
        // Advancing turns to the next page unless this is the last spread: at once when unzoomed,
        // or after the zoom above 1.0 has been reset, with the move left pending until then.
        if (smilPlayNextButton.isSelected() && direction == 3)
        {
            if (!zoomView.checkPageBoundary(2))
            {
                zoomView.gestureState = 2;
                if (zoomView.targetScale <= 1.0f)
                {
                    zoomView.completeSwipe();
                }
                else if (zoomView.targetScale > 1.0f)
                {
                    zoomView.atLeftLimit = true;
                    zoomView.tryFinishSwipe(true);
                }
            }
        }
        else if (smilPlayButton.isSelected() && direction != 2)
        {
            smilPlayButton.setSelected(false);
            Message msg = handler.obtainMessage(1283);
            msg.arg1 = 3;
            handler.sendMessageDelayed(msg, screenTimeout);
        }
        else if (smilPlayButton.isSelected())
        {
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Flags 0 set the volume without showing the system volume UI.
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
    
}
