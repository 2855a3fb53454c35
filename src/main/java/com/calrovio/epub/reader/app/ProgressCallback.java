package com.calrovio.epub.reader.app;

import android.content.Context;

/**
 * Callback invoked with the previous version code when the app version has changed.
 */
public abstract class ProgressCallback {
    /**
     * progress receives the previous version code, not a percentage.
     */
    public abstract void onProgress(Context context, int progress);
}
