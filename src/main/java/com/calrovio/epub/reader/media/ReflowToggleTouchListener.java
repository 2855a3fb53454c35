/*
 * During loading, forwards touch-downs to sendTouchPosition like the other forwarding listeners.
 * Otherwise, unless the page config is 4 and the media mode is not 3, each touch-down flips the
 * video controller between visible and gone and resets the hide timer. Every event that reaches
 * that branch also resumes the web view.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.Counters;
import com.calrovio.epub.reader.database.AppPrefs;

class ReflowToggleTouchListener implements View.OnTouchListener {
	final ReflowMediaLayer mediaLayer;

    ReflowToggleTouchListener(ReflowMediaLayer pDoc) {
  		mediaLayer = pDoc;
  	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ((event.getAction() == MotionEvent.ACTION_DOWN) && (Counters.loading)) {
			mediaLayer.sendTouchPosition(v, event.getX(), event.getY());
		}
		else {
			// With page config 4, only media mode 3 reaches the toggle; in other modes the touch
			// does nothing here.
			if ((AppPrefs.getPageConfig(mediaLayer.context) == 4) && (mediaLayer.mediaMode != 3)) {
			}
			else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mediaLayer.videoController.getVisibility() == View.VISIBLE) {
						mediaLayer.videoController.setVisibility(View.GONE);
					}
					else {
						mediaLayer.videoController.setVisibility(View.VISIBLE);
					}
					// The hide timer is reset on both show and hide.
					mediaLayer.resetHideTimer(0);
				}
				// Runs for move and up events too, not just touch-down.
				mediaLayer.resumeWebView();
			}
		}
		// Always false, so the view keeps receiving the event.
		return false;
	}
}
