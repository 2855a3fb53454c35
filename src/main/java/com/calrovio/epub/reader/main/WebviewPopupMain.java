/*
 * Popup WebView for content opened from the reader, with flags for math and tables. loadPopupData
 * runs the native reflow loader and returns its bytes without loading them, leaving the caller to
 * show them. injectPopupScripts then adds common CSS, a menu style tied to the background setting
 * and the common script, plus MathJax or table scripts when the flags ask for them. Each layout
 * recomputes the CSS-unit and rounded pixel sizes, and long presses are consumed.
 */
package com.calrovio.epub.reader.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.calrovio.epub.reader.config.Counters;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

@SuppressLint("NewApi")
public class WebviewPopupMain extends WebView implements View.OnLongClickListener
{
	public final int msgIdFirst = 1000;
	public final int msgIdSecond = 1001;
	public final int msgIdThird = 1002;

	
	Context context = null;

	WebviewPopupMain webView = null;
	
	public int htmlUnitWidth = 0;
	public int htmlUnitHeight = 0;	
	public int scaledWidth = 0;
	public int scaledHeight = 0;
	public int viewWidth = 0;
	public int viewHeight = 0;	
	
	public final Handler messageHandler = new PopupMessageHandler( this );

	////// jni
	public native int jniIntentUrl(Object webView, String url);
	public native int jniGetCommonJavaScript(Object webView);
	public native int jniGetCommonMathJaxJavaScript(Object webView);
	public native int jniGetCommonCssScript(Object webView);
	public native int jniCalrovioOptionMenuStyle(Object webView, int menuStyle, int width, int height, String fontName, int fontSize, int bgStyle);
	public native int jniAdjustTableWidthHeight(Object webView, int tableId, int width, int height);
	public native int jniAddTablePopupJS(Object webView);
	// A whole page for one table: the source page's head content and the table, sized in css units.
	public native String jniGetTableHtml(String head, String table, int width, int height);

	public native byte[] jniLoadDataReflow(String url, String language, String chapter, 
			int screenPage, String title, String author, String lastReadAt, int fontSize, int width, 
			int height, String bookLanguage, int screenSize, int screenLayout, String koFontUrl, String jaFontUrl, String enFontUrl, int timeout, String option);
	
	public native String jniLoadCssReflow(int cssFileNum, String language, String fontFamily, int height, int marginTop, int marginBottom, 
			int marginLeft, int marginRight, int fontSize, double lineMargin, int styleFlag, int layoutFlag, int colorFlag, String fontFilePath, String fontName, String bookLanguage);
	
	static
	{
		System.loadLibrary("gitdenepubdrm");
	}

	// 생성자 1
	public WebviewPopupMain()
	{
		// No context: the context field stays null, and that null is what the AppPrefs and
		// DeviceUtil calls below receive.
		super( null );
		this.webView = this;
		this.initSettings(); 
	}
	
	// 생성자 1
	public WebviewPopupMain( Context context )
	{
		super( context );
		this.context = context;
		this.webView = this;
		this.initSettings();
	}

	// 생성자 2
	public WebviewPopupMain( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		this.context = context;
		this.webView = this;
		this.initSettings();
	}
	
	/**
	 * Only the long-click listener is set; no WebView settings, client or bridge are configured
	 * here.
	 */
	private void initSettings()
	{
		this.webView.setOnLongClickListener(this);
	}
	
	//////
	
	final void injectPopupScripts(int isMathContent, int isTableContent)
	{
		////// CSS
		
		jniGetCommonCssScript(this.webView);
		int bgStyle = AppPrefs.getBookBackground(this.context);
		// Only bgStyle varies; the style, sizes, font name and font size are fixed arguments.
		jniCalrovioOptionMenuStyle(this.webView, 1, 9, 9, "", 9, bgStyle); 

		////// Javascript 1

		jniGetCommonJavaScript(this.webView);
		
		////// MathML 
		
		if( isMathContent == 1 )
		{
			// Only a flag of exactly 1 adds MathJax, while tables accept 1 or 2; any other value
			// adds nothing.
			jniGetCommonMathJaxJavaScript(this.webView);
		}
		
		////// Table
				
		if( isTableContent == 1 || isTableContent == 2 )
		{
			jniAddTablePopupJS(this.webView);
		}
	}
	
