/*
 * Posted task that opens TextSearchList with request code 200, passing the current settings, the
 * trimmed query and a height offset. The offset is topPanelMenu's height minus unusedCounter, and
 * the transition animation is turned off.
 */
package com.calrovio.epub.reader.epub;

import android.content.Intent;

class TextSearchLaunchRunnable implements Runnable {
    final ReflowBookTwoPage page;
    private final String query;

    TextSearchLaunchRunnable(ReflowBookTwoPage page_, String query_) {
        page = page_;
        query = query_;
    }

    @Override
    public void run() {
        int adjustHeight = page.topPanelMenu.getHeight() - page.unusedCounter;
        Intent intent = new Intent(page.context, TextSearchList.class);
        intent.putExtra("intent_now_settings", page.nowSettings);
        intent.putExtra("intent_adjust_height", adjustHeight);
        intent.putExtra("intent_search_text", query.trim());
        page.startActivityForResult(intent, 200);
        page.overridePendingTransition(0, 0);
    }
}
