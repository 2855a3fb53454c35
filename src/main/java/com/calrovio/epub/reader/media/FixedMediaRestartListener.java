/*
 * Click handler that only calls the layer's openFullscreen; any playback change happens inside
 * that method.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

	class FixedMediaRestartListener implements View.OnClickListener {
		
		final FixedMediaLayer layer;
		
		FixedMediaRestartListener(FixedMediaLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public void onClick(View v) {
			layer.openFullscreen();
		}
	}
