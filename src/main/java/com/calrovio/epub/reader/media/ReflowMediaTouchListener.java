/*
 * On each ACTION_DOWN while Counters.loading is set, forwards the touch's x and y to
 * ReflowMediaLayer.sendTouchPosition. Returning false leaves the event to the view's own handling.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.Counters;

class ReflowMediaTouchListener implements View.OnTouchListener {
	final ReflowMediaLayer layout;
	
	ReflowMediaTouchListener(ReflowMediaLayer layout) {
		this.layout = layout;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (Counters.loading) {
				layout.sendTouchPosition(v, event.getX(), event.getY());
			}
		}

		return false;        	
	}
}
