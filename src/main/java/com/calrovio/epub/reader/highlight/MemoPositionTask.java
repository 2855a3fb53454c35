/*
 * Places a memo layout at the right edge of its pen layer's page when run, working from the
 * layer's page size, orientation, column and offsets, and then makes it visible. It reads the
 * layout's current width and height, so its positions are meaningful only after the layout has
 * been measured.
 */
package com.calrovio.epub.reader.highlight;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calrovio.epub.reader.database.AppPrefs;

class MemoPositionTask implements Runnable {

    final PenLayer layer;

    private final int yo;

    private final LinearLayout memoLayout;

    MemoPositionTask(PenLayer layer, LinearLayout layout, int yo) {
        this.layer = layer;
        this.memoLayout = layout;
        this.yo = yo;
    }

    @Override
    public void run() {

        PositionedLayoutParams params = (PositionedLayoutParams) this.memoLayout
                .getLayoutParams();

        // Lifts the layout by about 92% of its height above yo; e.g. a height of 100 gives 92, so
        // yo 500 yields y 408.
        int y = yo - (int) (this.memoLayout.getHeight() * 0.9230769f);

        // Outside page config 4, a position above the top is clamped to 0.
        if (AppPrefs.getPageConfig(layer.context) != 4 && y <= 0) {
            y = 0;
        }

        if ((AppPrefs.getPageConfig(layer.context) == 4)
                && (layer.orientation != 3)) {

            if (layer.orientation == 3) {
                params.left = (layer.pageWidth - memoLayout.getWidth())
                        + layer.offsetX;
                params.top = y;
            }
            else {
                params.left = (layer.pageWidth - memoLayout.getWidth());
                params.top = y + layer.offsetY;
            }
        }
        else {
            if (layer.orientation == 3) {
                params.left = (layer.pageWidth - memoLayout.getWidth());
                // Vertical layout stacks columns, so columnIndex 3 with pageHeight 800 adds 1600
                // to top.
                params.top = y + (layer.pageHeight * (layer.columnIndex - 1));
            }
            else {
                // Otherwise columns sit side by side, so columnIndex 2 with pageWidth 600 adds 600
                // to left.
                params.left = (layer.pageWidth - memoLayout.getWidth())
                        + layer.pageWidth * (layer.columnIndex - 1);
                params.top = y;
            }
        }
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.memoLayout.setLayoutParams(params);
        this.memoLayout.setVisibility(View.VISIBLE);
    }
}
