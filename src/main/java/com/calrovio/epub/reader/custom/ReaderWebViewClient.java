package com.calrovio.epub.reader.custom;

import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypeUtil;
import com.calrovio.epub.reader.util.XorCipher;

import java.io.ByteArrayInputStream;

/**
 * Serves book files to the FixedWebView and passes its page, error, key and link events back to
 * that view.
 */
final class ReaderWebViewClient extends WebViewClient {
	final FixedWebView webView;

	ReaderWebViewClient(FixedWebView view) {
		this.webView = view;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		// Only a book page (contentsKind 1) goes on; a message page is ignored, and a blank page
		// posts its message after 50 ms.
		if (webView.contentsKind == 1) {
			if (!webView.showingBlank)
				webView.handler.sendEmptyMessage(99);
			else
				webView.handler.sendEmptyMessageDelayed(101, 50L);
		}
	}
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);

		// The same not-found text is shown for every error code; the code appears only in the
		// dialog text.
		String message = webView.context.getString(R.string.epub_file_not_found);
		webView.loadMessage(message);
		DialogUtil.showErrorDialog(webView.context, "01091922:" + errorCode + "/" + message);
	}
	// Book resources are served through the reader's own file and DRM handling.
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		WebResourceResponse response;

		if (webView.hasResource(url)) {
			String cipherKey = webView.bookInfo.drmKey;
			// With epubDir "/b", a path "/b/OEBPS/c1.xhtml" becomes "OEBPS/c1.xhtml", read
			// relative to the spine OPF directory.
			String relativePath = FileUtil.getRelativePath(webView.context, url, webView.bookInfo.epubDir).replace(webView.bookInfo.epubDir + "/", "");
			byte[] bytes = FileUtil.readFileBytes(webView.getSpineOpfDir(), relativePath, webView.bookInfo.bookId, webView.bookInfo.drmKey, webView.bookInfo.drmVersion, webView.context);
			// File bytes are XORed with the cipher key before being served, always declared as
			// UTF-8.
			byte[] decodedBytes = XorCipher.xorBytes(bytes, cipherKey);

			response = new WebResourceResponse(MimeTypeUtil.getMimeType(url), "UTF-8", new ByteArrayInputStream(decodedBytes));
		} else {
			// CSS the view does not hold itself is recorded in pendingItems before the normal load
			// proceeds.
			if (url.toLowerCase().endsWith(".css"))
				webView.pendingItems.add(url);

			// A drmVersion of "-1" skips the DRM lookup; every branch without a built response
			// falls back to default loading.
			if (webView.bookInfo.drmVersion.equals("-1")) {
				response = super.shouldInterceptRequest(view, url);
			} else {
				if (DrmUtil.getDrmFileType(webView.bookInfo.bookId, url, webView.bookInfo.drmVersion) == 2) {
					response = DrmUtil.buildResourceResponse(webView.context, url, webView.getSpineOpfDir(), webView.bookInfo.bookId, webView.bookInfo.drmKey, webView.bookInfo.drmVersion);
					if (response == null)
						response = super.shouldInterceptRequest(view, url);
				} else {
					response = super.shouldInterceptRequest(view, url);
				}
			}
		}

		return response;
	}
	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		// Returning true keeps the WebView from handling any key event itself.
		return true;
	}
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true means the WebView never navigates; a link reaches onUrlEvent only when
		// taps are not ignored and the tracker is in state 1.
		if (!webView.touchTracker.ignoreTaps && webView.touchTracker.getState() == 1) {
			webView.initialized = true;
			webView.onUrlEvent(url);
		}
		return true;
	}
}
