/*
 * Tapping shows or hides the video controller. Any state other than VISIBLE, including INVISIBLE,
 * becomes VISIBLE, and hiding uses GONE so the controller frees its layout space.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

	class FixedMediaVisibilityListener implements View.OnClickListener {
		
		final FixedMediaLayer layer;
		
		FixedMediaVisibilityListener(FixedMediaLayer layer) {
			this.layer = layer;
		}
		
		// Switch control visibility
		@Override
		public void onClick(View v) {
			if(layer.videoController.getVisibility() == View.VISIBLE) {
				layer.videoController.setVisibility(View.GONE);
			} else {
				layer.videoController.setVisibility(View.VISIBLE);
			}
		}
	}
