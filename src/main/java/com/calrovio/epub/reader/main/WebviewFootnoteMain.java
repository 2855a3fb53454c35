/*
 * Shows a single footnote in a popup WebView. Construction sets WebSettings and installs a client,
 * a JavaScript bridge that posts to messageHandler, and a long-click listener. loadFootnote keeps
 * the book data and popup, applies the font size and background filter, and gets the chapter HTML
 * from the native reflow loader. It then cuts out the fragment named by content and loads it with
 * the chapter file URL as its base. Each layout updates the CSS-unit size and, once content has
 * height, asks the FootnotePopup to compute its offset.
 */
package com.calrovio.epub.reader.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.Counters;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.epub.FootnotePopup;
import com.calrovio.epub.reader.parser.FragmentExtractor;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

@SuppressLint("DefaultLocale")
public class WebviewFootnoteMain extends WebView implements View.OnLongClickListener
{
	/**
	 * 1001 matches the code the JavaScript bridge sends when the element display completes.
	 */
	private final int messageIdFirst = 1000;
	private final int messageIdSecond = 1001;
		
	Context context = null;
	String language;
	FootnotePopup pageListener;
	private WebSettings webSettings = null;
	Context appContext;
	EntityBookInfo bookInfo;
	WebviewFootnoteMain webView = null;
	
	private String bookPath = "";
	private String styleName = "";
	
	public int htmlUnitWidth = 0;
	public int htmlUnitHeight = 0;	
	
	/**
	 * Created by the field initialiser, which runs before the constructor body calls initSettings,
	 * so the bridge already has a handler.
	 */
	public final Handler messageHandler = new FootnoteMessageHandler( this );

	////// jni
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
	public WebviewFootnoteMain()
	{
		// No context: the context field stays null, and that null is what the AppPrefs and
		// DeviceUtil calls later receive.
		super( null );
		this.webView = this;
		this.initSettings();
	}
	
	// 생성자 1
	public WebviewFootnoteMain( Context context )
	{
		super( context );
		this.context = context;
		this.webView = this;
		this.initSettings();
	}

	// 생성자 2
		public WebviewFootnoteMain( Context context, AttributeSet attrs )
		{
			super( context, attrs );
			this.context = context;
			this.webView = this;
			this.initSettings();
		}
		
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings(value = { "deprecation" })
	private void initSettings()
	{
		// Settings are read here rather than in the constructors, so setDefaultFontSize works only
		// after initSettings, which each constructor calls.
		this.webSettings = this.webView.getSettings();
		this.webSettings.setRenderPriority( WebSettings.RenderPriority.HIGH );
		this.webSettings.setPluginState( WebSettings.PluginState.ON_DEMAND );
		this.webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
		this.webSettings.setDomStorageEnabled(true);
		this.webSettings.setBuiltInZoomControls(false);
		this.webSettings.setDisplayZoomControls(false);			
		
		this.webSettings.setJavaScriptEnabled(true);
		this.webSettings.setGeolocationEnabled(true);	
		
		// Client and bridge are set at construction. The bridge name "CALROVIO_Android" is the name
		// WebViewMain.release removes.
		this.webView.setWebViewClient(new FootnoteWebViewClient(this));
		this.webView.addJavascriptInterface(new WebviewFootnoteJavaScriptInterface(this), "CALROVIO_Android");
		this.webView.setOnLongClickListener(this);
	}
	
	private void applyLayerFilter()
	{
		// Background 3 is the sepia case: a LightingColorFilter multiplies each colour by the
		// sepia resource and adds nothing; any other background gets a software layer with no
		// paint.
		if (AppPrefs.getBookBackground(context) == 3)
		{
			// sepia color filter
			Paint paint = new Paint();
			paint.setColorFilter(new LightingColorFilter(getResources().getColor(R.color.sepia), 0x0));
			this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
		}
		else
		{
			this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	//////
	
	public void changeLanguage(String newLang)
	{
		
	}
	
	public void changeDirection(int newDir)
	{
		
	}

	public void setIFrameList( String iFrameList )
	{
	}
	
	// Footnote pop up 로딩
	public void loadFootnote(EntityBookInfo bookInfo, String tempPath, String query, String content, FootnotePopup pageListener, Context context)
	{
		this.bookInfo  = bookInfo;
		// Fields and arguments differ: language holds tempPath, bookPath holds query, and
		// styleName holds content.
		this.language = tempPath;
		this.bookPath = query;
		this.styleName = content ;
		this.pageListener = pageListener;
		this.appContext = context;

		webView.setDefaultFontSize(bookInfo.fontSize);
		applyLayerFilter();

		// The URL built from tempPath and query also serves as the base URL, so relative links and
		// resources in the fragment resolve against the chapter file.
		String url = ReaderUtil.fileUriWithSuffix(tempPath, query);

		int cssFileNum = bookInfo.cssFileNum;
		
		int screenPage = AppPrefs.getPageConfig(this.context);
		int ScreenLayout = DeviceUtil.getOrientation(this.context);
		
		// position -1 is passed as screenPage, with width and height 0 and an empty option string.
		int position = -1;
		
		byte[] html = jniLoadDataReflow(url, tempPath, query, position, bookInfo.title, bookInfo.creator, bookInfo.lastReadAt, bookInfo.fontSize, 0, 0, 
				bookInfo.language, screenPage, ScreenLayout, PathConfig.koFontUrl, PathConfig.jaFontUrl, 
				PathConfig.enFontUrl, Counters.readTimeout, "");
		
		int rv = -1;

		// A null result from the native loader leaves the previous content in place.
		if (html != null)
		{
			// content selects the fragment to keep; the bytes are decoded with the platform
			// default charset.
			String resultStr = FragmentExtractor.extractFragment(new String(html), content);
			
			this.webView.loadDataWithBaseURL(url, resultStr, "text/html", "utf-8", null);

			rv = 0;
		}
		
	}

	@Override
	public boolean onLongClick(View view)
	{
		// Consumes every long press, so the WebView's own long-press handling does not start.
		return true;
	}
	
	public void setDefaultFontSize(int size)
	{
		ReaderUtil.applyFontSize(this.webSettings, size, this.context);
	}
	
	@Override
	/**
	 * Handles getting the height and width for the view size of the 
	 * view in the popup.
	 */
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		
		super.onLayout(changed, left, top, right, bottom);
		float webViewScale = getScale();
	
		int width = getWidth();
		int height = getHeight();

		this.htmlUnitWidth = (int) (width / webViewScale);
		this.htmlUnitHeight = (int) (height / webViewScale);
	
	// The offset is computed only when the view and its content both have height, so an empty or
	// unmeasured view does not report; pageListener is set by loadFootnote.
	if( width != 0 && height!= 0 && this.webView.getContentHeight() != 0 )
		pageListener.computeOffset(this.webView.getContentHeight());
}

}
