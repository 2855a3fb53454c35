package com.calrovio.epub.reader.util;

import android.graphics.Bitmap;

/**
 * holder for a bitmap and whether it came from the fallback asset
 */
public class ImageHolder
{
  /**
   * Both fields are public and set by callers. fromAsset (the bitmap is the fallback asset) starts
   * false and bitmap starts null.
   */
  public boolean fromAsset = false;
  public Bitmap bitmap = null;
}
