/*
 * Toggles reflow playback. It is ignored while Counters.loading is set; otherwise a selected
 * button calls pauseVideo and an unselected one calls showMedia.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

import com.calrovio.epub.reader.config.Counters;

class ReflowPlayClickListener implements View.OnClickListener {
	final ReflowMediaLayer layout;
	
	ReflowPlayClickListener(ReflowMediaLayer layout) {
		this.layout = layout;
	}
	
	@Override
	public void onClick(View v) {
		if (Counters.loading) return;
		
		if (v.isSelected()) {
			layout.pauseVideo();
		} else {
			layout.showMedia();
		}
	}
}
