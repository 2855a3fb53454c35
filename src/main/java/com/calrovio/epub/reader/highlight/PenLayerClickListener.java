/*
 * Passes a click on a pen layer's memo icon on to that layer's memo icon listener, with the stored
 * start and end and the layer's data as read at click time.
 */
package com.calrovio.epub.reader.highlight;

import android.view.View;

class PenLayerClickListener implements View.OnClickListener {

    final PenLayer layer;

    private final int start;

    private final int end;

    PenLayerClickListener(PenLayer layer, int start, int end) {
        this.layer = layer;
        this.start = start;
        this.end = end;
    }

    @Override
    public void onClick(View v) {

        this.layer.penMemoIconListener.onMemoIconClick(this.start, this.end,
                this.layer.data);

    }
}
