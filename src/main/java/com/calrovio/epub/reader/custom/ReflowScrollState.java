/*
 * Holds a page index and a zoom value together with the ReflowWebView they belong to.
 */
package com.calrovio.epub.reader.custom;

public class ReflowScrollState {
    final ReflowWebView reflowView;
    public int pageIndex = 0;
    public float zoom = 0f;

    ReflowScrollState(ReflowWebView reflowWebView, int pageIndex, float zoom) {
        this.reflowView = reflowWebView;
        this.pageIndex = pageIndex;
        this.zoom = zoom;
    }
}
