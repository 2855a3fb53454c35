/*
 * Broadcast receiver for the two-page reader that handles three actions. "page" resets the spine
 * of each of the six left and right web views that holds spine items, then reassigns slots and
 * prepares pages. It then broadcasts the bookmark settings, updates the progress and activates one
 * view. "start_text_search" forwards the text to the main handler as message 4, and
 * "refresh_authoring_book" passes the command and value on.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

class PageActionReceiver extends BroadcastReceiver {
    final ReflowBookTwoPage page;

    PageActionReceiver(ReflowBookTwoPage page_) {
        page = page_;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("page")) {
            if (page.leftWebView0.getSpineSize() > 0) {
                page.leftWebView0.resetSpine();
            }
            if (page.leftWebView1.getSpineSize() > 0) {
                page.leftWebView1.resetSpine();
            }
            if (page.leftWebView2.getSpineSize() > 0) {
                page.leftWebView2.resetSpine();
            }
            if (page.rightWebView0.getSpineSize() > 0) {
                page.rightWebView0.resetSpine();
            }
            if (page.rightWebView1.getSpineSize() > 0) {
                page.rightWebView1.resetSpine();
            }
            if (page.rightWebView2.getSpineSize() > 0) {
                page.rightWebView2.resetSpine();
            }
            // Slots 2 and 3 go to the cleanupWebViews view and the right view before the pages are
            // prepared for the flip.
            page.cleanupWebViews().setSlot(2);
            page.rightWebView().setSlot(3);
            page.preparePagesAfterFlip();
            page.resetWebViewFlags();
            // When the cleanupWebViews view's contents kind is 3, the bookmark uses the right
            // view's spine settings instead.
            if (page.cleanupWebViews().getWebviewContentsKind() == 3) {
                page.sendBookmarkBroadcast(page.rightWebView().getSpineSettings());
            } else {
                page.sendBookmarkBroadcast(page.cleanupWebViews().getSpineSettings());
            }
            page.updatePageNaviProgress();
            // On spine 0, page 1 the right view is activated; at any other position the
            // cleanupWebViews view is.
            if (page.nowSettings.spineIndex == 0 && page.nowSettings.spinePage == 1) {
                page.rightWebView().activate();
            } else {
                page.cleanupWebViews().activate();
            }
        } else if (action.equals("start_text_search")) {
            String brSearchText = intent.getStringExtra("br_search_text");
            Message m = page.mainHandler.obtainMessage(4);
            m.obj = brSearchText;
            page.mainHandler.sendMessage(m);
        } else if (action.equals("refresh_authoring_book")) {
            // The command falls back to 11 when the extra is missing.
            int command = intent.getIntExtra("refresh_authoring_command", 11);
            String refreshAuthoringValue = intent.getStringExtra("refresh_authoring_value");
            page.sendRefreshAuthoringBroadcast(command, refreshAuthoringValue);
        }
    }
}
