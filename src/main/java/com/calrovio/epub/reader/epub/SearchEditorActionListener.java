package com.calrovio.epub.reader.epub;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final TextSearchList list;

    SearchEditorActionListener(TextSearchList list) {
        this.list = list;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        // The search action and a hardware Enter key (IME_NULL) both start a search, but only the
        // search action reports the event as consumed.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            list.startSearch();
            consumed = true;
        } else if (actionId == EditorInfo.IME_NULL) {
            list.startSearch();
        }
        return consumed;
    }
}
