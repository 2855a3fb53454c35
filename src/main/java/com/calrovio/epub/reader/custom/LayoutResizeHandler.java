/*
 * Resizes dragLayer so that it covers several pages of the web view, but only while linkInfo is
 * active. The message content is not read.
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.calrovio.epub.reader.database.AppPrefs;

class LayoutResizeHandler extends Handler {
    final ReflowWebView webView;

    LayoutResizeHandler(ReflowWebView view) {
        this.webView = view;
    }

    @Override
    public void handleMessage(Message message) {
        if (this.webView.linkInfo.active) {
            // Any exception skips setLayoutParams and leaves the layer at its previous size.
            try {
                this.webView.computeHandleBounds();
                ViewGroup.LayoutParams params = this.webView.dragLayer.getLayoutParams();
                // Outside page config 4, or when pageSpread is 3, the layer spans spinePage pages:
                // stacked vertically for spread 3 and side by side otherwise. Example: a 1080×1920
                // view with spinePage 3 and spread 1 gets 3240×1920.
                if (AppPrefs.getPageConfig(this.webView.context) != 4 || this.webView.bookInfo.pageSpread == 3) {
                    if (this.webView.bookInfo.pageSpread == 3) {
                        params.height = this.webView.getWebViewHeight() * this.webView.bookInfo
                                .spinePage;
                        params.width = this.webView.getWebViewWidth();
                    } else {
                        params.height = this.webView.getWebViewHeight();
                        params.width = this.webView.getWebViewWidth() * this.webView.bookInfo
                                .spinePage;
                    }
                } else if (this.webView.bookInfo.pageSpread == 3) {
                    params.height = this.webView.getWebViewHeight();
                    params.width = this.webView.getWebViewWidth() * this.webView
                            .getSpineTotalPage();
                } else {
                    // With page config 4 and a spread other than 3, getSpineTotalPage() pages are
                    // stacked vertically.
                    params.height = this.webView.getWebViewHeight() * this.webView.getSpineTotalPage();
                    params.width = this.webView.getWebViewWidth();
                }
                this.webView.dragLayer.setLayoutParams(params);
            } catch (Exception e) {
            }
        }
    }
}
