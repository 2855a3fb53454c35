/*
 * Resets the curl view to view mode 2 with zero margins whenever the curl view reports a new page
 * size.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.curl.PageSizeListener;

class CurlViewModeResetter implements PageSizeListener {
    final ReflowBookTwoPage page;

    CurlViewModeResetter(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void onPageSizeChanged(int width, int height) {
        // Mode 2 is the mode CurlPageRenderer.fillPage handles by giving the curl page the right
        // half.
        page.curlView.setViewMode(2);
        page.curlView.setMargins(0.0F, 0.0F, 0.0F, 0.0F);
    }
}
