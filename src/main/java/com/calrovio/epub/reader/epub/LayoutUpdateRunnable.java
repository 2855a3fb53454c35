/*
 * Posted task that settles the two-page layout: while a menu action is pending it unlocks gestures
 * on the cleanupWebViews and right views. Otherwise animate hides the menus, and animate also
 * clears the return buttons.
 */
package com.calrovio.epub.reader.epub;

class LayoutUpdateRunnable implements Runnable {
    final ReflowBookTwoPage page;
    private final boolean animate;

    LayoutUpdateRunnable(ReflowBookTwoPage page_, boolean animate_) {
        page = page_;
        animate = animate_;
    }

    @Override
    public void run() {
        if (page.menuActionPending) {
            page.cleanupWebViews().gestureLocked = false;
            page.rightWebView().gestureLocked = false;
        }
        if (!page.menuActionPending && animate) {
            page.hideMenus();
        }
        if (animate) page.clearReturnButtons();
    }
}
