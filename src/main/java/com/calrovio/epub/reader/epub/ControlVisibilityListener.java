/*
 * Gesture listener for the owner's brightness control container: a tap calls
 * brightness_control_delayed_hide_stop, a long press calls brightnessControlDelayedHideStart on
 * that container, and swipes do nothing.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

import com.calrovio.epub.reader.custom.ViewEventListener;

class ControlVisibilityListener implements ViewEventListener {

    final ReflowBookOnePage owner;

    ControlVisibilityListener(ReflowBookOnePage ref) {
        owner = ref;
    }

    @Override
    public void onTap(View v) {
        owner.brightness_control_delayed_hide_stop(owner.brightnessControlContainer);
    }

    @Override
    public void onSwipe(View v, int type) {
    }

    @Override
    public void onLongPress(View v) {
        owner.brightnessControlDelayedHideStart(owner.brightnessControlContainer);
    }
}
