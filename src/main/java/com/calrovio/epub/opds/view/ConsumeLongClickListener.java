/*
 * Long-click listener that returns true for every long press, so the event counts as handled and
 * no default long-click handling follows.
 */
package com.calrovio.epub.opds.view;

import android.view.View;

class ConsumeLongClickListener implements View.OnLongClickListener {

    final OpdsCatalogDetailedEntryView view;

    ConsumeLongClickListener(OpdsCatalogDetailedEntryView view) {
        this.view = view;
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }
}
