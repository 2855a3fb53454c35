package com.calrovio.epub.reader.util;

import android.graphics.Bitmap;

/**
 * holder for a bitmap and whether it has been loaded
 */
public class ImageHolder
{
  /**
   * Both fields are public and set by callers. loaded starts false and bitmap starts null.
   */
  public boolean loaded = false;
  public Bitmap bitmap = null;
}
