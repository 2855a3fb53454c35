package com.calrovio.epub.reader.custom;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.Flags;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.curl.CurlView;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.BookmarkStore;
import com.calrovio.epub.reader.database.EncryptionDao;
import com.calrovio.epub.reader.database.PenDatabase;
import com.calrovio.epub.reader.database.ReadingProgressDao;
import com.calrovio.epub.reader.database.ReflowPageLoader;
import com.calrovio.epub.reader.database.SmilDao;
import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.AnnotationRange;
import com.calrovio.epub.reader.entity.ChapterInfo;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.EntityViewOption;
import com.calrovio.epub.reader.entity.FileEntry;
import com.calrovio.epub.reader.entity.HighlightInfo;
import com.calrovio.epub.reader.entity.LabelPath;
import com.calrovio.epub.reader.entity.MarginInfo;
import com.calrovio.epub.reader.entity.NameValuePair;
import com.calrovio.epub.reader.entity.SmilEntry;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.entity.TocItem;
import com.calrovio.epub.reader.entity.TouchTracker;
import com.calrovio.epub.reader.epub.FootnoteDismissListener;
import com.calrovio.epub.reader.epub.FootnotePopup;
import com.calrovio.epub.reader.epub.ReflowBookBase;
import com.calrovio.epub.reader.highlight.DragLayer;
import com.calrovio.epub.reader.highlight.HighLightMemo;
import com.calrovio.epub.reader.highlight.HighlightColorMenu;
import com.calrovio.epub.reader.highlight.MemoIconClickListener;
import com.calrovio.epub.reader.highlight.PenLayer;
import com.calrovio.epub.reader.highlight.PenLayerManager;
import com.calrovio.epub.reader.highlight.PenMenuPopup;
import com.calrovio.epub.reader.highlight.SelectionPenController;
import com.calrovio.epub.reader.main.WebViewMain;
import com.calrovio.epub.reader.media.ReflowMediaLayer;
import com.calrovio.epub.reader.media.ReflowMediaManager;
import com.calrovio.epub.reader.media.SmilPlaybackController;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.EpubCfiParser;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypeUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Page view of the reflowable readers. It shows one spine item (chapter) of the book laid out in
 * columns one page wide and turns pages by scrolling whole pages. The chapter comes through the
 * native loader (jniLoadDataReflow); the page script then reports the chapter length through the
 * "CALROVIO_Android" bridge (ret_getTotalHeight), and until it does the page count of the
 * paginated layout (SPINE_LIST) is used. At the first and last page the host reader
 * (ReflowViewCallback) is asked to load the neighbouring chapter.
 */
public class ReflowWebView extends WebViewMain {

	// ////////////////////// book and position ///////////////////////

	/** The view's own copy of the book record; spineIndex is the loaded chapter, spinePage the 1-based page in it. */
	public EntityBookInfo bookInfo = new EntityBookInfo();
	/** SPINE_LIST rows of the current layout (index = spine index). */
	public ArrayList<SpineItem> spineItems = new ArrayList<SpineItem>();
	/** 0 one page or scroll; 10 + slot for the views of the two-page reader. */
	public int spineMode = 0;
	/** How the chapter being loaded positions itself (message 101): 1 page, 8 fragment (cfi*), other reload. */
	public int loadMode = 1;
	public String cfiFragment = "";
	public int cfiOffset = 0;
	public int cfiLength = 0;
	public String cfiExtra = "";
	/**
	 * Offsets of a CFI link's last step for the media of its page: the temporal one in seconds (-1
	 * none) and the spatial one as "x:y" ("" none); kept until that media starts.
	 */
	private int cfiSeek = -1;
	private String cfiSpatial = "";
	/** Tag of the element the page script found (showSmilTarget), "" until then; its page's media of that tag starts. */
	private String targetTag = "";
	/** Id of the media element a par of the overlay without audio plays (speak), and its layer while it plays. */
	private String smilMediaId = "";
	private ReflowMediaLayer smilMediaLayer = null;
	/** Opf folder and file of the loaded chapter. */
	public String currentBookPath = "";
	public String currentFileName = "";
	/** Spine index of the chapter in the view, -1 for none. */
	private int loadedSpineIndex = -1;
	/** Pages of the loaded chapter (0 while unknown). */
	private int spineTotalPage = 0;
	/** Language of the chapter's html element ("" when it has none). */
	private String htmlLanguage = "";

	// ////////////////////// handlers and helpers ///////////////////////

	/** The view's message dispatcher (ReflowHandler); the readers post page turns to it. */
	public Handler webHandler = null;
	Handler chapterReadyHandler = null;
	Handler cleanupHandler = null;
	Handler contentLoadHandler = null;
	Handler highlightLoadHandler = null;
	Handler layoutResizeHandler = null;
	Handler pageLoadedHandler = null;
	Handler resetHandler = null;
	/** The inner web view the native calls get; the view itself. */
	public WebView contentView = null;
	public WebView rootWebView = null;
	public ReflowMediaManager mediaManager = null;
	public PenLayerManager highlightManager = null;
	public SelectionPenController selectionLayer = null;
	/** The reader's media overlay player, when it has one. */
	public SmilPlaybackController smilController = null;
	public BookmarkStore memoLoader = null;
	public TouchTracker touchState = new TouchTracker();

	// ////////////////////// views ///////////////////////

	/** The reflow curl view of the reader, set by it; it shows the turns forward and back. */
	public CurlView curlView = null;
	public View overlayView = null;
	public View handleLayout = null;
	public FrameLayout mediaContainer = null;
	public DragLayer dragLayer = null;
	public PopupWindow selectionPopup = null;
	/** The colour palette of a stored highlight. */
	public PopupWindow colorPopup = null;
	public PopupWindow memoPopup = null;
	public Bitmap pageBitmap = null;

	// ////////////////////// sizes ///////////////////////

	/** Device pixels per page-script pixel, whole (the selection code works in whole pixels). */
	public int pixelScale = 1;
	public int totalPagesCache = 0;
	/** Scroll position of the current page in page-script pixels. */
	public int pageIndexInSpine = 0;
	public int scrollLimit = 0;

	// ////////////////////// state flags ///////////////////////

	/** Native calls are skipped when set; the stand-in library exports them all, so it stays false. */
	public boolean nativeDisabled = false;
	public boolean stopped = false;
	public boolean pageLoaded = false;
	public boolean atSpineEdge = false;
	public boolean showing = true;
	public boolean busy = false;
	public boolean animating = false;
	public boolean autoCurling = false;
	public boolean gestureLocked = false;
	public boolean needsReload = false;
	public boolean pendingPageUpdate = false;
	public boolean skipScrollEvent = false;
	public boolean skipFrame = false;
	public boolean restartPending = false;
	public boolean pendingCurlRefresh = false;
	/** 1 next, 2 previous, 3 jump: the last kind of move. */
	public int lastNavKind = 0;
	public int lastViewMode = 0;
	/** 1 a book chapter; other values finish the load without the chapter steps. */
	public int contentMode = 1;
	public int defaultCssId = 0;
	public boolean hasSvgText = false;
	public boolean hasFragment = false;
	public boolean hasMedia = false;
	public boolean hasSmilRects = false;
	public boolean defaultRepeatEnabled = false;
	public boolean altRepeatEnabled = false;
	public boolean searchJumpPending = false;
	public boolean mathMlChanged = false;
	public String mathPrefix = "";
	public int minCurrentSpine = 0;
	public int minTotalSpine = 0;
	/** Page script files the chapter shows in frames (their links load in the view). */
	public ArrayList<String> iframeList = new ArrayList<String>();
	/** Style sheets the chapter loaded. */
	public ArrayList<String> highlightRects = new ArrayList<String>();
	public ArrayList<LabelPath> pendingMarkers = null;
	public AnchorPoints anchorPoints = new AnchorPoints();
	public LinkInfo linkInfo = new LinkInfo();
	private boolean cssLoaded = false;
	/** The book's encryption entries, read once per chapter load. */
	private ArrayList<FileEntry> encryptionEntries = null;
	private boolean menuShown = false;
	private int paginationState = 0;
	private int pageMode = 1;

