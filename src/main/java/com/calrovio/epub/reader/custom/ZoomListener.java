/*
 * Callbacks given a zoom ratio and pivot while zooming and at its end.
 */
package com.calrovio.epub.reader.custom;

public abstract interface ZoomListener {
	public abstract void onZoomChanged(float zoomRatio, float pivotX, float pivotY);

	public abstract void onZoomEnded(float zoomRatio, float pivotX, float pivotY);
}
