/*
 * Runnable that sets the height of the owner's bookMarkAdjustMenu either to the owner's
 * pendingSpine value or to zero, depending on the flag given at construction.
 */
package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

class ContentHeightRunnable implements Runnable {

    final ReflowBookOnePage owner;

    private final boolean show;

    private final LinearLayout.LayoutParams layoutParams;

    ContentHeightRunnable(ReflowBookOnePage ref, boolean toShow,
            LinearLayout.LayoutParams params) {
        owner = ref;
        show = toShow;
        layoutParams = params;
    }

    @Override
    public void run() {
        if (show)
            layoutParams.height = owner.pendingSpine;
        else
            layoutParams.height = 0;
        // The params must be set again, because changing the height field alone does not make the
        // view lay out anew.
        owner.bookMarkAdjustMenu.setLayoutParams(layoutParams);
    }
}
