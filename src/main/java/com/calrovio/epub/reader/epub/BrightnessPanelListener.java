/*
 * Routes gestures on the brightness panel to the two-page reader: a tap calls
 * brightness_control_delayed_hide_stop and a long press calls cycleBrightness, both on
 * brightnessContainer, while swipes are ignored.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

import com.calrovio.epub.reader.custom.ViewEventListener;

class BrightnessPanelListener implements ViewEventListener {
    final ReflowBookTwoPage page;

    BrightnessPanelListener(ReflowBookTwoPage page_) {
        page = page_;
    }

    @Override
    public void onTap(View v) {
        page.brightness_control_delayed_hide_stop(page.brightnessContainer);
    }

    @Override
    public void onLongPress(View v) {
        page.cycleBrightness(page.brightnessContainer);
    }

    @Override
    public void onSwipe(View v, int direction) {
    }
}
