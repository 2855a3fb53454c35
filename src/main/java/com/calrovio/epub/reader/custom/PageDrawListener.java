/*
 * Callback that receives a positioned page view and two int values.
 */
package com.calrovio.epub.reader.custom;

import android.view.View;

public interface PageDrawListener {
    void onPagePositioned(View view, int i, int i2);
}
