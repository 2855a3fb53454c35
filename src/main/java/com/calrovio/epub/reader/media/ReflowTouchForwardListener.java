/*
 * While Counters.loading is true, sends each touch-down position on the view to the layer's
 * sendTouchPosition and leaves other events alone.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.Counters;

class ReflowTouchForwardListener implements View.OnTouchListener {
	final ReflowMediaLayer mediaLayer;
	
	ReflowTouchForwardListener(ReflowMediaLayer mediaLayer){
		this.mediaLayer = mediaLayer;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ((event.getAction() == MotionEvent.ACTION_DOWN) && (Counters.loading)) {
			mediaLayer.sendTouchPosition(v, event.getX(), event.getY());
		}
		// False keeps the event flowing to the view's own listeners.
		return false;
	}
}