	// ////////////////////// selection and highlights ///////////////////////

	public boolean selecting = false;
	public boolean selectionFlag = false;
	public boolean selectionOpen = false;
	public boolean highlightOpen = false;
	public boolean highlightAtStart = false;
	public boolean longPressMoved = false;
	public boolean longPressPending = false;
	public boolean handleDragging = false;
	public boolean pendingDismiss = false;
	public boolean touchActive = false;
	/** -1 none, 0 start handle, 1 end handle. */
	public int handleSide = -1;
	public Rect selectionRect = new Rect();
	public Rect startRectDoc = new Rect();
	public Rect endRectDoc = new Rect();
	public float selectX = 0;
	public float selectY = 0;
	public float downX = 0;
	public float downY = 0;
	public float tapStartY = 0;
	public int lastTapPageX = 0;
	public int lastTapPageY = 0;
	public String selectedNoteKey = "";
	public String selectedText = "";
	public int selectedLayerIndex = -1;
	public int highlightColor = 0;
	/** Request code of the memo screen; the reader passes its result to onMemoResult. */
	public static final int MEMO_REQUEST = 500;
	public String highlightPosition = "";
	public HighlightInfo pendingHighlight = null;
	/** Stored highlights of the chapter (AnnotationEntity). */
	public ArrayList highlightMemos = new ArrayList();
	public AnnotationEntity pendingAnchor = null;
	public String anchorText = "";
	public String anchorHref = "";
	/** SMIL entries of the chapter. */
	public ArrayList<SmilEntry> smilEntries = new ArrayList<SmilEntry>();

	/** Anchors of the chapter as the TOC marks them ("Y"/"N"). */
	public static class AnchorPoints {
		public String enabled = "N";
		public int spineIndex = -1;
		public String hasAnchor = "N";
	}

	/** Bounds of the link the page script reported, in view pixels, and whether a link is picked. */
	public static class LinkInfo {
		public boolean active = false;
		public int left = 0;
		public int top = 0;
		public int right = 0;
		public int bottom = 0;

		public void parse(String value, Context context, float scale) {
			MarginInfo rect = new MarginInfo();
			rect.parseValues(value, context, scale);
			left = rect.marginLeft;
			right = rect.marginRight;
			top = rect.marginTop;
			bottom = rect.marginBottom;
		}
	}

	// ////////////////////// native ///////////////////////

	public native byte[] jniLoadDataReflow(String baseUrl, String opfDir, String href, int spineIndex,
			String drmContentId, String drmKey, String drmType, int pageMode, int screenWidth, int screenHeight,
			String fontFace, int pageConfig, int orientation, String koFontUrl, String jaFontUrl, String enFontUrl,
			int layoutMode, String language);

	public native String jniLoadCssReflow(String styleOption, String languageCode, String language, int pageSpread,
			String fontOption, String layoutOption, int mediaType, int pageConfig, int orientation, double displaySize,
			int bgColor, int pageWidth, int pageHeight, String koFontUrl, String jaFontUrl, String enFontUrl);

	public native int jniCalrovioGetTotalHeight(Object obj, int pageMode, int viewingMode);

	public native int jniMathMLOnOff(Object obj, int cfname, int offset, int length);

	public native int jniAddJavascriptForRotation(Object obj);

	public native int jniCallCheckReplaceCss(Object obj);

	public native int jniChangeSVG2Image(Object obj, int offset, String href, int content, int dcf, String encoding);

	public native int jniCheckImgTagsSrcAttr(Object obj);

	public native int jniCheckInputTypeValidation(Object obj);

	public native int jniDisableJump(Object obj);

	public native int jniFirstRunFunctions(Object obj);

	public native int jniGetHtml(Object obj);

	public native int jniReplaceImgTagSrcAttr(Object obj, String ids, String srcs);

	public native int jniSVGText(Object obj);

	public native int jniCalrovioLongPressMove(Object obj, int left, int top, int right, int bottom, int mode,
			int option, int pageSpread, int state, int color, int pageWidth);

	static {
		System.loadLibrary("gitdenepubdrm");
	}

	public ReflowWebView(Context context) {
		super(context);
		init();
	}

	public ReflowWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		contentView = this;
		rootWebView = this;
		webHandler = new ReflowHandler(this);
		chapterReadyHandler = new ChapterReadyHandler(this);
		cleanupHandler = new CleanupHandler(this);
		contentLoadHandler = new ContentLoadHandler(this);
		highlightLoadHandler = new HighlightLoadHandler(this);
		layoutResizeHandler = new LayoutResizeHandler(this);
		pageLoadedHandler = new PageLoadedHandler(this);
		resetHandler = new ResetHandler(this);

		mediaManager = new ReflowMediaManager(context, this);
		highlightManager = new PenLayerManager(context, this);
		// a memo icon opens the memo of its highlight (HighlightLoadHandler)
		highlightManager.setListener(new MemoIconClickListener() {
			@Override
			public void onMemoIconClick(int start, int end, String data) {
				highlightLoadHandler.obtainMessage(0, start, end, data).sendToTarget();
			}
		});
		selectionLayer = new SelectionPenController(context, this);
		memoLoader = new PenDatabase(context);
		highlightColor = AppPrefs.getLastUsedHighlightColor(context);

		setWebViewClient(new ReflowWebViewClient(this));
		setWebChromeClient(new WebChromeHandler(this));
		// Page scripts reach the ret_* callbacks under this name.
		addJavascriptInterface(new ReflowJavaScriptInterface(this), "CALROVIO_Android");
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		// selection handles: tag 0 start, 1 end
		FrameLayout handles = new FrameLayout(context);
		for (int i = 0; i < 2; i++) {
			View handle = new View(context);
			handle.setTag(Integer.valueOf(i));
			handle.setBackgroundColor(0x803366CC);
			handle.setOnTouchListener(new TouchTagListener(this));
			handles.addView(handle, new FrameLayout.LayoutParams(24, 48));
		}
		handles.setVisibility(View.INVISIBLE);
		handleLayout = handles;
		addView(handles);

