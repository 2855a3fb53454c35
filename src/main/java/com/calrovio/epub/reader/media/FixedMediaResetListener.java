/*
 * Click handler that stops the layer through stopMedia(0) and returns the seek bar to zero.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

	class FixedMediaResetListener implements View.OnClickListener {
		
		final FixedMediaLayer layer;
		
		FixedMediaResetListener(FixedMediaLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public void onClick(View v) {
			layer.stopMedia(0);
			layer.seekBar.setProgress(0);
		}
	}
