/*
 * Searches a book's text one spine document at a time inside a WebView. beginSearch loads the
 * spine list, loadSpineDocument renders each document through native reflow, and the JavaScript
 * bridge calls searchText with JSON results. Matches are stored through BookSearchDao and
 * announced to the caller's handler with code 1210 and the spine index, and each result then posts
 * 102 to an internal handler. nextSpine advances until spineCount is reached, and startSearch
 * reports the end with code 1206 after 20 ms. The running flag is checked before loading and
 * around results, so a stopped search calls finishSearch instead of continuing.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.BookSearchDao;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.main.WebViewMain;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.MimeTypeUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class SearchWebView extends WebViewMain
{
	public SearchWebView(Context context) {
		super(context);
		
		initSettings();
	}

	public SearchWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initSettings();
	}
	
	
	private void initSettings()
	{
		webView.setWebChromeClient(new SearchWebChromeClient(this));
		webView.setWebViewClient(new SearchWebViewClient(this));
		// Page scripts reach the bridge under the name CALROVIO_Android, and its ret_ methods
		// forward into this view.
		webView.addJavascriptInterface(new SearchTextJavaScriptInterface(this), "CALROVIO_Android");
	}
	
	EntityBookInfo bookInfo = new EntityBookInfo();
	private Handler resultHandler = null;
	
	private BookSearchDao textSearcher = null;
	/**
	 * Raw list of SpineItem entries indexed by spineIndex; startSearch sets spineIndex to -1 when
	 * the search ends.
	 */
	private ArrayList spineList = new ArrayList();
	int spineIndex = 0;
	private int spineCount = 0;
	
	/**
	 * running gates each load and result step, while finished becomes true whenever the search
	 * stops or completes.
	 */
	public boolean finished = true;
	public boolean running = true;
	
	String query = "";

	final void finishSearch(){ finished = true;	}	// 검색 종료
	
	private final Handler handler = new SearchWebViewHandler(this);
	
	public static class SearchTextJavaScriptInterface implements JavascriptInterfaceCallback
	{
		final SearchWebView searchWebView;
		
		public SearchTextJavaScriptInterface(SearchWebView sv)
		{
			searchWebView = sv;
		}
		
		public void ret_OptionCssStyle() {	searchWebView.onCssStyleReady(); }

		public void ret_mathjax_finished(int w) { searchWebView.onMathJaxFinished(w);	}

		public void ret_search_text(String json) {	searchWebView.searchText(json); }
	}
	
	/**
	 * An empty JSON string stores nothing but still posts 102, so the search moves on.
	 */
	private void searchText(String json)	// 텍스트 검색
	{
		if(!running)  {	finishSearch();  return;  }
		
		if( !json.equals("") )
		{
			SpineItem si = (SpineItem) spineList.get(spineIndex);
			int spineIdx = si.spineIndex;
			
			// insertSearchResults returns the number of stored matches. Only a positive count
			// notifies resultHandler, and obj carries the spine's own index, not its position in
			// the list.
			final int count = textSearcher.insertSearchResults(json, query, bookInfo, spineIdx, htmlUnitWidth, htmlUnitHeight);
			if( count > 0 )
			{
				final Message m1 = resultHandler.obtainMessage(1210);
				m1.obj = spineIdx;
				resultHandler.sendMessage(m1);
			}
		}
		
		if( !running )	{ finishSearch();	}
		else
		{
			final Message m2 = handler.obtainMessage(102);
			m2.obj = json;
			handler.sendMessage(m2);
		}
	}
	
	private void loadSpineDocument(String spineDirPath, String spinePath, int spineIndex)
	{
		String basePath = ReaderUtil.fileUriWithSuffix(spineDirPath, spinePath);
		
		if( !running )	 { finishSearch();  return;	}
		
		final Point dispSize = DeviceUtil.getScreenSize(context);
		// The document is reflowed natively to the screen size, and null data marks a failed load.
		byte[] htmlData = jniLoadDataReflow(basePath ,spineDirPath, spinePath, spineIndex, bookInfo.bookId, bookInfo.drmKey, bookInfo.drmVersion, 
				bookInfo.pageSpread, dispSize.x, dispSize.y, " ", 0, 0, " ", " ", " ", 0, bookInfo.reflowOption);		
		String httpStr = null;
		int status = -1;
		
		if( htmlData != null )
		{
			status = 0;
			httpStr = new String(htmlData);
			webView.loadDataWithBaseURL(basePath, httpStr, MimeTypeUtil.getDocumentMimeType(basePath), "utf-8", null);
		}
		
		// A failed load ends the whole search, and the not-supported-DRM string becomes the result
		// text sent with 1206.
		if( status == -1 )		// 로딩 실패라면 종료처리
			startSearch(context.getString( R.string.book_list_msg_not_support_drm));
		else
		{
			if( !running )	 { finishSearch();  return;	}
			else
			{
				// contentsKind is set to 1 only after a successful load.
				contentsKind = 1;
			}
		}
	}
	
	/**
	 * Advances to the next spine; once past the last one, it calls startSearch("") to report
	 * completion with an empty message.
	 */
	final void nextSpine()
	{
		spineIndex++;
		
		if( spineIndex < spineCount )		// 읽지 않은 문서가 있다면 다음문서를 분석
			searchCurrentSpine();
		else					// 모든 분석이 종료되었다면 검색완료!!
			startSearch("");
	}
	
	
	private void searchCurrentSpine()	// 현재 spine을 로드함
	{		
		if( !running )  {  finishSearch();	}
		else
			loadSpineDocument( ((SpineItem)spineList.get(spineIndex)).opfDir, ((SpineItem)spineList.get(spineIndex)).href, ((SpineItem)spineList.get(spineIndex)).spineIndex);
	}

	final void onCssStyleReady()
	{
		handler.sendEmptyMessage(150);
	}
	
	public void onMathJaxFinished(int w)
	{
		handler.sendEmptyMessage(309);
	}
	
	public void changeDirection(int type){}
	public void changeLanguage(String type){}

	/**
	 * Ends the search: it resets spineIndex to -1, clears running, marks finished, clears the
	 * loading message and sends 1206 with msg after 20 ms.
	 */
	public void startSearch(String msg)
	{
		spineIndex = -1;
		running  = false;
		finished = true;
		loadMessage("");
		
		final Message m = resultHandler.obtainMessage(1206);
		m.obj = msg;
		resultHandler.sendMessageDelayed(m, 20L);
	}
	
	/**
	 * Stores the query, book and result handler, clears earlier search texts, then loads the spine
	 * list. With no spines it only sets finished, without loading anything or messaging
	 * resultHandler.
	 */
	public void beginSearch(String query, EntityBookInfo bookInfo, Handler mh)
	{
		this.bookInfo = bookInfo;
		resultHandler = mh;
		
		running = true;
		finished = false;
		this.query = query;
		
		setDefaultFontSize(bookInfo.fontSize);
		
		textSearcher = new BookSearchDao(context);
		textSearcher.clearSearchTexts();
		
		spineList.clear();
		textSearcher.loadSpineList(spineList, this.bookInfo);
		spineCount = spineList.size();		
		
		if( spineCount > 0 )
		{
			spineIndex = 0;
			searchCurrentSpine();
		}
		else
		{
			running = true;
			finished = true;
		}
	}
	
	@Override
	public String getSpineOpfDir() { 	return (spineList.size() == 0) ? "" : ((SpineItem)spineList.get(spineIndex)).opfDir;	}

	@Override
	public void setIFrameList(String str) {}

	public native int jniCalrovioSearchText(Object objWebView, String refineStr, int charCount, int imgCount);
	public native byte[] jniLoadDataReflow(String basePath, String spineDirPath, String spinePath, int spineIndex, String epubPath, String uuid, String fontPath, int fontSize, int width, int height, String themeCSS, int pdfMode, int threadNum, String cMemoId, String drmPath, String drmUuid, int bUpdateFont, String reflowOption);

	static {  System.loadLibrary("gitdenepubdrm"); }
}
