/*
 * Forwards touch-down positions to the layer's sendTouchPosition only while Counters.loading is
 * true, otherwise doing nothing.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.Counters;

class ReflowLayerTouchListener implements View.OnTouchListener{
	final ReflowMediaLayer mediaLayer;

	ReflowLayerTouchListener(ReflowMediaLayer pDoc){
		mediaLayer = pDoc;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ((event.getAction() == MotionEvent.ACTION_DOWN) && (Counters.loading)) {
			mediaLayer.sendTouchPosition(v, event.getX(), event.getY());
		}
		// The touch is never consumed, so later handling of the same event continues.
		return false;
	}
}
