/*
 * Its onProgress ignores both arguments, so the launcher's version-change report has no effect.
 */
package com.calrovio.epub.reader.app;

import android.content.Context;

/**
 * Callback that does nothing.
 */
public final class NoOpProgressCallback extends ProgressCallback {
    @Override
    public void onProgress(Context context, int progress) {
    }
}
