/*
 * Runnable that opens TextSearchList for a search term. It passes the current book info, the
 * trimmed term and a height adjustment, uses request code 200, and turns off the transition
 * animation.
 */
package com.calrovio.epub.reader.epub;

import android.content.Intent;

class TextSearchLauncher implements Runnable {
    final ReflowBookOnePage owner;

    private final String searchText;

    TextSearchLauncher(ReflowBookOnePage ref, String keyword) {
        owner = ref;
        searchText = keyword;
    }

    @Override
    public void run() {
        // Example: a topPanelMenu height of 120 and a pendingSpine of 36 give an adjustment of 84.
        int heightAdj = owner.topPanelMenu.getHeight() - owner.pendingSpine;

        Intent searchIntent = new Intent(owner.context, TextSearchList.class);
        searchIntent.putExtra("intent_now_settings",
                owner.bookInfo);
        searchIntent.putExtra("intent_adjust_height", heightAdj);
        searchIntent.putExtra("intent_search_text",
                searchText.trim());
        owner.startActivityForResult(searchIntent,
                200);
        owner.overridePendingTransition(0, 0);
    }
}
