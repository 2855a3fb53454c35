/*
 * Places the reader settings popup just below its anchor, right-aligned with the anchor's right
 * edge. It then sizes the font controls from the size label and keeps the popup above rootBottom.
 * It reads the measured size of popupView, so it must run after that view has been measured.
 */
package com.calrovio.epub.reader.epub;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.compassmedia.epub.reader.app.R;

/**
 * This procedure shows the reader popup below its anchor
 * and resizes its font list.
 *
 */
class MenuPositionTask implements Runnable {
 
    final ReaderSettingsPopup owner;
 
    private final int[] anchorPosition;
    private final View anchor;
    private final int rootLeft;
    private final int rootBottom;
 
    MenuPositionTask(ReaderSettingsPopup owner, int[] anchorPosition, View anchor,
             int rootLeft, int rootBottom) {
         this.owner = owner;
         this.anchorPosition = anchorPosition;
         this.anchor = anchor;
         this.rootLeft = rootLeft;
         this.rootBottom = rootBottom;
    }
 
    /**
     * x is the anchor's right edge minus the popup width, less rootLeft; e.g. anchor at 300 with
     * width 100, popup 250 and rootLeft 0 give 150.
     */
    @Override
    public void run() {
    	// Calculate the proper positions!
        int proper_x = anchorPosition[0] + anchor.getWidth() - owner.popupView.getMeasuredWidth() - rootLeft;
        int proper_y = anchorPosition[1] + anchor.getHeight();
        
        // Dismissing first lets showAtLocation place the window afresh.
        owner.popupWindow.dismiss();
        owner.popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Center);
        owner.popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, proper_x, proper_y);
        
        ViewGroup.LayoutParams param1 = owner.fontTypeSelectedButton.getLayoutParams();
        param1.width = owner.fontTypeSizeLabel.getWidth();
        owner.fontTypeSelectedButton.setLayoutParams(param1);
        
        ViewGroup.LayoutParams param = owner.fontListContainer.getLayoutParams();
        param.width = owner.fontTypeSizeLabel.getWidth();
        // The font list is as wide as the label and six label heights tall.
        param.height = owner.fontTypeSizeLabel.getHeight() * 6;
        owner.fontListContainer.setLayoutParams(param);
        
        // If the bottom would pass rootBottom, the popup moves up so its bottom sits on
        // rootBottom, but not above 0; e.g. y 900, height 300 and rootBottom 1000 give 700.
        if ((proper_y + owner.popupView.getMeasuredHeight()) > rootBottom) {
        	proper_y = rootBottom - owner.popupView.getMeasuredHeight();
        	if (proper_y < 0) {
        		proper_y = 0;
        	}
            owner.popupWindow.update(proper_x, proper_y, owner.popupView.getMeasuredWidth(), owner.popupView.getMeasuredHeight());
        }
    }
}