	public void setIFrameList( String iFrameList )
	{
	}
	
	// 팝업 html 로딩
	public byte[] loadPopupData(EntityBookInfo bookInfo, String resultHtmlURI, String language, String query, int screenPage, String title, String author, String verticalFlag, int fontSize)
	{
		// The WebView font size comes from bookInfo.fontSize, while the fontSize argument goes
		// only to the native loader, so the two can differ.
		this.setDefaultFontSize(bookInfo.fontSize);

		int screenSize = AppPrefs.getPageConfig(this.context);
		int ScreenLayout = DeviceUtil.getOrientation(this.context);
		
		// verticalFlag is passed in the lastReadAt slot, and the connect timeout is used here
		// where the footnote view uses the read timeout.
		byte[] getResultFromConverter = 
		jniLoadDataReflow
		(
			resultHtmlURI, // url
			language, // language
			query, // chapter
			screenPage, // screenPage
			title, // title
			author, // author
			verticalFlag, // lastReadAt
			fontSize, // fontSize
			0, // width
			0, // height
			bookInfo.language, // bookLanguage
			screenSize, // screenSize
			ScreenLayout, // screenLayout
			PathConfig.koFontUrl, // 
			PathConfig.jaFontUrl, // 
			PathConfig.enFontUrl, // 
			Counters.connectTimeout,
			"" //
		);
		
		return getResultFromConverter;
	}
	
	@Override
	public boolean onLongClick(View view)
	{
		// Consumes every long press, so the WebView's own long-press handling does not start.
		return true;
	}

	public void setDefaultFontSize(int size)
	{
		ReaderUtil.applyFontSize(this.getSettings(), size, this.context);
	}
	
	public void changeLanguage(String newLang)
	{
		
	}
	
	public void changeDirection(int newDir)
	{
		
	}
	
	@Override
	/**
	 * Handles getting the height and width for the view size of the 
	 * view in the popup.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Unlike WebViewMain, every pass runs the base layout first and no layout params are
		// changed, so the size recomputation has no first-pass case.
		super.onLayout(changed, left, top, right, bottom);
		
		get_html_and_webview_size();
	}
	
	// UNIT (CSS PIXELS)
	public void get_html_and_webview_size()
	{ 	
 	   float webViewScale = getScale();
 	   
 	   int dWidth = this.getWidth();
 	   int dHeight = this.getHeight();
 	  this.htmlUnitWidth = (int)(dWidth / webViewScale);
 	  this.htmlUnitHeight = (int)(dHeight / webViewScale);

		// 배율이 1.5, 0.75 일 때 크기 보정
		if (webViewScale == 1.5)
		{
			// Same rounding as WebViewMain: at scale 1.5, 1001 px gives 667 units, cut to 666,
			// which is 999 px.
			htmlUnitWidth = htmlUnitWidth - htmlUnitWidth % 2;
			htmlUnitHeight = htmlUnitHeight - htmlUnitHeight % 2;
		}
		else if (webViewScale == (float) 0.75)
		{
			htmlUnitWidth = htmlUnitWidth - htmlUnitWidth % 4;
			htmlUnitHeight = htmlUnitHeight - htmlUnitHeight % 4;
		}
			
 	  // scaled
 	  this.scaledWidth = (int)(this.htmlUnitWidth * webViewScale);
 	  // The scaled and view sizes are the rounded pixel sizes; no column width is kept here.
 	  this.scaledHeight = (int)(this.htmlUnitHeight * webViewScale);

 	  // WEB VIEW SIZE
 	  this.viewWidth = this.scaledWidth;
 	  this.viewHeight = this.scaledHeight;
	}
}
