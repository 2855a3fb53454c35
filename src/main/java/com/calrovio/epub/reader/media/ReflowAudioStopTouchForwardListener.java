/*
 * While Counters.loading is true, reports each touch-down on the view it is attached to through
 * the layer's sendTouchPosition, using view-relative coordinates.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.Counters;

class ReflowAudioStopTouchForwardListener implements View.OnTouchListener {
	final ReflowMediaLayer mediaLayer;
	
	ReflowAudioStopTouchForwardListener(ReflowMediaLayer mediaLayer){
		this.mediaLayer = mediaLayer;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ((event.getAction() == MotionEvent.ACTION_DOWN) && (Counters.loading)) {
			mediaLayer.sendTouchPosition(v, event.getX(), event.getY());
		}
		// False lets the view's own handling, such as click detection, still run.
		return false;
	}
}
