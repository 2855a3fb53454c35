/*
 * Shows fixed-layout pages or a plain message in a WebView subclass that configures itself when
 * built and hands script injection and MathML work to native methods, each of which receives this
 * view. Both constructors store the context and a self reference, then initSettings sets scroll
 * bars, cache and WebSettings. Callers then load content, inject the common script, and may check
 * or replace MathML. loadMessage instead shows plain HTML and sets contentsKind to 2.
 */
package com.calrovio.epub.reader.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.calrovio.epub.reader.custom.LoadingDialog;

import java.io.File;

@SuppressLint("NewApi")
public class WebViewFixedMain extends WebView
{
	public Context context = null;
	protected LoadingDialog loadingDialog = null;
	public boolean scrollFixed = false;
	/**
	 * Self reference that every method uses in place of this; it must be set before initSettings,
	 * which reads it.
	 */
	public WebViewFixedMain webView = null;
	protected WebSettings webSettings = null;
	/*
		1 : 일반문서
		2 : MSG
	 */
	public int contentsKind = 1;
	public boolean hasSvgText = false;

	//// jni
	public native int jniGgtFixedCommonJavaScript(Object webView);
	public native int jniGetCommonMathJaxJavaScript(Object webView);
	public native int jniCheckMathMLClass(Object webView);
	public native int jniReplaceMathMLClass(Object webView, String fullpath);

	/**
	 * Loads the native library when the class is first initialised, before any native method can
	 * run; if the library is missing, class loading fails with UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("gitdenepubdrm");
	}

	// 생성자 1
	public WebViewFixedMain(Context context)
	{
		super(context);
		this.context = context;
		this.webView = this;
		this.webSettings = this.webView.getSettings();
		this.initSettings();
	}

	// 생성자 2
	public WebViewFixedMain(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		this.webView = this;
		this.webSettings = this.webView.getSettings();
		this.initSettings();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) @SuppressWarnings(value = { "deprecation", "unused" })
	private void initSettings()
	{
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.clearAnimation();
		this.webView.clearCache(true);

		this.webSettings.setLoadWithOverviewMode(false);
		// Wide viewport is on only from KitKat upward; earlier releases keep it off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			this.webSettings.setUseWideViewPort(true);
		else
			this.webSettings.setUseWideViewPort(false);
		this.webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		this.webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		this.webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		this.webSettings.setJavaScriptEnabled(true);
		this.webSettings.setGeolocationEnabled(true);
	}

	// 강제 스크롤링 막기
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
	{
	}

	// 일반 Fixed 뷰 공통 스크립트
	public void injectCommonScript(Context context)
	{
		// The context argument is ignored; the native call receives this view.
		jniGgtFixedCommonJavaScript(this.webView);
	}

	public void dismissDialog()
	{
		// Dismisses and drops the dialog only while it is showing; a dialog that exists but is
		// hidden keeps its reference.
		if (this.loadingDialog != null && this.loadingDialog.isShowing())
		{
			this.loadingDialog.dismiss();
			this.loadingDialog = null;
		}
	}

	public void resizeWebview(int width, int height)
	{
		// New params with exactly this width and height replace any earlier ones; the values are
		// passed as given, so layout constants such as MATCH_PARENT work too.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		this.webView.setLayoutParams(params);
	}

	// MSG 로딩
	public void loadMessage(String msg)
	{
		// Marks the view as showing a message, so code that reads contentsKind can tell it apart
		// from book content.
		this.contentsKind = 2;

		StringBuilder sb = new StringBuilder();
		sb.append("Bookshelf viewer.");
		sb.append("<br>");
		sb.append(msg);

		// No base URL is set, so relative links in msg do not resolve against any book
		// file.
		this.webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
	}

	// 매스엠엘 캐시 얻기.
	protected String getMathMLCachePath(String realPath)
	{
		// Builds a sibling path by prefixing the file name with mm_; for example,
		// /books/a/ch1.xhtml gives /books/a/mm_ch1.xhtml.
		File file = new File(realPath);
		StringBuilder sb = new StringBuilder();
		sb.append(file.getParent());
		sb.append("/mm_");
		sb.append(file.getName());
		return sb.toString();
	}

	// visible
	public void show2()
	{
		// setVisibility is called only when the state actually changes.
		if (this.webView.getVisibility() != android.view.View.VISIBLE)
			this.webView.setVisibility(android.view.View.VISIBLE);
	}

	// Hidden
	public void hide()
	{
		if (this.webView.getVisibility() != android.view.View.INVISIBLE)
			this.webView.setVisibility(android.view.View.INVISIBLE);
	}

	// mathML 교체
	public void replaceMathMLClass(String fullpath)
	{
		jniReplaceMathMLClass(this.webView, fullpath);
	}

	// mathJax 
	public void injectMathJaxScript()
	{
		jniGetCommonMathJaxJavaScript(this.webView);
	}

	// mathml 체크
	public void checkMathMLClass()
	{
		jniCheckMathMLClass(this.webView);
	}
}
