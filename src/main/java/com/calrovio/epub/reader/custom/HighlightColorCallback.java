/*
 * Applies a color picked from the highlight palette to the pen layer the user has selected. It
 * finds that layer's saved record by dataId, changes the layer's color and redraws it, then
 * remembers the color as the last used one. It then saves the record and passes the color to the
 * native layer. Whatever the outcome, it ends by sending the SMIL handler message and clearing
 * pendingDismiss and selectionOpen.
 */
package com.calrovio.epub.reader.custom;

import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.HighlightRange;
import com.calrovio.epub.reader.highlight.ColorSelectListener;
import com.calrovio.epub.reader.highlight.PenLayer;

class HighlightColorCallback implements ColorSelectListener {
    final ReflowWebView webView;

    HighlightColorCallback(ReflowWebView view) {
        this.webView = view;
    }

    @Override
    public void onColorSelected(int color) {
        // Only 0 to 5 and 100 pass through unchanged; any other value becomes -1, which skips the
        // whole update below.
        int resolved;
        switch (color) {
            case 0:
                resolved = 0;
                break;
            case 1:
                resolved = 1;
                break;
            case 2:
                resolved = 2;
                break;
            case 3:
                resolved = 3;
                break;
            case 4:
                resolved = 4;
                break;
            case 5:
                resolved = 5;
                break;
            case 100:
                resolved = 100;
                break;
            default:
                resolved = -1;
                break;
        }
        // The update needs a selected layer index. A position of -1 means no saved record matches
        // the layer's dataId, and then nothing is changed.
        if (this.webView.selectedLayerIndex >= 0 && resolved != -1) {
            int position = this.webView.findHighlightPosition(((PenLayer) this.webView
                    .highlightManager.layers.get(this.webView.selectedLayerIndex)).dataId);
            if (position != -1) {
                ((PenLayer) this.webView.highlightManager.layers.get(this.webView.selectedLayerIndex)).penColor = resolved;
                // With a page bitmap, the per-rect caches are dropped so the overlay repaints them
                // in the new color on its next draw; without one, the layer redraws its pens
                // itself.
                if (this.webView.pageBitmap != null) {
                    int size = ((PenLayer) this.webView.highlightManager.layers.get(this
                            .webView.selectedLayerIndex)).scaledRects.size();
                    for (int i = 0; i < size; i++) {
                        ((HighlightRange) ((PenLayer) this.webView.highlightManager.layers.get(this
                                .webView.selectedLayerIndex)).scaledRects.get(i)).cache = null;
                    }
                    this.webView.overlayView.postInvalidate();
                } else {
                    ((PenLayer) this.webView.highlightManager.layers.get(this
                            .webView.selectedLayerIndex)).redrawPens();
                }
                this.webView.highlightColor = resolved;
                AppPrefs.setLastUsedHighlightColor(this.webView.context, resolved);
                // The record at the same position takes the new color and is saved through
                // memoLoader (insertBookmark stores a pen's color) before the native layer is
                // updated.
                AnnotationEntity highlight = (AnnotationEntity) this.webView.highlightMemos.get(position);
                highlight.color = resolved;
                this.webView.memoLoader.insertBookmark(highlight);
                this.webView.applyPenColor(this.webView.overlayView, ((PenLayer) this.webView
                        .highlightManager.layers.get(this.webView.selectedLayerIndex)).dataId, resolved);
            }
        }
        // These lines run on every call, including for an ignored color or a missing record, so
        // the popup state is always reset.
        this.webView.sendSmilHandlerMessage();
        this.webView.pendingDismiss = false;
        this.webView.selectionOpen = false;
    }
}
