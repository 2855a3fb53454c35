/*
 * Web view client for SearchWebView's page loads during a text search. When a contentsKind 1 page
 * finishes, it applies the book's CSS while the search is running and ends the search otherwise.
 * While spineIndex is -1, requests are not intercepted. Books with drmVersion "-1" use default
 * loading. DRM file type 2 goes through DrmUtil, with default loading as the fallback.
 */
package com.calrovio.epub.reader.custom;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrovio.epub.reader.util.DrmUtil;

final class SearchWebViewClient extends WebViewClient {
	final SearchWebView searchView;
	SearchWebViewClient(SearchWebView searchWebView) {
		super();
		this.searchView = searchWebView;
	}
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (this.searchView.contentsKind == 1) {
            if (this.searchView.running) {
                this.searchView.applyCssStyle(this.searchView.bookInfo, 0, this.searchView.context);
            } else {
                this.searchView.finishSearch();
            }
        }
    }
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse wrResponse = null;
        // Returning null leaves the request to WebView's own loading.
        if (this.searchView.spineIndex == -1) {
            wrResponse = null;
        } else if (this.searchView.bookInfo.drmVersion.equals("-1")) {
            wrResponse = super.shouldInterceptRequest(view, url);
        } else {
            if (DrmUtil.getDrmFileType(this.searchView.bookInfo.bookId, url, this.searchView.bookInfo.drmVersion) == 2) {
                wrResponse = DrmUtil.buildResourceResponse(this.searchView.context, url,
                        this.searchView.getSpineOpfDir(), this.searchView.bookInfo.bookId,
                        this.searchView.bookInfo.drmKey, this.searchView.bookInfo.drmVersion);
                if (null == wrResponse) {
                    wrResponse = super.shouldInterceptRequest(view, url);
                }
            } else {
                wrResponse = super.shouldInterceptRequest(view, url);
            }
        }
        return wrResponse;
    }
}
