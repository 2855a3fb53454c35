/*
 * Keeps the system bars in step with the window: each visibility change checks whether the window
 * has FLAG_FULLSCREEN. If it does, the contents layout requests low-profile system bars; otherwise
 * it requests fully visible ones.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.WindowManager;

class TwoPageSystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    final ReflowBookTwoPage page;

    TwoPageSystemUiVisibilityListener(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        boolean isFullscreen = (page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;

        if (isFullscreen) {
            page.contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            page.contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
