/*
 * Runnable that moves a shown MediaOverlayMenu popup to its final place once the menu has a
 * measured size. The popup's right edge lines up with the anchor's right edge less an offset, its
 * top sits just below the anchor, and it moves up if it would pass the bottom of the screen.
 */
package com.calrovio.epub.reader.epub;

import android.view.Gravity;
import android.view.View;

import com.compassmedia.epub.reader.app.R;

class PopupPositioner implements Runnable {

    final MediaOverlayMenu owner;

    private final int[] location;

    private final View anchor;

    private final int offset;

    private final int screenHeight;

    PopupPositioner(MediaOverlayMenu ref, int[] location, View anchor, int offset, int screenHeight) {
        owner = ref;
        this.location = location;
        this.anchor = anchor;
        this.offset = offset;
        this.screenHeight = screenHeight;
    }

    @Override
    public void run() {
        // Example: location[0]=300, anchor width 50, menu width 200, offset 10 gives x = 300 + 50
        // - 200 - 10 = 140.
        int x = location[0] + anchor.getWidth() -  owner.menuView.getMeasuredWidth() - offset;

        // place the popup right below the anchor
        int y = location[1] + anchor.getHeight();

        // The popup is dismissed and shown again rather than updated, so the new animation style
        // takes effect.
        owner.popupWindow.dismiss();

        owner.popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Center);
        owner.popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

        // move the popup up if its bottom passes the screen height
        final int bottomY = y + owner.menuView.getMeasuredHeight();
        if(bottomY > screenHeight) {
            // Example: screenHeight 1000, menu height 300 and y 800 give a bottom of 1100, so the
            // popup moves to y 700. A menu taller than the screen is pinned at 0.
            int height = screenHeight - owner.menuView.getMeasuredHeight();
            if(height < 0)
                height = 0;
            owner.popupWindow.update(x, height, owner.menuView.getMeasuredWidth(), owner.menuView.getMeasuredHeight());
        }
    }
}
