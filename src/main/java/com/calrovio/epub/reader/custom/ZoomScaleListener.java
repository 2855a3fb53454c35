/*
 * Applies pinch gestures to an ImageZoomView's zoomScale and matrix, keeping the scale between
 * minZoom and maxZoom. When a gesture ends below 1/fitScale, it schedules a reset to scale 1.
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.view.ScaleGestureDetector;

class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
	final ImageZoomView zoomView;
	
	ZoomScaleListener(final ImageZoomView sc) { zoomView = sc; }
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		// Touch mode 2 stops the one-finger pan branch of the touch listener while a pinch is in
		// progress.
		zoomView.touchMode = 2;
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		float mScaleFactor = detector.getScaleFactor();
		float prevScale = zoomView.zoomScale;
		zoomView.zoomScale *= mScaleFactor;

		// When the scale is clamped, the factor becomes the ratio that lands exactly on the limit:
		// scale 3 with factor 1.5 and max 4 gives 4/3.
		if(zoomView.zoomScale > zoomView.maxZoom)
		{
			zoomView.zoomScale = zoomView.maxZoom;
			mScaleFactor = zoomView.maxZoom / prevScale;
		}
		else if(zoomView.zoomScale < zoomView.minZoom)
		{
			zoomView.zoomScale = zoomView.minZoom;
			mScaleFactor = zoomView.minZoom / prevScale;
		}
		
		// While the scaled content fits the view in either dimension, the zoom pivots on the view
		// centre instead of on the fingers.
		if( (zoomView.displayWidth * zoomView.zoomScale) <= zoomView.viewWidth || (zoomView.displayHeight * zoomView.zoomScale) <= zoomView.viewHeight )
			zoomView.matrix.postScale(mScaleFactor, mScaleFactor, zoomView.viewWidth / 2, zoomView.viewHeight / 2);
		else
			zoomView.matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
		
		zoomView.fitTranslation();
		
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		// With fitScale 2, for example, any final scale below 0.5 is reset to 1 after 100 ms.
		if(zoomView.zoomScale < (1.0f / zoomView.fitScale))
		{
			Handler h = new Handler();
			h.postDelayed(new ResetZoomTask(this), 100);
		}
	}
}
