/*
 * Resets the linked zoom view's scale to 1.0 and applies it; ZoomScaleListener posts it after a
 * pinch ends too small.
 */
package com.calrovio.epub.reader.custom;

class ResetZoomTask implements Runnable
{
	final ZoomScaleListener scaleListener;
	
	ResetZoomTask(final ZoomScaleListener sl ) { scaleListener = sl; }

	@Override 
	public void run()
	{
		scaleListener.zoomView.zoomScale = 1.0f;
		scaleListener.zoomView.applyScale(scaleListener.zoomView.zoomScale, false);
	}
}