		// media layers and the pen overlay lie over the page
		mediaContainer = new FrameLayout(context);
		addView(mediaContainer);
		mediaManager.setContainer(mediaContainer);
		overlayView = new View(context);
		addView(overlayView);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		pixelScale = Math.max(1, Math.round(getScale()));
	}

	// ////////////////////// position ///////////////////////

	/**
	 * Takes a copy of the book record (layout keys and position) unless it is the view's own, sets
	 * spineMode and reads the spine rows of the layout again.
	 */
	public void applyBookInfo(EntityBookInfo info, int mode, int pagePos) {
		if (info != bookInfo)
			bookInfo = ReaderUtil.copyBookInfo(info);
		// the text size of the layout, as the paginating and searching views set it
		setDefaultFontSize(bookInfo.fontSize);
		spineMode = mode;
		loadSpineItems();
	}

	private void loadSpineItems() {
		spineItems.clear();
		EntityBookInfo all = ReaderUtil.copyBookInfo(bookInfo);
		all.spineIndex = 0;
		new ReflowPageLoader(context).loadSpines(spineItems, all);
		SpineItem item = loadedSpineIndex == bookInfo.spineIndex ? currentSpineItem() : null;
		if (item != null && item.completeYn.equals("Y"))
			spineTotalPage = item.totalPage;
	}

	public int getSpineIndex() {
		return bookInfo.spineIndex;
	}

	public int getSpinePage() {
		return bookInfo.spinePage;
	}

	/** Pages of the loaded chapter; 1 until they are known. */
	public int getSpineTotalPage() {
		return spineTotalPage > 0 ? spineTotalPage : 1;
	}

	public int getSpineSize() {
		return spineItems.size();
	}

	public EntityBookInfo getSpineSettings() {
		return bookInfo;
	}

	public String getLanguageInHtml() {
		String lang = htmlLanguage.equals("") ? bookInfo.language : htmlLanguage;
		if (lang == null)
			return "";
		lang = lang.toLowerCase(Locale.ENGLISH);
		if (lang.startsWith("ko"))
			return "ko";
		if (lang.startsWith("ja"))
			return "ja";
		return lang;
	}

	@Override
	public String getSpineOpfDir() {
		if (!currentBookPath.equals(""))
			return currentBookPath;
		SpineItem item = currentSpineItem();
		return item != null ? item.opfDir : bookInfo.opfDir;
	}

	private SpineItem currentSpineItem() {
		for (int i = 0; i < spineItems.size(); i++) {
			if (spineItems.get(i).spineIndex == bookInfo.spineIndex)
				return spineItems.get(i);
		}
		return null;
	}

	/**
	 * Shows page (1-based) of bookInfo.spineIndex, loading the chapter first when the view holds
	 * another one. A fragment with byPage false goes to the fragment's page instead.
	 */
	public void moveToPage(int page, int fromPage, String fragment, boolean byPage, int flags) {
		stopped = false;
		bookInfo.spinePage = page;
		if (fragment != null && !fragment.equals("") && !byPage) {
			loadMode = 8;
			cfiFragment = fragment;
			cfiOffset = 0;
			cfiLength = 0;
			cfiExtra = "";
		} else {
			loadMode = 1;
		}
		if (loadedSpineIndex != bookInfo.spineIndex || contentsKind != 1 || needsReload) {
			needsReload = false;
			loadSpineFile();
		} else if (loadMode == 8) {
			loadFragment(cfiFragment, cfiOffset, cfiLength, cfiExtra, 0);
		} else {
			loadPage(page, 0, "", true, 0);
		}
	}

	/** Reloads the chapter in the view at the current position. */
	public void reloadSpine(int mode) {
		loadMode = 1;
		needsReload = false;
		loadSpineFile();
	}

	/** The pagination data changed ("page" broadcast): spine rows and page count are read again. */
	public void resetSpine() {
		spineTotalPage = 0;
		loadSpineItems();
	}

	/**
	 * Goes to page of the loaded chapter (message 101 after a load, or a move within it). The
	 * first time after a load the chapter is finished first (304); 303 then tells the reader.
	 */
	public void loadPage(int page, int mode, String fragment, boolean byPage, int flags) {
		int total = getSpineTotalPage();
		// the reader's sentinels, as message 101 resolves them
		if (page == -121028)
			page = total;
		else if (page == -130328)
			page = total - 1;
		else if (page == -130329)
			page = 2;
		if (page > total)
			page = total;
		if (page < 1)
			page = 1;
		bookInfo.spinePage = page;
		scrollToSpinePage();
		if (!pageLoaded)
			webHandler.sendEmptyMessage(304);
		webHandler.sendEmptyMessage(303);
	}

	/**
	 * Goes to the page of fragment: the TOC_LIST page of the anchor in this layout when known,
	 * otherwise the first page.
	 */
	public void loadFragment(String fragment, int offset, int length, String extra, int mode) {
		int page = 1;
		ArrayList tocs = new ArrayList();
		ReadingProgressDao dao = new ReflowPageLoader(context);
		SpineItem item = currentSpineItem();
		if (item != null)
			dao.loadTocsByHref(tocs, bookInfo, bookInfo.spineIndex, item.href);
		for (int i = 0; i < tocs.size(); i++) {
			TocItem toc = (TocItem) tocs.get(i);
			if (toc.fragmentId.equals(fragment) && toc.page > 0) {
				page = toc.page;
				break;
			}
		}
		hasFragment = true;
		loadMode = 1;
		loadPage(page, mode, "", true, 0);
		if (fragment.startsWith("/")) {
			// a CFI path: the element of its steps
			findTarget("var s='" + fragment + "'.split('/'),e=document.documentElement;"
					+ "for(var i=1;e&&i<s.length;i++)e=e.children[s[i]/2-1];");
		}
	}

	/**
	 * The page script finds the element e that the given script picks; its page in the chapter, id, tag, text
	 * and box come back through ret_find_highlight_real_position_for_CFI (showSmilTarget).
	 */
	private void findTarget(String script) {
		int unit = bookInfo.pageSpread == 3 ? htmlUnitHeight : htmlUnitWidth;
		loadUrl("javascript:(function(){" + script + "if(!e)return;var r=e.getBoundingClientRect(),p="
				+ (bookInfo.pageSpread == 3 ? "r.top+window.scrollY" : "r.left+window.scrollX") + ";"
				+ "CALROVIO_Android.ret_find_highlight_real_position_for_CFI(Math.floor(p/" + Math.max(unit, 1) + ")+1,e.id,e.tagName,"
				+ "e.textContent,Math.round(r.left),Math.round(r.top),Math.round(r.right),Math.round(r.bottom));})()");
	}

	/** Scrolls the content to bookInfo.spinePage. */
	private void scrollToSpinePage() {
		int index = Math.max(bookInfo.spinePage, 1) - 1;
		if (bookInfo.pageSpread == 3) {
			pageIndexInSpine = index * htmlUnitHeight;
			scrollTo(0, index * getWebViewHeight());
		} else {
			pageIndexInSpine = index * htmlUnitWidth;
			scrollTo(index * getWebViewWidth(), 0);
		}
	}

	// ////////////////////// loading ///////////////////////

	/**
	 * Loads the chapter bookInfo.spineIndex through the native loader. The steps that follow come
	 * as messages: 315 when the page finished, then 150, 100, and 101 once the page script reported
	 * the chapter length.
	 */
	private void loadSpineFile() {
		if (spineItems.size() == 0)
			loadSpineItems();
		SpineItem item = currentSpineItem();
		if (item == null) {
			showErrorMessage(context.getString(R.string.epub_file_not_found));
			return;
		}
		currentBookPath = item.opfDir;
		currentFileName = item.href;
		String baseUrl = ReaderUtil.fileUriWithSuffix(item.opfDir, item.href);
		Point screen = DeviceUtil.getScreenSize(context);
		byte[] data = nativeDisabled ? null : jniLoadDataReflow(baseUrl, item.opfDir, item.href, item.spineIndex,
				bookInfo.bookId, bookInfo.drmKey, bookInfo.drmVersion, bookInfo.pageSpread, screen.x, screen.y,
				bookInfo.fontFace, AppPrefs.getPageConfig(context), DeviceUtil.getOrientation(context),
				PathConfig.koFontUrl, PathConfig.jaFontUrl, PathConfig.enFontUrl, defaultCssId, bookInfo.language);
		if (data == null) {
			showErrorMessage(context.getString(R.string.book_list_msg_not_support_drm));
			return;
		}
		String html;
		try {
			html = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			html = new String(data);
		}
		String lower = html.toLowerCase(Locale.ENGLISH);
		haveMathML = lower.indexOf("<math") > 0;
		hasSvgText = lower.indexOf("<svg") > 0;
		Matcher m = Pattern.compile("<html[^>]*\\slang\\s*=\\s*[\"']([^\"']+)[\"']").matcher(lower);
		htmlLanguage = m.find() ? m.group(1) : "";

		loadedSpineIndex = bookInfo.spineIndex;
		spineTotalPage = item.completeYn.equals("Y") ? item.totalPage : 0;
		contentsKind = 1;
		contentMode = 1;
		pageLoaded = false;
		cssLoaded = false;
		hasFragment = false;
		highlightRects.clear();
		iframeList.clear();
		encryptionEntries = null;
		pageIndexInSpine = 0;
		loadDataWithBaseURL(baseUrl, html, MimeTypeUtil.getDocumentMimeType(baseUrl), "utf-8", null);
	}

	/** Message 301: a link target in the book (href, optionally with a fragment). */
	public void requestLoad(String url, int mode, boolean rebuild) {
		if (url == null || url.equals(""))
			return;
		if (url.indexOf("#epubcfi(") > 0) {
			loadCfi(url, mode, rebuild);
			return;
		}
		String path = url;
		String fragment = "";
		int hash = path.indexOf('#');
		if (hash >= 0) {
			fragment = path.substring(hash + 1);
			path = path.substring(0, hash);
		}
		for (int i = 0; i < spineItems.size(); i++) {
			SpineItem item = spineItems.get(i);
			if (path.equals("") || path.equals(item.href) || path.endsWith("/" + item.href)) {
				if (path.equals("") && item.spineIndex != bookInfo.spineIndex)
					continue;
				openSpineItem(item, fragment, url, mode, rebuild);
				return;
			}
		}
		// a book file outside the spine shows in the linked page viewer
		if (!path.equals("") && context instanceof ReflowBookBase) {
			String file = ReaderUtil.resolveRelativePath(path, new File(currentBookPath + "/" + currentFileName).getParent() + "/");
			String opfDir = bookInfo.opfDir + "/";
			((ReflowBookBase) context).openLinkedFile(file.startsWith(opfDir) ? file.substring(opfDir.length()) : path);
		}
	}

	/** A link's chapter opens at the fragment, or at its first page when there is none. */
	private void openSpineItem(SpineItem item, String fragment, String url, int mode, boolean rebuild) {
		bookInfo.spineIndex = item.spineIndex;
		if (rebuild)
			needsReload = true;
		moveToPage(1, bookInfo.spinePage, fragment, fragment.equals(""), mode);
		applyChapter(item.spineIndex, url, false);
	}

	/**
	 * A link with an EPUB CFI, into a chapter file or through the package's spine step ("!"): the
	 * chapter opens at the element of the path, which the page script looks up (loadFragment).
	 */
	private void loadCfi(String url, int mode, boolean rebuild) {
		int hash = url.indexOf('#');
		String path = url.substring(0, hash);
		if (path.indexOf("://") < 0)
			path = "file://" + ReaderUtil.resolveRelativePath(path, new File(currentBookPath + "/" + currentFileName).getParent() + "/");
		EpubCfiParser cfi = new EpubCfiParser();
		if (!cfi.parse(path + url.substring(hash)) || cfi.mainSteps.size() == 0)
			return;
		SpineItem target = null;
		if (cfi.hasLocalRef) {
			// the spine's itemref steps are 2, 4, 6 ...
			int position = ((AnnotationRange) cfi.localSteps.get(cfi.localSteps.size() - 1)).index / 2 - 1;
			if (position >= 0 && position < spineItems.size())
				target = spineItems.get(position);
		} else {
			for (int i = 0; i < spineItems.size() && target == null; i++) {
				if (cfi.filePath.endsWith("/" + spineItems.get(i).href))
					target = spineItems.get(i);
			}
		}
		if (target == null)
			return;
		String steps = "";
		for (int i = 0; i < cfi.mainSteps.size(); i++)
			steps += "/" + ((AnnotationRange) cfi.mainSteps.get(i)).index;
		AnnotationRange last = (AnnotationRange) cfi.mainSteps.get(cfi.mainSteps.size() - 1);
		cfiSeek = last.temporalOffset;
		cfiSpatial = last.spatialX == -1 ? "" : last.spatialX + ":" + last.spatialY;
		targetTag = "";
		smilMediaId = "";
		openSpineItem(target, steps, url, mode, rebuild);
	}

	/** Message 150: the chapter's style sheet and common script are applied. */
	public void onCssLoaded(Context ctx) {
		if (nativeDisabled)
			return;
		injectCommonScript(ctx);
		applyCssStyle(bookInfo, 0, ctx);
	}

	/** The generated default style sheet was served. */
	public void onCssLoaded() {
		cssLoaded = true;
	}

	public boolean shouldNotifyCssLoaded() {
		return !cssLoaded;
	}

	/**
	 * ret_getTotalHeight: "length" or "length;..." in page-script pixels along the reading
	 * direction. The page count follows from the page size; the chapter then shows its page (101).
	 */
	public void parseScrollLength(String str, int mode) {
		String first = str == null ? "" : str.split(";")[0].trim();
		int length = ReaderUtil.parseRoundedInt(first);
		int unit = bookInfo.pageSpread == 3 ? htmlUnitHeight : htmlUnitWidth;
		if (length > 0 && unit > 0) {
			spineTotalPage = length / unit + (length % unit > 0 ? 1 : 0);
			totalPagesCache = spineTotalPage;
		}
		webHandler.sendEmptyMessage(101);
	}

	/** Content modes other than 1 (messages, blank pages) are done once they loaded. */
	public void finishLoading() {
		pageLoaded = true;
		notifyPageChanged();
	}

	public void refreshLayout() {
		requestLayout();
		layoutResizeHandler.sendEmptyMessage(0);
	}

	public void refreshContent() {
		if (loadedSpineIndex >= 0)
			reloadSpine(1);
	}

	public void applyContent() {
		refreshContent();
	}

	public void refreshPage() {
		scrollToSpinePage();
		invalidate();
	}

	public void redraw() {
		invalidate();
	}

	/** Tells the reader the page in the view (after a load and after every move). */
	public void notifyPageChanged() {
		atSpineEdge = bookInfo.spinePage <= 1 || bookInfo.spinePage >= getSpineTotalPage();
		if (mediaManager != null)
			mediaManager.showPageLayers(bookInfo.spinePage, bookInfo.spinePage);
		onPageProgress(this, currentFileName, bookInfo.spinePage);
	}

	/** Message 1005: the reader's pagination may continue once a chapter is shown. */
	public void updateRemainingPages() {
		notifyPageChanged();
	}

	public void updateSpineState() {
		if (loadedSpineIndex >= 0 && loadedSpineIndex < spineItems.size())
			totalPagesCache = getSpineTotalPage();
	}

	/** Message 1003: the selection handle goes to x, y (page-script pixels). */
	public void gotoPage(int x, int y) {
		selectX = x * pixelScale;
		selectY = y * pixelScale;
		if (handleLayout != null) {
			handleLayout.setX(selectX);
			handleLayout.setY(selectY);
			handleLayout.setVisibility(View.VISIBLE);
		}
	}

	public void refreshIndicator(int mode) {
		if (handleLayout != null && !selecting)
			handleLayout.setVisibility(View.INVISIBLE);
	}

	public void setPaginationState(int state) {
		paginationState = state;
		spineTotalPage = 0;
	}

	public void setPageMode(int mode) {
		pageMode = mode;
	}

	public void setSlot(int slot) {
		spineMode = 10 + slot;
	}

	/** Makes this the shown view and tells the reader its page. */
	public void activate() {
		showing = true;
		show3();
		notifyPageChanged();
	}

	public boolean isBusy() {
		return busy || animating || autoCurling;
	}

	public boolean isDualPage() {
		return spineMode >= 10 || ReaderUtil.isLargeLandscape(context);
	}

	/** True at the first page of the first chapter or the last page of the last one. */
	public boolean checkPageLimitFirstOrLast() {
		int position = get_page_positon_first_or_last();
		if (position == 1)
			return !hasPrevPage() && bookInfo.spinePage <= 1;
		if (position == 2)
			return !hasNextPage() && bookInfo.spinePage >= getSpineTotalPage();
		return false;
	}

	public boolean hasNextScroll() {
		return bookInfo.spinePage < getSpineTotalPage() || hasNextPage();
	}

	// ////////////////////// turning pages ///////////////////////

	/**
	 * One page forward or back: within the chapter by scrolling, past its ends through the reader
	 * (showNextPage / showPrevPage).
	 */
	public void turnPage(boolean next) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			webHandler.obtainMessage(1301, next ? 1 : 0, 0).sendToTarget();
			return;
		}
		lastNavKind = next ? 1 : 2;
		clearHighlightSelection();
		if (next) {
			if (bookInfo.spinePage < getSpineTotalPage()) {
				bookInfo.spinePage++;
				scrollToSpinePage();
				notifyPageChanged();
			} else if (hasNextPage()) {
				showNextPage();
			}
		} else {
			if (bookInfo.spinePage > 1) {
				bookInfo.spinePage--;
				scrollToSpinePage();
				notifyPageChanged();
			} else if (hasPrevPage()) {
				showPrevPage();
			}
		}
	}

	/** The scroll reader's page step: the same move along the scroll direction. */
	public void scrollPage(boolean next) {
		turnPage(next);
	}

	/**
	 * A page forward, with the curl when it is on (Flags.debugMode holds the reflow page-curl
	 * setting). The curl steps touch views, so they run on this view's thread.
	 */
	public void moveNextPage() {
		if (Flags.debugMode && curlView != null && bookInfo.pageSpread != 3 && !autoCurling)
			webHandler.post(new PageTurnAnimation(this));
		else
			turnPage(true);
	}

	/** A page back; the back curl (PageTurnAnimator) only plays the turn, so the page turns here. */
	public void movePrevPage() {
		if (Flags.debugMode && curlView != null && bookInfo.pageSpread != 3 && !animating)
			webHandler.post(new PageTurnAnimator(this));
		turnPage(false);
	}

	public void setHorizontalFlip(boolean flip) {
		if (curlView != null)
			curlView.setViewMode(spineMode >= 10 ? 2 : 1);
	}

	public void setVerticalFlip(boolean flip) {
		if (curlView != null)
			curlView.setViewMode(1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchState.reset(x, y, 0);
			downX = x / pixelScale;
			downY = y / pixelScale;
			tapStartY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			touchState.onTouchMove(x, y);
			break;
		case MotionEvent.ACTION_UP:
			touchState.registerClick();
			super.onTouchEvent(event);
			// a drag must not leave the columns half scrolled
			if (bookInfo.pageSpread != 3)
				scrollToSpinePage();
			if (!gestureLocked && !selecting)
				onTap(x, touchState.swiped ? touchState.getSwipeDirection() : 0);
			return true;
		default:
			break;
		}
		super.onTouchEvent(event);
		return true;
	}

	/** A swipe turns the page; a tap turns it at the side edges and shows or hides the menus in the middle. */
	private void onTap(float x, int swipeDirection) {
		if (swipeDirection == 3) {
			moveNextPage();
		} else if (swipeDirection == 2) {
			movePrevPage();
		} else if (!touchState.moved) {
			int width = getWidth();
			if (x > width * 3 / 4) {
				moveNextPage();
			} else if (x < width / 4) {
				movePrevPage();
			} else if (!openStoredHighlight(x, tapStartY)) {
				menuShown = !menuShown;
				if (menuShown)
					showMenu();
				else
					hideMenu();
			}
		}
	}

	/** A tap on a stored highlight of the page opens the pen menu for it. */
	private boolean openStoredHighlight(float x, float y) {
		EntityBookInfo page = ReaderUtil.copyBookInfo(bookInfo);
		page.pageIndex = bookInfo.spinePage;
		int layer = highlightManager.findLayerAtTouch(x, y, page, htmlUnitWidth, htmlUnitHeight, pixelScale);
		int position = layer < 0 ? -1 : findHighlightPosition(((PenLayer) highlightManager.layers.get(layer)).dataId);
		if (position < 0)
			return false;
		selectedLayerIndex = layer;
		AnnotationEntity highlight = (AnnotationEntity) highlightMemos.get(position);
		selectedNoteKey = highlight.noteKey;
		showPenMenu(highlight, new Rect((int) x, (int) y, (int) x + 1, (int) y + 1), highlight.selectionText, "", false, true);
		return true;
	}

	// ////////////////////// page pictures for the curl ///////////////////////

	/** A picture of the page on screen, for the curl view. */
	public Bitmap getWebviewBitmap() {
		if (getWidth() <= 0 || getHeight() <= 0)
			return null;
		try {
			Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			canvas.translate(-getScrollX(), -getScrollY());
			draw(canvas);
			pageBitmap = bitmap;
		} catch (OutOfMemoryError e) {
			pageBitmap = null;
		}
		return pageBitmap;
	}

	/** Page-curl snapshot once a page has loaded. */
	public void debugOnPageLoaded() {
		getWebviewBitmap();
		if (curlView != null && pageBitmap != null)
			curlView.setSideBitmaps(null, pageBitmap);
	}

	public void debugOnRequest() {
		debugOnPageLoaded();
	}

	public void runCallback(WebView view) {
		debugOnPageLoaded();
	}

	public void runUpdate(WebView view) {
		refreshPage();
	}

	// ////////////////////// scroll state ///////////////////////

	public void prepareScrollRestore() {
		skipScrollEvent = true;
	}

	public void restoreScrollState(ReflowScrollState state) {
		if (state == null)
			return;
		bookInfo.spinePage = state.pageIndex;
		scrollToSpinePage();
		skipScrollEvent = false;
		notifyPageChanged();
	}

	/** Message 306 / the error dialog: reloads the chapter ("mode" 0 plain, 11 after a change). */
	public void reload(int mode, String url, boolean keepPage) {
		if (!keepPage && mode == 0)
			bookInfo.spinePage = 1;
		reloadSpine(mode);
	}

	public void reloadContent() {
		reloadSpine(1);
	}

	public void resumeReading() {
		webHandler.sendEmptyMessage(150);
	}

	public void sendPageRefresh() {
		webHandler.obtainMessage(102, 0, 0).sendToTarget();
	}

	// ////////////////////// messages, errors, links ///////////////////////

	public void showErrorMessage(String message) {
		loadMessage(message);
	}

	/**
	 * Whether url names a file listed in the book's encryption entries (obfuscated fonts), which the
	 * client serves itself.
	 */
	public boolean isEncryptedResource(String url) {
		if (encryptionEntries == null) {
			encryptionEntries = new ArrayList<FileEntry>();
			new EncryptionDao(context).loadEncryptions(encryptionEntries, bookInfo);
		}
		if (encryptionEntries.size() == 0)
			return false;
		String name = FileUtil.getRelativePath(context, url, bookInfo.epubDir);
		name = name.replace(bookInfo.epubDir + "/", "");
		String filePath = bookInfo.epubDir + "/" + name;
		for (int i = 0; i < encryptionEntries.size(); i++) {
			if (filePath.equals(encryptionEntries.get(i).path))
				return true;
		}
		return false;
	}

	/** A link to the book's package file opens the table of contents. */
	public void openToc() {
		if (context instanceof ReflowBookBase)
			((ReflowBookBase) context).openTocList();
	}

	/** Message 307: a file of the book picked by the page. */
	public void openFile(String fileName) {
		requestLoad(fileName, 0, false);
	}

	public void onActionOnClick(String className, String data) {
		if (data != null && !data.equals(""))
			webHandler.postDelayed(new PostMessageRunnable(this, data), 300);
	}

	public void onActionOnDoubleClick(String className, String data, String data2) {
		touchState.update();
	}

	public void onAnchorOnClick(String href, String value, String data3, String data4, String data5, String data6) {
		if (href == null || href.equals(""))
			return;
		if (href.startsWith("http://") || href.startsWith("https://") || href.startsWith("mailto:")) {
			openLink(href);
		} else if ("noteref".equals(value)) {
			// a note reference (epub:type value): its note shows over the link's box (left, right, top, bottom)
			anchorHref = href;
			EntityViewOption option = new EntityViewOption();
			option.coords = data3 + "," + data4 + "," + data5 + "," + data6 + ";";
			webHandler.obtainMessage(308, option).sendToTarget();
		} else {
			webHandler.postDelayed(new PostMessageRunnable(this, href), 300);
		}
	}

	public void handleNameValue(NameValuePair pair) {
		refreshPage();
	}

	public void showChapter(ChapterInfo chapter) {
		reloadSpine(1);
	}

	/** The note on screen (a new one replaces it). */
	public FootnotePopup footnotePopup = null;

	/** Message 308: the note anchorHref points at, in a FootnotePopup; a link tapped in the note is followed. */
	public void applyViewOption(EntityViewOption option) {
		if (footnotePopup != null && footnotePopup.isPopupShowing())
			footnotePopup.dismissPopup();
		String file = ReaderUtil.stripFragment(anchorHref);
		File chapter = new File(currentBookPath + "/" + currentFileName);
		File note = file.equals("") ? chapter : new File(ReaderUtil.resolveRelativePath(file, chapter.getParent() + "/"));
		FootnotePopup popup = new FootnotePopup(context);
		popup.setListener(new FootnoteDismissListener() {
			@Override
			public void onFootnoteDismissed(boolean userManual, int position, String link) {
				if (link != null && !link.equals(""))
					requestLoad(link, 0, false);
			}
		});
		popup.showFor(this, bookInfo.spinePage, option, getScale(), bookInfo, note.getParent(), note.getName(),
				ReaderUtil.extractFragment(anchorHref), context);
		footnotePopup = popup;
	}

	/** Message 1004: elements the page script checked; their ids become the chapter's frame list. */
	public void processResult(String content) {
		if (content == null)
			return;
		String[] items = content.split(";");
		for (int i = 0; i < items.length; i++) {
			if (items[i].length() > 0 && !iframeList.contains(items[i]))
				iframeList.add(items[i]);
		}
	}

	/** Message 2012: the page moved by a resize; the page is shown again. */
	public void reportTagCount() {
		restartPending = false;
		refreshPage();
		notifyPageChanged();
	}

	/** Message 2011: the replaced style sheets are in; the pending fragment is shown. */
	public void moveToFragment(WebView view) {
		if (!cfiFragment.equals(""))
			loadFragment(cfiFragment, cfiOffset, cfiLength, cfiExtra, 0);
	}

	/** Message 316: the chapter's style sheets, for the MathML class replacement. */
	public void loadSpineContent(String content) {
		replaceMathMLClass(content);
	}

	public String resolveImageSource(String path) {
		File file = new File(path);
		return file.exists() ? Uri_fromFile(file) : "";
	}

	private static String Uri_fromFile(File file) {
		return android.net.Uri.fromFile(file).toString();
	}

	public void useSearchHighlight(int charLeft, int lead, int count) {
		bookInfo.spinePage = pageOfPosition(charLeft);
		scrollToSpinePage();
		notifyPageChanged();
	}

	public void setSourceAndMemo(String memo, String sourceId) {
		highlightPosition = memo;
		selectedNoteKey = sourceId;
	}

	public void setMemoInfo(String memo) {
		highlightPosition = memo;
	}

	public void setAnchorInfo(String anchor) {
		bookInfo.anchorNodeId = anchor;
	}

	/** ret_mathjax_load_finished: bookmark range of the page once MathJax ran. */
	public void sendBookmarkMessage(int mode) {
		makeBookmarkRange(mode, false);
	}

	/** Asks the page script for the position of the page (ret_make_book_mark_range*). */
	public void makeBookmarkRange(int mode, boolean forReturn) {
		highlightPosition = "";
	}

	public void sendPageMessage(int what) {
		cleanupHandler.sendEmptyMessage(what);
	}

	public void sendViewEvent(int code, String value, boolean flag) {
		switch (code) {
		case 10:
			// memo of the selected highlight
			highlightLoadHandler.obtainMessage(0, (int) tapStartY, (int) tapStartY, value).sendToTarget();
			break;
		case 12:
			hideMenu();
			break;
		case 15:
			show3();
			break;
		default:
			break;
		}
	}

	public void sendCustomViewEvent(int code, int mode, int index, Object data) {
		sendViewEvent(code == 4 ? 12 : code, "", false);
	}

	// ////////////////////// MathML ///////////////////////

	public void renderMathML() {
		injectMathJaxScript();
	}

	public void processMathML() {
		checkMathMLClass();
	}

	public void completeMathML() {
		mathMlChanged = false;
		minCurrentSpine = 0;
	}

	public void convertMathMLToImage(HighlightInfo info) {
		info.state = 2;
		pendingHighlight = info;
		webHandler.sendEmptyMessage(305);
	}

	/** Writes the converted chapter ("mm_" copy) so later loads use it. */
	public void saveMathMl(String html) {
		if (html == null || currentBookPath.equals(""))
			return;
		File file = new File(getMathMLCachePath(currentBookPath + "/" + currentFileName));
		try {
			FileUtil.writeEncryptedFile(file.getParent(), file.getName(), html.getBytes("UTF-8"), bookInfo.bookId,
					bookInfo.drmKey, bookInfo.drmVersion);
			mathMlChanged = true;
		} catch (UnsupportedEncodingException e) {
		}
	}

	public void onMathMlConversionCompleted(int value) {
		completeMathML();
	}

	/** ret_mathml_request_save_file: one converted formula of size; message 312 puts it in. */
	public void onMathMLRequestSaveFile(int spineIndex, String id, int index, int size) {
		minTotalSpine = size;
		HighlightInfo info = new HighlightInfo();
		info.id = index;
		info.note = id;
		info.startOffset = spineIndex;
		webHandler.obtainMessage(312, info).sendToTarget();
	}

	/** Message 305: a converted SVG goes into the page. */
	public void changeSVGToImage(int mode, String path, HighlightInfo info) {
		if (info != null && !nativeDisabled)
			jniChangeSVG2Image(contentView, info.id, info.note, info.startOffset, info.endOffset, bookInfo.styleOption);
	}

	// ////////////////////// SMIL and media ///////////////////////

	/** SMIL entries of the loaded chapter. */
	public void getSmilInfo() {
		smilEntries.clear();
		new SmilDao(context).loadSpineSmil(smilEntries, bookInfo.bookId, bookInfo.spineIndex, -1);
	}

	public void updateSmilState() {
		hasSmilRects = smilEntries.size() > 0;
	}

	public void playSmilEntry(int index) {
		if (smilController != null)
			smilController.playEntry(index);
	}

	/** The page script found the element of a CFI or of the overlay (page of the chapter, id, tag, text, box); the view goes to its page. */
	public void showSmilTarget(final int page, String id, final String idString, String text, int left, int top, int right,
			int bottom) {
		post(new Runnable() {
			@Override
			public void run() {
				if (page > 0 && page != bookInfo.spinePage) {
					bookInfo.spinePage = page;
					scrollToSpinePage();
					notifyPageChanged();
				}
				targetTag = idString;
				startTargetMedia();
			}
		});
	}

	/**
	 * Once the target's page shows with its media, the media layer of the target's tag starts: the
	 * overlay's media element in SMIL mode, or from a CFI link's temporal or spatial offset (audio
	 * plays from the offset, video through prepareMedia).
	 */
	private void startTargetMedia() {
		if (targetTag.equals("") || (smilMediaId.equals("") && cfiSeek == -1 && cfiSpatial.equals("")))
			return;
		for (int i = 0; i < mediaManager.layers.size(); i++) {
			ReflowMediaLayer layer = (ReflowMediaLayer) mediaManager.layers.get(i);
			if (layer.layerSpec.page != bookInfo.spinePage || !layer.layerSpec.type.equalsIgnoreCase(targetTag))
				continue;
			if (!smilMediaId.equals("")) {
				smilMediaLayer = layer;
				layer.set_smil_mode(true);
				layer.playMedia(false);
			} else if (layer.layerSpec.type.equals("audio"))
				layer.playAudioAt(Math.max(cfiSeek, 0) * 1000);
			else
				layer.prepareMedia(Math.max(cfiSeek, 0) * 1000, getCurrentViewingMode(), cfiSpatial);
			targetTag = "";
			smilMediaId = "";
			cfiSeek = -1;
			cfiSpatial = "";
			return;
		}
	}

	/** The overlay's media element ended, or its full-screen player closed: the overlay goes on with the next par. */
	public void refreshSmil() {
		if (smilMediaLayer != null) {
			smilMediaLayer.set_smil_mode(false);
			smilMediaLayer = null;
		}
		hasSmilRects = smilEntries.size() > 0;
		invalidate();
		if (smilController != null)
			smilController.skipToNext();
	}

	public void clearSmilHighlights() {
		altRepeatEnabled = false;
		defaultRepeatEnabled = false;
		invalidate();
	}

	public void sendSmilHandlerMessage() {
		webHandler.sendEmptyMessage(2104);
	}

	public void startTextSync() {
		defaultRepeatEnabled = true;
		new RepeatTimerThread(this, 0, 20).start();
	}

	public void updateTextSync() {
		invalidate();
	}

	public void showFragmentMedia() {
		if (mediaContainer != null)
			mediaContainer.setVisibility(View.VISIBLE);
	}

	public void showMediaControls() {
		if (mediaManager != null)
			mediaManager.showPageLayers(bookInfo.spinePage, bookInfo.spinePage);
	}

	/**
	 * ret_fixedMediaRects_info: the audio and video elements of the page, one row each
	 * "type,src,mime,autoplay,loop,poster,left,right,top,bottom;", get their media layers.
	 */
	public void onFixedMediaRectsInfo(final String info) {
		// the page script calls on its own thread; the layers are views
		post(new Runnable() {
			@Override
			public void run() {
				hasMedia = info != null && !info.equals("");
				if (hasMedia) {
					String chapterDir = new File(currentBookPath + "/" + currentFileName).getParent();
					mediaManager.addMedia(info, getWebViewWidth(), getWebViewHeight(), chapterDir, bookInfo.spinePage,
							bookInfo.spinePage, bookInfo.pageSpread, "", "", "", 1);
					webHandler.sendEmptyMessage(2102);
					startTargetMedia();
				}
			}
		});
	}

	public void handleTouchPosition(String position, int mode, boolean longPress) {
		String[] xy = position.split(":");
		if (xy.length >= 2) {
			downX = ReaderUtil.parseRoundedInt(xy[0]);
			downY = ReaderUtil.parseRoundedInt(xy[1]);
		}
	}

	/**
	 * Message 99997: a par of the overlay without audio plays the media element it points at (its id);
	 * action 0 play (once the page script found it), 1 stop, 2 pause, 3 resume.
	 */
	public void speak(String text, int action) {
		if (action == 0) {
			smilMediaId = text;
			targetTag = "";
			cfiSeek = -1;
			cfiSpatial = "";
			findTarget("var e=document.getElementById(\"" + text.replace("\"", "") + "\");");
		} else if (smilMediaLayer != null) {
			if (action == 1) {
				smilMediaLayer.stopMedia();
				smilMediaLayer.set_smil_mode(false);
				smilMediaLayer = null;
			} else if (action == 2)
				smilMediaLayer.pauseMedia();
			else
				smilMediaLayer.playMedia(true);
		}
	}

	/**
	 * Message 99998: the element being read ("" clears) gets the media overlay's active class; its
	 * page is shown when known.
	 */
	public void refreshText(String fragmentId) {
		String id = fragmentId == null ? "" : fragmentId.replace("'", "");
		loadUrl("javascript:(function(){var c='-epub-media-overlay-active',a=document.getElementsByClassName(c);"
				+ "while(a.length>0)a[0].classList.remove(c);var e=document.getElementById('" + id + "');if(e)e.classList.add(c);})()");
		if (id.equals("")) {
			clearSmilHighlights();
			return;
		}
		for (int i = 0; i < smilEntries.size(); i++) {
			SmilEntry entry = smilEntries.get(i);
			if (entry.fragmentId.equals(fragmentId) && entry.page > 0 && entry.page != bookInfo.spinePage) {
				bookInfo.spinePage = entry.page;
				scrollToSpinePage();
				notifyPageChanged();
				break;
			}
		}
		invalidate();
	}

	/** Page (1-based) of a position in the chapter, in page-script pixels. */
	public int pageOfPosition(int position) {
		int unit = bookInfo.pageSpread == 3 ? htmlUnitHeight : htmlUnitWidth;
		return unit > 0 ? position / unit + 1 : 1;
	}

	public void stopSpeech() {
		if (smilController != null)
			smilController.stopPlayer();
	}

	public void cancelSpeech() {
		if (smilController != null)
			smilController.stopAll(false);
	}

	public void handleDelayedRead() {
		notifyPageChanged();
	}

	public void handleMinimumMode() {
		lastViewMode = getCurrentViewingMode();
	}

	public void handleMinimumTotal() {
		totalPagesCache = getSpineTotalPage();
	}

	// ////////////////////// selection and highlights ///////////////////////

	public void clearHighlightSelection() {
		selecting = false;
		selectionFlag = false;
		longPressMoved = false;
		highlightAtStart = false;
		handleSide = -1;
		selectionRect.setEmpty();
		if (selectionLayer != null)
			selectionLayer.clearPenLayer();
		if (handleLayout != null)
			handleLayout.setVisibility(View.INVISIBLE);
		if (selectionPopup != null && selectionPopup.isShowing())
			selectionPopup.dismiss();
		if (colorPopup != null && colorPopup.isShowing())
			colorPopup.dismiss();
	}

	public boolean handleLongPress(View handle) {
		longPressPending = true;
		handleDragging = true;
		return true;
	}

	/** Handle positions of the selection, from the document rects. */
	public void computeHandleBounds() {
		selectionRect.set(startRectDoc.left, startRectDoc.top, endRectDoc.right, endRectDoc.bottom);
	}

	/** Shows the pen menu over the selection the page script reported. */
	public void makeHighlightSelectionPopUpVisible(int canMakeHighlights, String text, String firstPoint,
			String point, String touchPoint) {
		selectedText = text;
		selecting = canMakeHighlights == 1;
		AnnotationEntity entity = new AnnotationEntity();
		entity.selectionText = text;
		entity.noteKey = selectedNoteKey;
		Rect bounds = new Rect(selectionRect.left * pixelScale, selectionRect.top * pixelScale,
				selectionRect.right * pixelScale, selectionRect.bottom * pixelScale);
		showPenMenu(entity, bounds, text, "", true, false);
	}

	/**
	 * "Highlight" in the pen menu: a selection not stored yet becomes a pen of the page (PEN_LIST,
	 * drawn by a pen layer) and the menu shows for it; for a stored highlight the colour palette shows.
	 */
	public void showHighlightPopup(AnnotationEntity highlight, Rect bounds, String text, String note,
			boolean fromSelection) {
		if (fromSelection && highlight.penDate.equals(""))
			showPenMenu(saveSelection(text), bounds, text, note, fromSelection, true);
		else
			showColorMenu(bounds);
	}

	/**
	 * Stores the selection as a pen: its range as the page script gave it (ret_make_book_mark_range),
	 * its rects from the selection layer. Returns the stored record.
	 */
	private AnnotationEntity saveSelection(String text) {
		String penDate = ReaderUtil.currentTimestamp();
		EntityBookInfo book = ReaderUtil.copyBookInfo(bookInfo);
		book.page = bookInfo.spinePage;
		book.pageIndex = bookInfo.spinePage;
		SpineItem item = currentSpineItem();
		memoLoader.saveBookInfo(book, text, 0, "", highlightPosition.equals("") ? "0;0;0;0;" : highlightPosition, penDate,
				item != null ? item.distancePage : 0, item != null ? item.completeYn : "N", highlightColor);
		highlightPosition = "";
		// the selection is over: the next tap reaches the stored highlights
		selecting = false;
		String rects = selectionLayer.penLayer != null ? selectionLayer.penLayer.data : "";
		selectionLayer.clearPenLayer();
		// the layer's column is the page on screen
		selectedLayerIndex = highlightManager.addLayer(rects, book, getWidth(), getHeight(), 1, "", penDate, 0,
				htmlUnitWidth, htmlUnitHeight, pixelScale, 0, highlightColor, true);
		restoreHighlight();
		int position = findHighlightPosition(penDate);
		AnnotationEntity stored = position >= 0 ? (AnnotationEntity) highlightMemos.get(position) : new AnnotationEntity();
		selectedNoteKey = stored.noteKey;
		return stored;
	}

	/** The pen menu; Delete shows for a stored highlight. */
	private void showPenMenu(AnnotationEntity highlight, Rect bounds, String text, String note, boolean fromSelection,
			boolean stored) {
		try {
			PenMenuPopup menu = new PenMenuPopup(context);
			menu.inflateMenu(R.layout.highlight_pen_menu_action);
			menu.setActionListener(new HighlightMenuCallback(this, fromSelection, highlight, bounds, text, note));
			menu.showAt(this, bounds, new Point((int) downX, (int) downY), 0, stored);
			memoPopup = menu.popupWindow;
			highlightOpen = true;
		} catch (RuntimeException e) {
			// no window to show the menu in
		}
	}

	/** The colour palette for the selected highlight. */
	public void showColorMenu(Rect bounds) {
		try {
			HighlightColorMenu menu = new HighlightColorMenu(context);
			menu.inflateLayout(R.layout.highlight_pen_menu_color_selector);
			menu.setColorListener(new HighlightColorCallback(this));
			menu.showAt(this, bounds, DeviceUtil.getScreenSize(context), 0, true, highlightColor);
			colorPopup = menu.popupWindow;
			selectionOpen = true;
		} catch (RuntimeException e) {
		}
	}

	public void showAnchorPopup(AnnotationEntity anchor, Rect rect, String text, String href, boolean flag) {
		showPenMenu(anchor, rect, text, href, false, true);
	}

	public void showPenBounds(int highlightBottom, int lineEndX, String bounds, String mode, int scrollY,
			String bookpen, String ruby, String mathml, int mathTop) {
		webHandler.obtainMessage(1000, bounds).sendToTarget();
	}

	public int findHighlightPosition(String id) {
		for (int i = 0; i < highlightMemos.size(); i++) {
			if (((AnnotationEntity) highlightMemos.get(i)).getHighlightId().equals(id))
				return i;
		}
		return -1;
	}

	public int indexOfPenLayer(String id) {
		for (int i = 0; i < highlightManager.layers.size(); i++) {
			if (((PenLayer) highlightManager.layers.get(i)).dataId.equals(id))
				return i;
		}
		return -1;
	}

	public void applyPenColor(View view, String id, int color) {
		int index = indexOfPenLayer(id);
		if (index >= 0)
			((PenLayer) highlightManager.layers.get(index)).updatePenColors();
		if (view != null)
			view.postInvalidate();
	}

	public void removeHighlight(AnnotationEntity highlight) {
		deleteHighlight(highlight.getHighlightId());
	}

	public void deleteHighlight(String id) {
		int position = findHighlightPosition(id);
		highlightManager.removeLayerByData(id);
		if (position >= 0) {
			memoLoader.updateBookmark((AnnotationEntity) highlightMemos.get(position));
			highlightMemos.remove(position);
		}
		invalidate();
	}

	/** Stored highlights of the chapter are read again. */
	public void restoreHighlight() {
		highlightMemos.clear();
		EntityBookInfo book = ReaderUtil.copyBookInfo(bookInfo);
		book.page = bookInfo.spinePage;
		ArrayList all = memoLoader.getBookmarks(book);
		for (int i = 0; i < all.size(); i++) {
			AnnotationEntity entity = (AnnotationEntity) all.get(i);
			// the memo key PenDatabase reads: company, login, book, spine, pen date
			entity.noteKey = entity.companyId + "," + entity.loginId + "," + entity.bookId + "," + entity.spineIndex + ","
					+ entity.penDate + ";";
			if (entity.spineIndex == bookInfo.spineIndex)
				highlightMemos.add(entity);
		}
	}

	public void copyHighlightText(String key, boolean flag) {
		String text = textOf(key);
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null)
			clipboard.setPrimaryClip(ClipData.newPlainText("", text));
	}

	public void shareHighlightText(String key, boolean flag) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, textOf(key));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private String textOf(String key) {
		for (int i = 0; i < highlightMemos.size(); i++) {
			AnnotationEntity entity = (AnnotationEntity) highlightMemos.get(i);
			if (entity.getHighlightId().equals(key) || entity.noteKey.equals(key))
				return entity.selectionText;
		}
		return selectedText;
	}

	/**
	 * The memo screen (HighLightMemo) for the highlight key, for result MEMO_REQUEST: the reader
	 * hands the result to onMemoResult.
	 */
	public void openMemoEditor(int top, int bottom, boolean existing, String key, String highlightId) {
		selectedNoteKey = key;
		Intent intent = new Intent(context, HighLightMemo.class);
		intent.putExtra("intent_memo_pos_gubun", top < getHeight() / 2 ? 2 : 1);
		intent.putExtra("intent_webview_bottom_pos", getBottom());
		intent.putExtra("intent_screen_top", top);
		intent.putExtra("intent_screen_bottom", bottom);
		intent.putExtra("intent_new_memo", !existing);
		intent.putExtra("intent_memo_text", memoOf(key));
		intent.putExtra("intent_pen_pk", key);
		intent.putExtra("intent_my_webview_index", spineMode);
		if (context instanceof Activity)
			((Activity) context).startActivityForResult(intent, MEMO_REQUEST);
	}

	/** Result of the memo screen: 2 new and 3 edited memo text, 4 delete the highlight. */
	public void onMemoResult(int resultCode, Intent data) {
		if (data == null)
			return;
		int result = data.getIntExtra("intent_memo_popup_result", 1);
		String key = data.getStringExtra("intent_pen_pk");
		if (key == null)
			key = selectedNoteKey;
		if (result == 2 || result == 3) {
			String text = data.getStringExtra("intent_new_memo_text");
			memoLoader.renameBook(key, text == null ? "" : text);
			restoreHighlight();
		} else if (result == 4) {
			memoLoader.deleteBook(key);
			dropDeletedHighlights();
		}
	}

	/** The layers of highlights that are no longer stored (deleted elsewhere) are removed. */
	public void dropDeletedHighlights() {
		restoreHighlight();
		for (int i = highlightManager.layers.size() - 1; i >= 0; i--) {
			String id = ((PenLayer) highlightManager.layers.get(i)).dataId;
			if (findHighlightPosition(id) < 0)
				highlightManager.removeLayerByData(id);
		}
		invalidate();
	}

	private String memoOf(String key) {
		for (int i = 0; i < highlightMemos.size(); i++) {
			AnnotationEntity entity = (AnnotationEntity) highlightMemos.get(i);
			if (entity.noteKey.equals(key) || entity.getHighlightId().equals(key))
				return entity.memoText;
		}
		return "";
	}

	// ////////////////////// WebViewMain ///////////////////////

	@Override
	public void release() {
		webHandler.removeCallbacksAndMessages(null);
		stopped = true;
		super.release();
	}
}
