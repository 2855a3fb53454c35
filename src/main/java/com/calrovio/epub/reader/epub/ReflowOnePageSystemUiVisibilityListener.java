/*
 * Keeps the reading page's content layout in low-profile system UI mode while the window is
 * fullscreen, and visible otherwise, reapplying this on each system UI visibility change.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.WindowManager;

class ReflowOnePageSystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    /**
     * The owner supplies both the window whose flags are read and the layout whose system UI
     * visibility is set.
     */
    final ReflowBookOnePage owner;

    ReflowOnePageSystemUiVisibilityListener(ReflowBookOnePage ref) {
        owner = ref;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // The visibility argument is ignored. The window's FLAG_FULLSCREEN alone decides between
        // low profile and visible.
        if((owner.getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            owner.contentsLayout
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            owner.contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
