/*
 * Shows the cfi_icon_arrow drawable in an image view and stores the decoded bitmap's pixel width
 * and height in public fields, so callers can read its size after construction.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.compassmedia.epub.reader.app.R;

public class CfiArrowImageView extends ImageView {

    public int width = 0;
    public int height = 0;

    public CfiArrowImageView(Context context) {
        super(context);

        Bitmap sourceBmp = BitmapFactory.decodeResource(getResources(), R.drawable.cfi_icon_arrow);
        width = sourceBmp.getWidth();
        height = sourceBmp.getHeight();
        setImageBitmap(sourceBmp);
    }
}
