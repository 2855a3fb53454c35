/*
 * Keeps at most one SelectionPenLayer attached to the WebViewMain. showPenLayer first removes any
 * existing layer's container. It then builds a new layer from the page, book and zoom arguments
 * and the web view's current scroll offsets, initializes it, and adds its container as a child of
 * the web view. clearPenLayer detaches the current container and drops the reference.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;

import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.main.WebViewMain;

public class SelectionPenController {

	private Context context = null;
	protected WebViewMain webView = null;
	
	private float penScale = 0;
	
	public SelectionPenLayer penLayer = null;
	
	public SelectionPenController(Context context, WebViewMain webView) {
		this.context = context;
		this.webView = webView;
	}
	
	/**
	 * With no layer present, this only sets penLayer to null.
	 */
	public void clearPenLayer() {
		if (this.penLayer != null) {
			this.webView.removeView(this.penLayer.container);
		}
		this.penLayer = null;
	}
	
	public void showPenLayer(String startEndIndex, EntityBookInfo book, int pageIndex, int realPageIndex, int scale, int index, float zoomLevel, int penMode) {
		clearPenLayer();
		// column = the book's current page, orientation = its page spread, as PenLayerManager.addLayer
		this.penLayer = new SelectionPenLayer(this.context, pageIndex, realPageIndex, startEndIndex, book.pageIndex, zoomLevel, book.pageSpread, scale, index, penMode, this.webView.getScrollX(), this.webView.getScrollY());
		// The layer is initialized before its container is added to the web view.
		this.penLayer.initialize();
		this.webView.addView(this.penLayer.container);
	}
}
