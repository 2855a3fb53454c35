/*
 * Two shared, mutable static bitmap slots, both null at class load.
 */
package com.calrovio.epub.reader.config;

import android.graphics.Bitmap;

public class Bitmaps {

    public static Bitmap coverBitmap = null;
    public static Bitmap thumbnailBitmap = null;
}
