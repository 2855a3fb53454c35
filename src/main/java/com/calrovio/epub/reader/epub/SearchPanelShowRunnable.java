/*
 * Shows the search panel after adjusting its top spacer: the spacer's height is set to
 * adjustHeight, the contents become visible, and then any initial search is applied.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.widget.LinearLayout;

class SearchPanelShowRunnable implements Runnable {
    final TextSearchList list;

    SearchPanelShowRunnable(TextSearchList list) {
        this.list = list;
    }

    @Override
    public void run() {
        // The layout params are cast to LinearLayout's type, so topHeightAdjustLayout must sit
        // inside a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.topHeightAdjustLayout.getLayoutParams();
        params.height = list.adjustHeight;
        list.topHeightAdjustLayout.setLayoutParams(params);
        list.contentsLayout.setVisibility(View.VISIBLE);
        list.applyInitialSearch();
    }
}
