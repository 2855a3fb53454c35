/*
 * Runs the action picked from a highlight's pen menu, using the highlight, bounds, text and note
 * captured when the menu was built. While the web view reports MathML, actions 1 to 3 are refused
 * with a toast and memoPopup is closed. Otherwise action 1 re-highlights, action 2 removes and
 * action 3 opens the memo editor. Search, dictionary, share and copy go straight to the web view.
 * After every action except the early return in action 1, pendingDismiss and highlightOpen are
 * cleared.
 */
package com.calrovio.epub.reader.custom;

import android.graphics.Rect;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.HighlightRange;
import com.calrovio.epub.reader.highlight.PenLayer;
import com.calrovio.epub.reader.highlight.PenMenuActionListener;
import com.calrovio.epub.reader.util.DialogUtil;

class HighlightMenuCallback implements PenMenuActionListener {
    private final Rect bounds;
    /**
     * Chooses which branch is taken in actions 1 and 3.
     */
    private final boolean fromSelection;
    private final AnnotationEntity highlight;
    private final String note;
    private final String text;
    final ReflowWebView webView;

    HighlightMenuCallback(ReflowWebView view, boolean isFromSelect, AnnotationEntity entity, Rect
            rect, String text, String note) {
        this.webView = view;
        this.fromSelection = isFromSelect;
        this.highlight = entity;
        this.bounds = rect;
        this.text = text;
        this.note = note;
    }

    @Override
    public void onAction(int action) {
        switch (action) {
            case 1:
                if (this.webView.getWebviewHaveMathML()) {
                    DialogUtil.showShortToast(this.webView.context, R.string
                            .highlight_memo_bookmark_can_use_after_mathml_optimization);
                    this.webView.memoPopup.dismiss();
                } else {
                    // Outside the fromSelection path, the selected range is sent to the native
                    // layer with the current color and htmlUnitWidth before the popup opens. When
                    // nativeDisabled is set, the method returns here and leaves pendingDismiss and
                    // highlightOpen untouched.
                    if (!this.fromSelection) {
                        if (this.webView.nativeDisabled) {
                            return;
                        }
                        this.webView.jniCalrovioLongPressMove(this.webView.overlayView, this.webView
                                .selectionRect.left, this.webView.selectionRect.top, this.webView
                                .selectionRect.right, this.webView.selectionRect.bottom, 1, 0, this
                                .webView.bookInfo.pageSpread, 1, this.webView
                                .highlightColor, this.webView.htmlUnitWidth);
                    }
                    this.webView.sendPageMessage(1);
                    this.webView.showHighlightPopup(this.highlight, this.bounds, this.text, this
                            .note, this.fromSelection);
                }
                break;
            case 2:
                if (this.webView.getWebviewHaveMathML()) {
                    DialogUtil.showShortToast(this.webView.context, R.string
                            .highlight_memo_bookmark_can_use_after_mathml_optimization);
                    this.webView.memoPopup.dismiss();
                } else {
                    // Removes the record and then repaints the overlay, so the removed highlight
                    // disappears from the screen.
                    this.webView.removeHighlight(this.highlight);
                    this.webView.sendPageMessage(1);
                    this.webView.overlayView.postInvalidate();
                }
                break;
            case 3:
                if (this.webView.getWebviewHaveMathML()) {
                    DialogUtil.showShortToast(this.webView.context, R.string
                            .highlight_memo_bookmark_can_use_after_mathml_optimization);
                    this.webView.memoPopup.dismiss();
                } else {
                    if (this.fromSelection) {
                        // If the highlight has no matching pen layer, only page message 0 is sent;
                        // the break still lets the flags at the end be cleared.
                        int idx = this.webView.indexOfPenLayer(this.highlight.getHighlightId());
                        if (idx == -1) {
                            this.webView.sendPageMessage(0);
                            break;
                        }
                        PenLayer layer = (PenLayer) this.webView.highlightManager.layers.get(idx);
                        // Pen kind 1 keys its note by layerNoteKey; every other kind uses noteKey.
                        if (layer.penKind == 1) {
                            this.webView.selectedNoteKey = this.highlight.layerNoteKey;
                        } else {
                            this.webView.selectedNoteKey = this.highlight.noteKey;
                        }
                        // selectionRect spans from the first rect's left edge at its vertical
                        // midpoint to the last rect's right edge at its midpoint, divided by
                        // pixelScale. The layer must hold at least one rect. Example: a first rect
                        // with top 100 and bottom 140 has midpoint 120, and with pixelScale 2 the
                        // top becomes 60.
                        int size = layer.scaledRects.size();
                        int height32 = (((HighlightRange) layer.scaledRects.get(0)).top + (((HighlightRange)
                                layer.scaledRects.get(0)).bottom + 0)) / 2;
                        int height33 = (((HighlightRange) layer.scaledRects.get(size - 1)).top + (((HighlightRange)
                                layer.scaledRects.get(size - 1)).bottom + 0)) / 2;
                        this.webView.selectionRect.set((((HighlightRange) layer.scaledRects.get(0)).left + 0) /
                                this.webView.pixelScale, height32 / this.webView.pixelScale, (((HighlightRange) layer
                                .scaledRects.get(size - 1)).right + 0) / this.webView.pixelScale, height33 /
                                this.webView.pixelScale);
                        // tapStartY is passed as both positions, and the highlight's id goes along
                        // with selectedNoteKey.
                        this.webView.openMemoEditor((int) this.webView.tapStartY, (int) this.webView
                                .tapStartY, false, this.webView.selectedNoteKey, this.highlight
                                .getHighlightId());
                    } else {
                        // On this path the editor opens later through highlightLoadHandler, which
                        // calls openMemoEditor with these two ints and the key, plus true and an
                        // empty string.
                        Message message = this.webView.highlightLoadHandler.obtainMessage();
                        message.obj = this.webView.selectedNoteKey;
                        message.arg1 = (int) this.webView.tapStartY;
                        message.arg2 = (int) this.webView.tapStartY;
                        this.webView.highlightLoadHandler.sendMessage(message);
                    }
                    this.webView.sendPageMessage(0);
                }
                break;
            case 4:
            case 5:
                // PenMenuPopup's search (4) and dictionary (5) go to the reader with the text.
                this.webView.dispatchSearch(this.webView.bookInfo.spinePage, action, 0, this.text);
                this.webView.sendPageMessage(1);
                break;
            case 6:
                // Share (6) and copy (7) act on selectedNoteKey rather than the highlight passed
                // in, then send page message 1.
                this.webView.shareHighlightText(this.webView.selectedNoteKey, false);
                this.webView.sendPageMessage(1);
                break;
            case 7:
                this.webView.copyHighlightText(this.webView.selectedNoteKey, false);
                this.webView.sendPageMessage(1);
                break;
            default:
                break;
        }
        this.webView.pendingDismiss = false;
        this.webView.highlightOpen = false;
    }
}
