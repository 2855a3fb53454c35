/*
 * Runs the per-spine steps of FixedPageWebView's page loading as handler messages. Message 99 runs
 * the SVG text script when the page has SVG, and otherwise posts 100 at once. Message 100 runs the
 * first-run scripts and scrolls to the top. It then gets the page result for the current spine,
 * saves a thumbnail, posts 3011 to the view's handler, marks the spine and TOC entries complete
 * and loads the next spine. The running flag is checked before each stage, and stopPageLoading is
 * called as soon as it is false.
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.Message;

class FixedPageWebViewHandler extends Handler {
    final FixedPageWebView fixedView;

    FixedPageWebViewHandler(FixedPageWebView fixedPageWebView) {
        super();
        this.fixedView = fixedPageWebView;
    }

    @Override
    public void handleMessage(Message m) {
        switch (m.what) {
            case 99:
                //run by uiHandler (onPageFinished)
                if (this.fixedView.hasSvg) {
                    this.fixedView.jniSVGText(this.fixedView.webView);
                } else {
                    this.fixedView.uiHandler.sendEmptyMessage(100);
                }
                break;
            case 100:
                // With a negative spineIndex, message 100 does nothing: loading is neither stopped
                // nor continued.
                if (this.fixedView.spineIndex >= 0) {
                    if (this.fixedView.running) {
                        this.fixedView.jniFirstRunFunctions(this.fixedView.webView);
                        this.fixedView.webView.scrollTo(0, 0);

                        // The view's spineIndex indexes spineItems, while the item's own
                        // spineIndex is the value passed to the page loader.
                        int pageIndex = this.fixedView.spineItems.get(this.fixedView.spineIndex).spineIndex;

                        final int RENDER_RESULT = this.fixedView.pageLoader.getSpineDistancePage(this.fixedView.bookInfo, pageIndex);
                        if (this.fixedView.running) {
                            this.fixedView.saveThumbnail();

                            Message tMessage = this.fixedView.handler.obtainMessage(3011);
                            this.fixedView.handler.sendMessageDelayed(tMessage, 50);
                            this.fixedView.pageLoader.markSpineComplete(this.fixedView.spineItems.get(this.fixedView.spineIndex), RENDER_RESULT);
                        } else {
                            this.fixedView.stopPageLoading();
                            break;
                        }

                        if (this.fixedView.running) {
                            // TOC entries are marked only when the view has at least one page,
                            // using the same render result as the spine.
                            if (this.fixedView.pageCount > 0) {
                                this.fixedView.pageLoader.markTocsComplete(this.fixedView.pageFiles, RENDER_RESULT);
                            }
                        } else {
                            this.fixedView.stopPageLoading();
                            break;
                        }

                        if (this.fixedView.running) {
                            this.fixedView.loadNextSpine();
                        } else {
                            this.fixedView.stopPageLoading();
                            break;
                        }
                    } else {
                        this.fixedView.stopPageLoading();
                    }
                }
                break;
        }
    }
}
