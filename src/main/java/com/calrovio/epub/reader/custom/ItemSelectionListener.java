/*
 * Reports a selection with the new and old index, an x position, the chosen BookItem and the
 * earlier scroll.
 */
package com.calrovio.epub.reader.custom;

import android.view.View;

import com.calrovio.epub.reader.entity.BookItem;

public interface ItemSelectionListener {
    void onItemSelected(View parentView, int selectedIndex, int previousIndex,
                               int x, BookItem bookItem, int previousScroll);
}
