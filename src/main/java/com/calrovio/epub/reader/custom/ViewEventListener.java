/*
 * Receives long-press, swipe (with a direction code) and tap events for a view.
 */
package com.calrovio.epub.reader.custom;

import android.view.View;

public interface ViewEventListener {

    void onLongPress(View view);

    void onSwipe(View view, int direction);

    void onTap(View view);

}
