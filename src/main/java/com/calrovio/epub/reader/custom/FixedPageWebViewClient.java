/*
 * Web view client for FixedPageWebView that moves page-by-page loading forward and serves book
 * resources. When a page of contentsKind 1 finishes loading, it either queues message 99 on the
 * view's uiHandler to continue processing, or stops loading if the view is no longer running. For
 * files the view reports as cached, the bytes are read through FileUtil and passed through
 * XorCipher with the book's drmKey. They are then returned with a MIME type taken from the URL.
 * Other requests go to DrmUtil when the book has DRM and the file type is 2, and otherwise to
 * WebView's default loading.
 */
package com.calrovio.epub.reader.custom;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypeUtil;
import com.calrovio.epub.reader.util.XorCipher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

final class FixedPageWebViewClient extends WebViewClient {
    final FixedPageWebView fixedView;

    FixedPageWebViewClient(FixedPageWebView fixedPageWebView) {
        this.fixedView = fixedPageWebView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Only contentsKind 1 takes part in the loading chain; pages of other kinds finish with no
        // follow-up step.
        if (this.fixedView.contentsKind == 1) {
            if (this.fixedView.running) {
                // Message 99 continues the chain on the uiHandler 550 ms after onPageFinished.
                this.fixedView.uiHandler.sendEmptyMessageDelayed(99, 550);
            } else {
                this.fixedView.stopPageLoading();
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse wrResponse = null;
        if (this.fixedView.hasCachedFile(url)) {
            final String ENC_KEY = this.fixedView.bookInfo.drmKey;
            final String FILE_PATH_R = FileUtil.getRelativePath(
                    this.fixedView.context, url, this.fixedView.bookInfo.epubDir);
            // Drops epubDir and its slash, so the name here is relative to epubDir and not to the
            // current book path.
            String F_NAME = FILE_PATH_R.replace(this.fixedView.bookInfo.epubDir + "/", "");
            final String SRC_PATH = this.fixedView.getSpineOpfDir();

            byte[] fileBytes = FileUtil.readFileBytes(SRC_PATH, F_NAME, this.fixedView.bookInfo.bookId,
                    this.fixedView.bookInfo.drmKey, this.fixedView.bookInfo.drmVersion, this.fixedView.context);
            fileBytes = XorCipher.xorBytes(fileBytes, ENC_KEY);
            final InputStream is = new ByteArrayInputStream(fileBytes);
            // UTF-8 is declared as the encoding for every cached file, whatever its MIME type.
            wrResponse = new WebResourceResponse(
                    MimeTypeUtil.getMimeType(url), "UTF-8", is);
        } else {
            // With drmVersion "-1" no DRM check is made.
            if (this.fixedView.bookInfo.drmVersion.equals("-1")) {
                wrResponse = super.shouldInterceptRequest(view, url);
            } else {
                // Type 2 sends the request to DrmUtil, and a null response from it falls back to
                // default loading, as does any other type.
                if (DrmUtil.getDrmFileType(this.fixedView.bookInfo.bookId, url, this.fixedView.bookInfo.drmVersion) == 2) {
                    wrResponse = DrmUtil.buildResourceResponse(this.fixedView.context, url,
                            this.fixedView.getSpineOpfDir(), this.fixedView.bookInfo.bookId,
                            this.fixedView.bookInfo.drmKey, this.fixedView.bookInfo.drmVersion);
                    if (null == wrResponse) {
                        wrResponse = super.shouldInterceptRequest(view, url);
                    }
                } else {
                    wrResponse = super.shouldInterceptRequest(view, url);
                }
            }
        }
        return wrResponse;
    }
}
