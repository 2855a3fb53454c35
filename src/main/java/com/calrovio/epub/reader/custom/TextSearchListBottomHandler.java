/*
 * Resizes TextSearchListBottom's root view by message: arg1 1 restores originalHeight, arg1 2 sets
 * height 0, and any other value changes nothing.
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.os.Message;

class TextSearchListBottomHandler extends Handler {
    final TextSearchListBottom listBottom;

    TextSearchListBottomHandler(TextSearchListBottom textSearchListBottom) {
        super();
        this.listBottom = textSearchListBottom;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.arg1 == 1) {
            this.listBottom.layoutParams.height = this.listBottom.originalHeight;
            // The params are set again because changing the height field alone does not make the
            // view lay out anew.
            this.listBottom.rootView.setLayoutParams(this.listBottom.layoutParams);
        } else if (msg.arg1 == 2) {
            this.listBottom.layoutParams.height = 0;
            this.listBottom.rootView.setLayoutParams(this.listBottom.layoutParams);
        }
    }
}
