/*
 * Any touch on the video drops the overlay state, and each ACTION_DOWN toggles the controller and
 * reschedules its hiding. Returning false leaves the event unconsumed so the click listener still
 * runs.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

	class VideoTouchListener implements View.OnTouchListener {
		
		final VideoFullscreen fullscreen;
		
		VideoTouchListener(VideoFullscreen fullscreen) {
			this.fullscreen = fullscreen;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Reset overlay state
			if(fullscreen.hasSpatialOffset) {
				// Clearing hasSpatialOffset also ends VideoControlsTimer at its next check and
				// turns handler message 9 into a no-op.
				fullscreen.hasSpatialOffset = false;
				fullscreen.hideOverlay();
			}
			// Show/hide standard video controller
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				if(fullscreen.controllerLayout.getVisibility() == View.VISIBLE) {
					fullscreen.controllerLayout.setVisibility(View.GONE);
				} else {
					fullscreen.controllerLayout.setVisibility(View.VISIBLE);
				}
				fullscreen.scheduleHide(0);
			}
			// Return false to allow click listener
			return false;
		}
	}
