/*
 * One-shot pre-draw listener for the detail screen. It picks the cover size from screen density
 * and screen class, starts the cover load, and then unregisters itself.
 */
package com.calrovio.epub.opds.view;

import android.view.ViewTreeObserver;

import com.calrovio.epub.opds.download.CoverLoader;
import com.calrovio.epub.reader.entity.LayoutMetrics;
import com.calrovio.epub.reader.util.DeviceUtil;

class DetailLayoutListener implements ViewTreeObserver.OnPreDrawListener {

    final OpdsCatalogDetailedEntryView view;

    DetailLayoutListener(OpdsCatalogDetailedEntryView view) {
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        float density = DeviceUtil.getDensity(view.context2);
        view.catalogData = new LayoutMetrics();
        if (DeviceUtil.isLargeScreen(view.context2)) {
            // Sizes are in dp scaled to pixels. At density 2.0 a large screen gets 634 by 440 px,
            // and any other screen gets 424 by 294.
            view.catalogData.coverWidth = Math.round(317 * density);
            view.catalogData.coverHeight = Math.round(220 * density);
        } else {
            view.catalogData.coverWidth = Math.round(212 * density);
            view.catalogData.coverHeight = Math.round(147 * density);
        }
        CoverLoader coverLocal = new CoverLoader(view, view.messageHandler2);
        coverLocal.loadCover(view.entryInfo, view.coverImage, view.catalogData);
        // Removing the listener here keeps the cover from being reloaded on every later frame, and
        // returning true lets this frame draw.
        view.contentLayout.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
