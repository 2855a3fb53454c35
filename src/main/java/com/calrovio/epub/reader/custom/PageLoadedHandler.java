/*
 * Handles the result of a page lookup. A zero pageIndex only sends page message 1 and marks a
 * pending dismiss. Otherwise the handler parses the anchor bounds into linkInfo and shifts them by
 * a page offset or by the scroll position. If a touch is active it checks highlights for overlap,
 * then recomputes the handle bounds and stores the anchor text and href. When PathConfig.useSdCard
 * is set, it then opens the anchor popup at the touch point.
 */
package com.calrovio.epub.reader.custom;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.PageLoadResult;
import com.calrovio.epub.reader.entity.PaddingInfo;

class PageLoadedHandler extends Handler {
    final ReflowWebView webView;

    PageLoadedHandler(ReflowWebView view) {
        this.webView = view;
    }

    @Override
    public void handleMessage(Message message) {
        PageLoadResult result = (PageLoadResult) message.obj;
        int pageIndex = result.pageIndex;
        String text = result.text;
        String anchorId = result.anchorId;
        String padding = result.padding;
        String fullText = result.fullText;
        if (pageIndex == 0) {
            this.webView.sendPageMessage(1);
            this.webView.pendingDismiss = true;
            return;
        }
        this.webView.linkInfo.parse(anchorId, this.webView.context, this.webView.getScale());
        if (AppPrefs.getPageConfig(this.webView.context) != 4 || this.webView
                .bookInfo.pageSpread == 3) {
            // Example for spread 3: spinePage 3, htmlUnitHeight 800 and pixelScale 1.5 give (3 −
            // 1) × 800 × 1.5 = 2400, which is added to top and bottom. Other spreads add the same
            // kind of offset, built from htmlUnitWidth, to left and right.
            if (this.webView.bookInfo.pageSpread == 3) {
                int pageHeight = (int) ((((float) (this.webView.bookInfo.spinePage - 1))
                        * ((float) this.webView.htmlUnitHeight)) * this.webView.pixelScale);
                this.webView.linkInfo.top += pageHeight;
                this.webView.linkInfo.bottom += pageHeight;
            } else {
                int pageWidth = (int) ((((float) (this.webView.bookInfo.spinePage - 1))
                        * ((float) this.webView.htmlUnitWidth)) * this.webView.pixelScale);
                this.webView.linkInfo.left += pageWidth;
                this.webView.linkInfo.right += pageWidth;
            }
        } else if (this.webView.bookInfo.pageSpread == 3) {
            int scrollX = this.webView.getScrollX();
            this.webView.linkInfo.left += scrollX;
            this.webView.linkInfo.right += scrollX;
        } else {
            // With page config 4 and a spread other than 3, the current vertical scroll is added
            // instead of a page offset.
            int scrollY = this.webView.getScrollY();
            this.webView.linkInfo.top += scrollY;
            this.webView.linkInfo.bottom += scrollY;
        }
        new PaddingInfo().parseValues(padding, this.webView.context, this.webView.getScale());
        new AnnotationEntity();
        // Overlap is searched only while touchActive is set. The flag is cleared right after, so
        // the next result skips the search unless the flag is set again.
        if (this.webView.touchActive) {
            this.webView.highlightManager.findOverlap(fullText, this.webView.bookInfo.pageSpread,
                    this.webView.getWidth(), this.webView.getHeight(), this.webView.getScrollX(),
                    this.webView.getScrollY());
        }
        this.webView.touchActive = false;
        this.webView.computeHandleBounds();
        this.webView.pendingAnchor = new AnnotationEntity();
        this.webView.anchorText = fullText;
        this.webView.anchorHref = text;
        if (PathConfig.useSdCard) {
            // The popup is anchored on a rect one unscaled unit wide and tall at the scaled down
            // point; downX 100, downY 50 and pixelScale 2 give (200, 100, 202, 102).
            Rect rect = new Rect((int) (this.webView.downX * this.webView
                    .pixelScale), (int) (this.webView.downY * this.webView.pixelScale), (int) ((this
                    .webView.downX + 1.0F) * this.webView.pixelScale), (int) ((this
                    .webView.downY + 1.0F) * this.webView.pixelScale));
            this.webView.showAnchorPopup(this.webView.pendingAnchor, rect, this.webView.anchorText,
                    this.webView.anchorHref, false);
        }
    }
}
