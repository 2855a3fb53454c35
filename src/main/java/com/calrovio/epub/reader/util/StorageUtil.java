package com.calrovio.epub.reader.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil
{
  /**
   * check external storage available for use
   * 
   * @return true for available
   */
  public static boolean isExternalStorageMounted()
  {
    final String external = Environment.getExternalStorageState();
    // A read-only mount counts as not available.
    if (external.equals(Environment.MEDIA_MOUNTED))
    {
      return true;
    }
    return false;
  }

  /**
   * check external StorageDirectory appears to have spare space
   * 
   * @return available volume. 0 if external storage is not mounted
   */
  public static long getAvailableExternalBytes()
  {
    long size = 0;
    if (isExternalStorageMounted())
    {
      final File path = Environment.getExternalStorageDirectory();
      final StatFs stat = new StatFs(path.getPath());
      // The long cast comes first, so 4096-byte blocks times 1,000,000 gives 4,096,000,000 without
      // int overflow.
      size = (long) stat.getBlockSize() * stat.getAvailableBlocks();
    }
    return size;
  }
}
