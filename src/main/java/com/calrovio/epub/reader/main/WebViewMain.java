/*
 * Main reflowable reader view: a WebView subclass that forwards each ReflowViewCallback method it
 * overrides to the hosting context, which the constructors cast to that interface. On layout,
 * get_html_and_webview_size turns the pixel size into CSS-unit sizes. applyCssStyle passes those
 * sizes, with font, language and page settings, to a native call that styles the page, and other
 * native calls inject common, MathJax and blank-page scripts into this view. contentsKind records
 * what is shown: 2 for a message, 3 and 4 for the two notice pages. release tears the view down at
 * the end.
 */
package com.calrovio.epub.reader.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.custom.LoadingDialog;
import com.calrovio.epub.reader.custom.ReflowViewCallback;
import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.EntityViewOption;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;

@SuppressLint("NewApi")
public class WebViewMain extends WebView implements ReflowViewCallback
{
	public boolean layoutDone = false;
	/**
	 * Hosting context used as the callback; the cast in the constructors throws ClassCastException
	 * if the context does not implement ReflowViewCallback.
	 */
	private ReflowViewCallback listener = null;
	protected LoadingDialog loadingDialog = null;
	public boolean mathMLFlag = false;
	public WebViewMain webView = null;
	protected WebSettings webSettings = null;
	/**
	 * Pixel size after rounding to whole CSS units, set by get_html_and_webview_size.
	 */
	private int webViewWidth = 0;
	private int webViewHeight = 0;
	/**
	 * Size in CSS units (pixels divided by the WebView scale); applyCssStyle passes these to the
	 * native styler, so they are zero until the first layout.
	 */
	public int htmlUnitWidth = 0;
	public int htmlUnitHeight = 0;
	/**
	 * Half of htmlUnitWidth on large landscape screens, the full width otherwise.
	 */
	public int htmlUnitColumnWidth = 0;
	protected int scaledWidth = 0;
	protected int scaledHeight = 0;
	/**
	 * Set on the first layout to htmlUnitWidth / 70; for example, 720 / 70 = 10.
	 */
	protected int sizeUnit = 5;

	/*
		1 : 일반문서
		2 : MSG
	 */
	public int contentsKind = 1;
	public boolean haveMathML = false;
	public boolean pageTurning = false;
	public Context context;

	//// jni
	public native int jniCalrovioOptionCssStyle(Object webView, int cssFileNum, int width, int height, String language, String fontFilePath, int screenSize, int screenLayout, int pagePos, int fontSize, int cssOption, String fontName, int cssLayoutOption, int bgStyle);
	public native int jniGetCommonJavaScript(Object webView);
	public native int jniGetCommonCssScript(Object webView);
	public native int jniGetCommonMathJaxJavaScript(Object webView);
	public native int jniGetCommonBlankPageJavaScript(Object webView);
	public native int jniCheckMathMLClass(Object webView);
	public native int jniReplaceMathMLClass(Object webView, String fullpath);

	static
	{
		System.loadLibrary("gitdenepubdrm");
	}

	// 생성자 1
	public WebViewMain(Context context)
	{
		super(context);
		// The listener is stored before initSettings runs, and every callback method below depends
		// on it being set.
		this.listener = (ReflowViewCallback) context;
		this.context = context;
		this.webView = this;
		this.webSettings = this.webView.getSettings();
		this.initSettings();
	}

