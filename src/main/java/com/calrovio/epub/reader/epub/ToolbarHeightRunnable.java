/*
 * Posted task that sets the bookmark adjust layout's height to unusedCounter when visible, or to 0
 * when hidden, and reapplies the params so the new height takes effect.
 */
package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

class ToolbarHeightRunnable implements Runnable {
    final ReflowBookTwoPage page;
    private final boolean visible;
    private final LinearLayout.LayoutParams params;

    ToolbarHeightRunnable(ReflowBookTwoPage page_, boolean visible_, LinearLayout.LayoutParams params_) {
        page = page_;
        visible = visible_;
        params = params_;
    }

    @Override
    public void run() {
        if (visible) {
            params.height = page.unusedCounter;
        } else {
            params.height = 0;
        }
        page.bookmarkAdjustLayout.setLayoutParams(params);
    }
}
