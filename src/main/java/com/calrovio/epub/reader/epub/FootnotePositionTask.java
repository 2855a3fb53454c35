package com.calrovio.epub.reader.epub;

import android.view.View;
import android.widget.LinearLayout;

import com.calrovio.epub.reader.highlight.PopupBase;
import com.calrovio.epub.reader.util.DeviceUtil;

/**
 * Adjusts the height of the footnote popup body and moves the popup
 * so that it fits on the screen.
 *
 */
class FootnotePositionTask implements Runnable {
 
    final FootnotePopup popup;
 
    private final int height;
    private final int screen_height;
    private final int screen_width;

    private final int right_x;
    private final int left_x;
    private final int top_y;
    private final int bottom_y;
    
 
    /**
     * Constructor.
     * @param popup
     * @param height height to adjust
     * @param screen_height current (screen) height
     * @param screen_width current (screen) width
     * @param right_x x-axis coordinate of the right edge
     * @param left_x x-axis coordinate of the left edge
     * @param top_y y-axis coordinate of the top edge
     * @param bottom_y y-axis coordinate of the bottom edge
     */
    FootnotePositionTask(FootnotePopup popup, int height, int screen_height, int screen_width,
    		int right_x, int left_x,
    		int top_y, int bottom_y) {
        this.popup = popup;
 
        this.height = height;
        this.screen_height = screen_height;
        this.screen_width = screen_width;
        this.right_x = right_x;
        this.left_x = left_x;
        this.top_y = top_y;
        this.bottom_y = bottom_y;
        
    }

    /**
     * Perform resizing of the popup based on the available space.
     */
    @Override
    public void run() {
        // The height is clamped to between 110 dp and 80% of the screen height. At density 2 on a
        // 1920 px screen, 100 becomes 220 and 2000 becomes 1536.
        int important_constraint_y = height;
        // min height to show
        int min_height = (int)(110 * DeviceUtil.getDensity(((PopupBase) popup).context));
        // max height to show
        int max_height = (int)(screen_height * 0.8F);
        // Constraint so that it is within limit
        important_constraint_y = (important_constraint_y >= max_height)? max_height : (important_constraint_y >= min_height)? important_constraint_y : min_height;
        // update absolute body height
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) popup.bodyLayout.getLayoutParams();
        lp.height = important_constraint_y;
        popup.bodyLayout.setLayoutParams(lp);
        
        int width = popup.bodyLayout.getWidth();
        // The popup moves only when it doesn't fit right of the target. It tries left of the
        // target, then below, then above, and finally right at the bottom edge.
        if((screen_width - right_x) < width) {
        	if(left_x >= width) {
        		popup.popupWindow.update(left_x - width, top_y, width, important_constraint_y);
        	}
        	else if((screen_height - bottom_y) >= important_constraint_y) {
        		popup.popupWindow.update(left_x, bottom_y, width, important_constraint_y);
        	}
        	else if(top_y >= important_constraint_y) {
        		popup.popupWindow.update(left_x, top_y - important_constraint_y, width, important_constraint_y);
        	}
        	else {
        		popup.popupWindow.update(right_x, bottom_y, width, important_constraint_y);
        	}
    	}
        
        // Revealed only after the resize, so the unsized popup is never seen.
        popup.popupView.setVisibility(View.VISIBLE);
    }
}