	// 생성자 2
	public WebViewMain(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.listener = (ReflowViewCallback) context;
		this.context = context;
		this.webView = this;
		this.webSettings = this.webView.getSettings();
		this.initSettings();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings(value = { "deprecation" })
	private void initSettings()
	{
		this.webView.clearAnimation();
		this.webView.clearCache(true);
		this.webView.clearDisappearingChildren();
		this.webView.clearFormData();
		this.webView.clearHistory();
		this.webView.clearMatches();
		this.webView.clearSslPreferences();

		this.webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		this.webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		// Content is never served from cache here, while the fixed-layout view prefers the cache.
		this.webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.webSettings.setDomStorageEnabled(true);
		this.webSettings.setLoadWithOverviewMode(false);
		this.webSettings.setUseWideViewPort(false);
		this.webSettings.setBuiltInZoomControls(false);
		this.webSettings.setDisplayZoomControls(false);
		this.webSettings.setGeolocationEnabled(true);
		this.webSettings.setJavaScriptEnabled(true);
	}

	@Override
	// 다음 페이지 존재 유무
	public boolean hasNextPage()
	{
		return this.listener.hasNextPage();
	}

	@Override
	// 다음 페이지 이동알림
	public void showNextPage()
	{
		this.listener.showNextPage();
	}

	@Override
	// 이전 페이지 존재 유무
	public boolean hasPrevPage()
	{
		return this.listener.hasPrevPage();
	}

	@Override
	// 이전 페이지 이동알림
	public void showPrevPage()
	{
		this.listener.showPrevPage();
	}

	@Override
	public void hideMenu()
	{
		this.listener.hideMenu();
	}

	@Override
	// 페이지 rebuild
	public void reloadPage()
	{
		this.listener.reloadPage();
	}

	@Override
	public void showMenu()
	{
		this.listener.showMenu();
	}

	@Override
	public boolean isLoading()
	{
		return this.listener.isLoading();
	}

	@Override
	public void clearHighlight()
	{
		this.listener.clearHighlight();
	}

	@Override
	public boolean isSearching()
	{
		return this.listener.isSearching();
	}

	@Override
	public void onResumeReader()
	{
		this.listener.onResumeReader();
	}

	@Override
	public void onDestroyReader()
	{
		this.listener.onDestroyReader();
	}

	@Override
	public void applyChapter(int pos, String url, boolean forward)
	{
		this.listener.applyChapter(pos, url, forward);
	}

	// 현재 spine의 opf 폴더 (subclasses that load spines override it)
	public String getSpineOpfDir()
	{
		return "";
	}

	// iframe 목록 (subclasses that track frames override it)
	public void setIFrameList(String list)
	{
	}

	// 공통 스크립트
	public void injectCommonScript(Context context)
	{
		jniGetCommonJavaScript(this.webView);
	}

	// css style 적용
	public void applyCssStyle(EntityBookInfo bookInfo, int pagePos, Context context)
	{
		// Common CSS is injected before the option style call at the end of this method.
		jniGetCommonCssScript(this.webView);

		String baseFontFilePath;

		// The font file depends on the book language: ko and ja pick their own path, and any other
		// language takes the English one. A null language throws NullPointerException here.
		if (bookInfo.language.equals("ko"))
			baseFontFilePath = PathConfig.koFontUrl;
		else if (bookInfo.language.equals("ja"))
			baseFontFilePath = PathConfig.jaFontUrl;
		else
			baseFontFilePath = PathConfig.enFontUrl;

		int screenSize = AppPrefs.getPageConfig(context);
		int screenLayout = DeviceUtil.getOrientation(context);
		int fontSize2;

		// Screens of 7 inches diagonal or more use fontSizeValues and smaller ones use
		// fontSizeSteps, both indexed by the book's fontSize, which must be a valid index into
		// both.
		if (DeviceUtil.getScreenDiagonalInches(context) >= 7.0)
			fontSize2 = PathConfig.fontSizeValues[bookInfo.fontSize];
		else
			fontSize2 = PathConfig.fontSizeSteps[bookInfo.fontSize];

		// Stays empty when the book's fontType equals the value tested for its language; otherwise
		// it is the display name looked up for that id.
		String fontName = "";

		if (bookInfo.language.equals("ko"))
		{
			if (bookInfo.fontType != 200100)
				fontName = ReaderUtil.fontDisplayNameForId("ko", bookInfo.fontType);
		}
		else if (bookInfo.language.equals("ja"))
		{
			if (bookInfo.fontType != 300100)
				fontName = ReaderUtil.fontDisplayNameForId("ja", bookInfo.fontType);
		}
		else
		{
			if (bookInfo.fontType != 100100)
				fontName = ReaderUtil.fontDisplayNameForId("en", bookInfo.fontType);
		}

		int bgStyle = AppPrefs.getBookBackground(context);

		// Example: with page config 4 and pageSpread 1, cssFileNum becomes 10; with pageSpread 3
		// it stays 3.
		int cssFileNum = bookInfo.pageSpread;

		if (AppPrefs.getPageConfig(this.context) == 4 && bookInfo.pageSpread != 3)
			cssFileNum = 10;

		// Uses the CSS-unit size from the last layout, so a call made before
		// get_html_and_webview_size has run passes 0 for width and height.
		jniCalrovioOptionCssStyle(this.webView, cssFileNum, this.htmlUnitWidth, this.htmlUnitHeight, bookInfo.language, baseFontFilePath,
				screenSize, screenLayout, pagePos, fontSize2, bookInfo.cssOption, fontName, bookInfo.cssLayoutOption, bgStyle);
	}

	// 웹뷰에 연결
	@Override
	public void bindWebView(WebView webView)
	{
		this.listener.bindWebView(webView);
	}

	@Override
	// 새로운 url 처리용
	public void onLinkClicked(WebView webView, String uri)
	{
		this.listener.onLinkClicked(webView, uri);
	}

	@Override
	// 페이지 로딩 확인
	public void onPageProgress(WebView webView, String url, int progress)
	{
		this.listener.onPageProgress(webView, url, progress);
	}

	@Override
	public void onScriptResult(WebView webView, String result, String tag)
	{
		this.listener.onScriptResult(webView, result, tag);
	}

	@Override
	public void openBook(EntityBookInfo bookInfo, int chapter, int pageIndex)
	{
		this.listener.openBook(bookInfo, chapter, pageIndex);
	}

	@Override
	public void showPage(EntityViewOption viewOption, int pageIndex)
	{
		this.listener.showPage(viewOption, pageIndex);
	}

	@Override
	public void saveBookmark(String tag, String text, int pageIndex)
	{
		this.listener.saveBookmark(tag, text, pageIndex);
	}

	@Override
	public void saveNote(String tag, String text, String tagName)
	{
		this.listener.saveNote(tag, text, tagName);
	}

	@Override
	public boolean dispatchSearch(int total, int itemIndex, int pageIndex, String searchText)
	{
		return this.listener.dispatchSearch(total, itemIndex, pageIndex, searchText);
	}

	@Override
	public boolean isVertical()
	{
		return this.listener.isVertical();
	}

	public void dismissDialog()
	{
		// Exceptions from dismiss are swallowed; if dismiss throws, the field keeps the dialog, so
		// a later call tries again while it still shows.
		if (this.loadingDialog != null && this.loadingDialog.isShowing() == true)
		{
			try
			{
				this.loadingDialog.dismiss();
				this.loadingDialog = null;
			}
			catch (Exception e)
			{
				// there's nothing to do here.
			}
		}
	}

	// visible
	public void show3()
	{
		if (this.webView.getVisibility() != android.view.View.VISIBLE)
			this.webView.setVisibility(android.view.View.VISIBLE);
	}

	// Hidden
	public void hide()
	{
		if (this.webView.getVisibility() != android.view.View.INVISIBLE)
			this.webView.setVisibility(android.view.View.INVISIBLE);
	}

	// 특정 페이지 로딩
	protected void loadNoticePage()
	{
		// Hides the view before loading the blank page chosen by the stored background; the caller
		// has to make it visible again, for example with show3.
		this.contentsKind = 3;
		this.webView.hide();

		String noticePage = DeviceUtil.getBlankPageHtml(AppPrefs.getBookBackground(this.context));
		this.webView.loadDataWithBaseURL("", noticePage, "text/html", "utf-8", null);
	}

	// 대체 페이지
	protected void loadAltNoticePage()
	{
		// Loads the same blank page as loadNoticePage; only contentsKind, 4 instead of 3, tells
		// the two apart.
		this.contentsKind = 4;
		this.webView.hide();

		String noticePage = DeviceUtil.getBlankPageHtml(AppPrefs.getBookBackground(this.context));

		this.webView.loadDataWithBaseURL("", noticePage, "text/html", "utf-8", null);
	}

	// mathJax 삽입
	public void injectMathJaxScript()
	{
		jniGetCommonMathJaxJavaScript(this.webView);
	}

	// mathml 체크
	public void checkMathMLClass()
	{
		jniCheckMathMLClass(this.webView);
	}

	// 여백 페이지를 구성
	public void injectBlankPageScript()
	{
		jniGetCommonBlankPageJavaScript(this.webView);
	}

	// mathml 교체
	public void replaceMathMLClass(String fullpath)
	{
		jniReplaceMathMLClass(this.webView, fullpath);
	}

	// 매스엠엘 캐시 얻기.
	protected String getMathMLCachePath(String realPath)
	{
		// Example: /books/a/ch1.xhtml gives /books/a/mm_ch1.xhtml, the same scheme the
		// fixed-layout view uses.
		File file = new File(realPath);
		StringBuilder sb = new StringBuilder();
		sb.append(file.getParent());
		sb.append("/mm_");
		sb.append(file.getName());
		return sb.toString();
	}

	// cache clear
	public void release()
	{
		// Stops loading and drops both clients first, then disables JavaScript and removes the
		// "CALROVIO_Android" bridge, then clears the cache. JavaScript stays off afterwards.
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.removeJavascriptInterface("CALROVIO_Android");
		webView.clearCache(true);
		webView.freeMemory();
	}

	// 리플로뷰에 연결
	@Override
	public void attachReflowView(ReflowWebView webView)
	{
		this.listener.attachReflowView(webView);
	}

	@Override
	// 리플로뷰 연결해제
	public void detachReflowView(ReflowWebView webView)
	{
		this.listener.detachReflowView(webView);
	}

	@Override
	public void refreshReflowView(ReflowWebView newWebView)
	{
		this.listener.refreshReflowView(newWebView);
	}

	@Override
	public boolean isReflowReady(ReflowWebView reflowView)
	{
		return this.listener.isReflowReady(reflowView);
	}

	@Override
	//웹채프 연결해제
	public void detachWebView(WebView webView)
	{
		this.listener.detachWebView(webView);
	}

	@Override
	// fullscreen 세팅
	public boolean setFullscreen(boolean useFullscreen)
	{
		return this.listener.setFullscreen(useFullscreen);
	}

	@Override
	// nightmode toggle
	public boolean toggleNightMode(boolean useNightMode)
	{
		return this.listener.toggleNightMode(useNightMode);
	}

	@Override
	// link 오픈
	public void openLink(String url)
	{
		this.listener.openLink(url);
	}

	@Override
	// epub url 여부 확인
	public boolean isEpubUrl(String url)
	{
		return this.listener.isEpubUrl(url);
	}

	@Override
	public int getCurrentViewingMode()
	{
		return this.listener.getCurrentViewingMode();
	}

	public int getWebViewHeight()
	{
		return this.webViewHeight;
	}

	public int getWebViewHtmlUnitHeight()
	{
		return this.htmlUnitHeight;
	}

	public int getWebViewHtmlUnitWidth()
	{
		return this.htmlUnitWidth;
	}

	public int getWebViewWidth()
	{
		return this.webViewWidth;
	}

	public int getWebviewContentsKind()
	{
		return this.contentsKind;
	}

	public boolean getWebviewHaveMathML()
	{
		return this.haveMathML;
	}

	public void get_html_and_webview_size()
	{
		// getScale is the current zoom in pixels per CSS unit; the divisions below truncate toward
		// zero.
		float webViewScale = this.getScale();
		int dWidth = this.webView.getWidth();
		int dHeight = this.webView.getHeight();
		this.htmlUnitWidth = (int) (dWidth / webViewScale);
		this.htmlUnitHeight = (int) (dHeight / webViewScale);

		// 배율이 1.5, 0.75 일 때 크기 보정
		if (webViewScale == 1.5)
		{
			// At scale 1.5 the unit size is made even so it maps back to whole pixels: a height of
			// 1777 px gives 1184 units and a view height of 1776 px.
			htmlUnitWidth = htmlUnitWidth - htmlUnitWidth % 2;
			htmlUnitHeight = htmlUnitHeight - htmlUnitHeight % 2;
		}
		else if (webViewScale == (float) 0.75)
		{
			// At 0.75 it is made a multiple of 4: 481 px gives 641 units, cut to 640, which scales
			// back to exactly 480 px.
			htmlUnitWidth = htmlUnitWidth - htmlUnitWidth % 4;
			htmlUnitHeight = htmlUnitHeight - htmlUnitHeight % 4;
		}

		// Two columns on a large landscape screen, one otherwise.
		if (ReaderUtil.isLargeLandscape(context))
			this.htmlUnitColumnWidth = this.htmlUnitWidth / 2;
		else
			this.htmlUnitColumnWidth = this.htmlUnitWidth;

		this.scaledWidth = (int) (this.htmlUnitWidth * webViewScale);
		this.scaledHeight = (int) (this.htmlUnitHeight * webViewScale);

		// WEB VIEW SIZE
		this.webViewWidth = this.scaledWidth;
		this.webViewHeight = this.scaledHeight;
	}

	@Override
	// 첫페이지 확인
	public int get_page_positon_first_or_last()
	{
		return this.listener.get_page_positon_first_or_last();
	}

	@Override
	// 상대 url 처리를 위해
	public String resolveUrl(String url)
	{
		return this.listener.resolveUrl(url);
	}

	@Override
	public void setFontSize(int fontSize)
	{
		this.listener.setFontSize(fontSize);
	}

	// 취소버튼 처리
	protected void showLoadingDialog(String msg)
	{
		if (this.loadingDialog == null)
		{
			// A dialog is created only when none exists yet; the context must be an Activity,
			// since its window is passed, and cancelling goes to a WebViewCancelListener for this
			// view.
			this.loadingDialog = LoadingDialog.create(this.context, ((Activity) this.context).getWindow(), msg, true, new WebViewCancelListener(this));
		}
	}

	@Override
	public void setLineSpacing(int spaceing)
	{
		this.listener.setLineSpacing(spaceing);
	}

	// msg 로딩
	public void loadMessage(String msg)
	{
		this.contentsKind = 2;

		StringBuilder sb = new StringBuilder();
		sb.append("Bookshelf viewer.");
		sb.append("<br>");
		sb.append(msg);

		this.webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Only later passes run the base WebView layout before recomputing sizes.
		if (this.layoutDone)
		{
			super.onLayout(changed, left, top, right, bottom);

			get_html_and_webview_size();
		}
		// 최초
		else
		{
			// The first pass skips super.onLayout. It sets the flag, computes sizes and sizeUnit,
			// and sets RelativeLayout params of the rounded pixel size; setLayoutParams requests
			// another layout, which then takes the branch above.
			this.layoutDone = true;

			get_html_and_webview_size();

			sizeUnit = htmlUnitWidth / 70;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(webViewWidth, webViewHeight);
			this.webView.setLayoutParams(params);
		}
	}

	// font size 교체
	public void setDefaultFontSize(int fontSize)
	{
		// Font size is applied through the WebView settings by the shared helper, not through the
		// native CSS.
		ReaderUtil.applyFontSize(this.webSettings, fontSize, this.context);
	}

	protected void setMessageProgressDialog(String msg)
	{
		// Updates the text only while the dialog shows; otherwise the message is dropped.
		if (this.loadingDialog != null && this.loadingDialog.isShowing())
		{
			this.loadingDialog.setMessage(msg);
		}
	}
}
