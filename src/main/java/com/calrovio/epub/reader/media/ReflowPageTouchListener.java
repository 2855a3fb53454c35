/*
 * Passes finger-down coordinates to ReflowMediaLayer.sendTouchPosition, but only while
 * Counters.loading is true. Other actions are ignored, and returning false lets the view still
 * process every touch.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.Counters;

class ReflowPageTouchListener implements View.OnTouchListener {
	final ReflowMediaLayer layout;
	
	ReflowPageTouchListener(ReflowMediaLayer layout) {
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
