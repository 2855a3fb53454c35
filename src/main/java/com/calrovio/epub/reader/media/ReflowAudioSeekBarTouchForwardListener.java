/*
 * While Counters.loading is true, passes each touch-down on its view to the layer's
 * sendTouchPosition with the event's x and y in that view's coordinates.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.Counters;

class ReflowAudioSeekBarTouchForwardListener implements View.OnTouchListener {
	final ReflowMediaLayer mediaLayer;
	
	ReflowAudioSeekBarTouchForwardListener(ReflowMediaLayer mediaLayer){
		this.mediaLayer = mediaLayer;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ((event.getAction() == MotionEvent.ACTION_DOWN) && (Counters.loading)) {
			mediaLayer.sendTouchPosition(v, event.getX(), event.getY());
		}
		// Returning false leaves the event unconsumed, so the view still handles it normally.
		return false;
	}
}
