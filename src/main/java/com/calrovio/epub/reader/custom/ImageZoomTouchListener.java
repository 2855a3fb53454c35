/*
 * Turns touch events into panning and click handling on an ImageZoomView, sharing that view's
 * matrix, touch points and touchMode field. Each event first goes to the view's scale detector. A
 * one-finger drag then posts translations to the matrix, and the matrix is applied to the image
 * after every event.
 */
package com.calrovio.epub.reader.custom;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

class ImageZoomTouchListener implements View.OnTouchListener
{
	final ImageZoomView zoomView;
	
	ImageZoomTouchListener(final ImageZoomView sc)
	{
		zoomView = sc;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
	
		// Feeding the detector first lets a pinch set touchMode to 2, which stops the pan branch
		// below from running.
		zoomView.scaleDetector.onTouchEvent(event);
		
		PointF curr = new PointF(event.getX(), event.getY());

		switch(event.getActionMasked()) 
		{
			case MotionEvent.ACTION_DOWN:
				zoomView.lastTouch.set(curr);
				zoomView.startTouch.set(zoomView.lastTouch);
				zoomView.touchMode = 1;
			break;

			case MotionEvent.ACTION_MOVE:
			{
				if(zoomView.touchMode == 1)
				{
					float deltaX = curr.x - zoomView.lastTouch.x;
					float deltaY = curr.y - zoomView.lastTouch.y;
					// Each delta is computed with the view size and the scaled content size; for
					// example, content 400 wide at zoomScale 1.5 is passed as 600.
					float fixTransX = zoomView.clampIfFits(deltaX, zoomView.viewWidth, zoomView.displayWidth * zoomView.zoomScale);
					float fixTransY = zoomView.clampIfFits(deltaY, zoomView.viewHeight, zoomView.displayHeight * zoomView.zoomScale);
					zoomView.matrix.postTranslate(fixTransX, fixTransY);
					zoomView.fitTranslation();
					zoomView.lastTouch.set(curr.x, curr.y);
				}
			} break;

			case MotionEvent.ACTION_UP:
			{
				if((int) Math.abs(curr.x - zoomView.startTouch.x) < 3 && (int) Math.abs(curr.y - zoomView.startTouch.y) < 3)
					zoomView.touchTracker.registerClick();
				zoomView.onTapAction(0.0f, 0.0f);
				
				zoomView.touchMode = 0;
				
				int xDiff = (int) Math.abs(curr.x - zoomView.startTouch.x);
				int yDiff = (int) Math.abs(curr.y - zoomView.startTouch.y);
				
				// A release within 3 pixels of the touch-down point on both axes counts as a
				// click.
				if( xDiff < 3 && yDiff < 3)
					zoomView.performClick();
			} break;

			case MotionEvent.ACTION_POINTER_UP:
				zoomView.touchMode = 0;
			break;
		}

		// The matrix is reapplied here, so changes made by the pinch detector during this event
		// also reach the image.
		zoomView.setImageMatrix(zoomView.matrix);

		return true;
	}
}
