package com.calrovio.epub.reader.media;

import android.view.View;

	class FixedMediaStopListener implements View.OnClickListener {
		
		final FixedMediaLayer layer;
	
		FixedMediaStopListener(FixedMediaLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public void onClick(View v) {
			// Both the stop and restart buttons open fullscreen playback.
			layer.openFullscreen();
		}
	}
