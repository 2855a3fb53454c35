/*
 * Steps SearchWebView through a search on each spine. Message 150 injects the common script and
 * posts 100 after 20 ms. Message 100 scrolls to the top and runs the search script with the
 * URL-encoded query and a page size, and 102 moves on to the next spine. Whenever running is
 * false, the search is finished instead.
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.util.ReaderUtil;

class SearchWebViewHandler extends Handler {
    final SearchWebView searchView;

    SearchWebViewHandler(SearchWebView searchWebView) {
        super();
        this.searchView = searchWebView;
    }

    @Override
    public void handleMessage(Message m) {
        switch (m.what) {
            case 150: {
                this.searchView.injectCommonScript(this.searchView.context);
                sendEmptyMessageDelayed(100, 20);
                break;
            }
            case 100: {
                // A negative spineIndex makes message 100 do nothing, without finishing the
                // search.
                if (this.searchView.spineIndex >= 0) {
                    if (this.searchView.running) {
                        this.searchView.webView.scrollTo(0, 0);
                        if (this.searchView.running) {
                            // pageSpread 3 measures pages by htmlUnitHeight; any other value uses
                            // htmlUnitWidth.
                            int pageSize = (this.searchView.bookInfo.pageSpread == 3 ? this.searchView.htmlUnitHeight : this.searchView.htmlUnitWidth);
                            String w = ReaderUtil.encodeUrlComponent(this.searchView.query);
                            this.searchView.jniCalrovioSearchText(this.searchView.webView, w, pageSize, this.searchView.bookInfo.pageSpread);
                        } else {
                            this.searchView.finishSearch();
                        }
                    } else {
                        this.searchView.finishSearch();
                    }
                }
                break;
            }
            case 102: {
                if (this.searchView.running) {
                    this.searchView.nextSpine();
                } else {
                    this.searchView.finishSearch();
                }
                break;
            }
        }
    }
}
