/*
 * When not loading, stops playback with argument 0, resets the audio seek bar to zero and ends
 * SMIL mode if it is active.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

import com.calrovio.epub.reader.config.Counters;

class ReflowRestartClickListener implements View.OnClickListener {
	final ReflowMediaLayer mediaLayer;
	ReflowRestartClickListener(ReflowMediaLayer mediaLayer) {
		this.mediaLayer = mediaLayer;
	}

	@Override
	public void onClick(View v) {
		if (!Counters.loading){
			mediaLayer.stopPlayback(0);
			// The bar is zeroed after stopping, so the next start seeks from the beginning.
			mediaLayer.audioSeekBar.setProgress(0);
			if (mediaLayer.smilMode) {
				mediaLayer.endSmilMode();
			}	
		}
	}
}
