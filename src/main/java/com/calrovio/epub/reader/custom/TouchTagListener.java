/*
 * Touch listener for selection handles: on ACTION_DOWN it calls handleLongPress and then records
 * the view's Integer tag as handleSide. Every other action returns false.
 */
package com.calrovio.epub.reader.custom;

import android.view.MotionEvent;
import android.view.View;

class TouchTagListener implements View.OnTouchListener {
    final ReflowWebView webView;

    TouchTagListener(ReflowWebView view) {
        this.webView = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            result = this.webView.handleLongPress(v);
            // Every handle view must carry an Integer tag. handleLongPress runs before handleSide
            // changes, so it sees the previous side.
            this.webView.handleSide = (Integer) v.getTag();
        }
        return result;
    }
}
