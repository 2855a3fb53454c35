/*
 * Broadcast receiver that drives a ReflowBookOnePage from three intent actions. "page" resets the
 * spine data of each of the three web views that has any, sets the current view's pagination state
 * to 1, forces repagination, pauses video, updates the seek bar and reloads the page.
 * "start_text_search" hands the search text to the UI handler. "refresh_authoring_book" refreshes
 * authoring search results.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

class PageBroadcastReceiver extends BroadcastReceiver {
    final ReflowBookOnePage owner;

    PageBroadcastReceiver(ReflowBookOnePage ref) {
        owner = ref;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("page")) {
            if (owner.reflowWebView0.getSpineSize() > 0)
                owner.reflowWebView0.resetSpine();
            if (owner.reflowWebView1.getSpineSize() > 0)
                owner.reflowWebView1.resetSpine();
            if (owner.reflowWebView2.getSpineSize() > 0)
                owner.reflowWebView2.resetSpine();

            owner.currentWebView().setPaginationState(1);
            owner.forceRepaginate();
            owner.pauseVideo(owner.currentWebView()
                    .getSpineSettings());
            owner.updateSeekBarProgress();
            owner.currentWebView().reloadPage();
        } else if (action.equals("start_text_search")) {
            String searchText = intent
                    .getStringExtra("br_search_text");
            // Sends message 4 with the text in obj, so the search runs later on the handler's
            // thread rather than inside onReceive.
            Message msg = owner.uiHandler.obtainMessage(4);
            msg.obj = searchText;
            owner.uiHandler.sendMessage(msg);
        } else if (action.equals("refresh_authoring_book")) {
            // The command is 11 when the extra is missing.
            int from = intent.getIntExtra("refresh_authoring_command", 11);
            String bookName = intent.getStringExtra("refresh_authoring_value");
            owner.refreshAuthoringSearchResult(from, bookName);
        }
    }
}
