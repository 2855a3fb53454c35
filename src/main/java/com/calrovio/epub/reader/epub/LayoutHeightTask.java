/*
 * Runnable that shows or hides the adjustBookMarkOn view by setting its height.
 */
package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

class LayoutHeightTask implements Runnable {
    final FixedLayoutBookOnePage bookPage;
    private final boolean kind;
    private final LinearLayout.LayoutParams layoutParams;

    LayoutHeightTask(FixedLayoutBookOnePage onePage, boolean mode, LinearLayout.LayoutParams params) {
        bookPage = onePage;
        kind = mode;
        layoutParams = params;
    }

        /*依显示状态把版面高度设为顶部面版的高度或0*/
    @Override
    public void run() {
        if(kind){
            layoutParams.height = bookPage.topPanelHeight;
        }
        else{
            layoutParams.height = 0;
        }
        // The params object passed in is changed in place and applied again, so its height is what
        // the view receives.
        bookPage.adjustBookMarkOn.setLayoutParams(layoutParams);
    }
}
