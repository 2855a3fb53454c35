/*
 * Span that underlines a passage in a single color, used by MemoListAdapter for color 100. The
 * colored underline is requested through reflection on TextPaint.
 */
package com.calrovio.epub.reader.adapter;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

final class UnderlineStyleSpan extends CharacterStyle
        implements
        UpdateAppearance {
    final MemoListAdapter adapter;
    private final int color;

    public UnderlineStyleSpan(MemoListAdapter adapter, int color) {

        this.adapter=adapter;
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        try {

            // set underline color and thickness size.
            TextPaint.class.getMethod("setUnderlineText", int.class, float.class)
                    .invoke(ds, color, 2.0f);

        } catch (Exception e) {
            // Any failure to find or invoke the two-argument method ends here: the underline is
            // still drawn, but in the paint's own text color.
            ds.setUnderlineText(true);
        }
    }
}
