/*
 * Web view client for the page view. It posts message 323 to the view's UI handler when a page
 * finishes, and it serves some resource requests itself. Requests the view reports as encrypted
 * are read from the spine OPF directory, XOR-processed with the book's DRM key and returned with a
 * MIME type taken from the URL. A stylesheet URL whose name embeds the current layout mode is
 * answered with CSS built by jniLoadCssReflow from book, preference and screen settings. All other
 * requests use default loading, except that in DRM books DrmUtil may build the response.
 */
package com.calrovio.epub.reader.custom;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypeUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.util.XorCipher;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

final class PageWebViewClient extends WebViewClient {

	final PageWebView webView;


	PageWebViewClient(PageWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Every finished page load posts message 323 to the view's UI handler.
		webView.uiHandler.sendEmptyMessage(323);
	}

	@Override 
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) { 
		// A null result leaves loading to the WebView itself.
		WebResourceResponse result = null;
		
		if(webView.isEncryptedResource(url)) {
			String iv = webView.bookInfo.drmKey;
			String filePath = FileUtil.getRelativePath(webView.context, url, webView.bookInfo.opfDir);
			// This turns the path into one relative to the spine OPF directory, e.g. opfDir "/b"
			// and "/b/OEBPS/s.css" give "OEBPS/s.css".
			filePath = filePath.replace(webView.bookInfo.opfDir + "/", "");
			byte[] bytes = FileUtil.readFileBytes(webView.getSpineOpfDir(), filePath, webView.bookInfo.bookId, webView.bookInfo.drmKey, webView.bookInfo.drmVersion, webView.context);
			// The DRM key string is given to XorCipher as the key for the bytes already read.
			bytes = XorCipher.xorBytes(bytes, iv);
			
			result = new WebResourceResponse(
					MimeTypeUtil.getMimeType(url), "UTF-8", new ByteArrayInputStream(bytes));
		} else	if(url.endsWith("calrovioDefault" + "__" + webView.layoutMode + "__" + "calrovioDefault" + ".css")) {
			int pageConfig = AppPrefs.getPageConfig(webView.context);
			
			int orientation = DeviceUtil.getOrientation(webView.context);
			double diagonalInches = DeviceUtil.getScreenDiagonalInches(webView.context);
			
			int bkgColorIndex = AppPrefs.getBookBackground(webView.context);
			String bodyTag = ReaderUtil.getLanguageCode(webView.bookInfo.language);
			
			String defaultCss = null;
			defaultCss = webView.jniLoadCssReflow(
					webView.bookInfo.styleOption,
					bodyTag,
					webView.bookInfo.language,
					webView.bookInfo.pageSpread,
					webView.bookInfo.fontOption,
					webView.bookInfo.layoutOption,
					0,
					pageConfig,
					orientation,
					diagonalInches,
					bkgColorIndex,
					webView.htmlUnitWidth,
					webView.htmlUnitHeight,
					ReaderUtil.fileUriWithSuffix("ko", webView.bookInfo.language),
					ReaderUtil.fileUriWithSuffix("ja", webView.bookInfo.language),
					ReaderUtil.fileUriWithSuffix("en", webView.bookInfo.language));
			
			
			byte[] bytes = null;
			
			try {
				// Encoded as UTF-8 to match the encoding declared in the response.
				bytes = defaultCss.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			result = new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(bytes));
		} else {
			// Lowercasing lets a name such as STYLE.CSS be recorded as well. Stylesheets served by
			// the first two branches are never added to loadedChunks.
			if(url.toLowerCase().endsWith(".css")) {
				webView.loadedChunks.add(url);
			}
			
			if(webView.bookInfo.drmVersion.equals("-1")){ //normal
				result = super.shouldInterceptRequest(view, url);
			}else{ //drm
				// In DRM books, only files that DrmUtil types as 2 go to buildResourceResponse,
				// and loading falls back to the default when it returns null.
				if(DrmUtil.getDrmFileType(webView.bookInfo.bookId, url, webView.bookInfo.drmVersion) == 2){
					result = DrmUtil.buildResourceResponse(webView.context, url, webView.getSpineOpfDir(), webView.bookInfo.bookId, webView.bookInfo.drmKey, webView.bookInfo.drmVersion);
					if(result == null){
						result = super.shouldInterceptRequest(view, url);
					}
				}else{
					result = super.shouldInterceptRequest(view, url);
				}
			}
		}
		return result;
	}

}
