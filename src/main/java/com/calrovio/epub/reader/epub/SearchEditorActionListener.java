package com.calrovio.epub.reader.epub;

import android.view.KeyEvent;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final TextSearchList list;

    SearchEditorActionListener(TextSearchList list) {
        this.list = list;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        // 3 is IME_ACTION_SEARCH and 0 is IME_ACTION_UNSPECIFIED. Both start a search, but only
        // the search action reports the event as consumed.
        if (actionId == 3) {
            list.startSearch();
            consumed = true;
        } else if (actionId == 0) {
            list.startSearch();
        }
        return consumed;
    }
}
