package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;

import com.calrovio.epub.reader.util.ReaderUtil;

	class FixedMediaPreparedListener implements MediaPlayer.OnPreparedListener {
		
		final FixedMediaLayer layer;
		
		FixedMediaPreparedListener(FixedMediaLayer layer) {
			this.layer = layer;
		}
		
		// Handler for scaling the video controller
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Determine scale factor for controller 
			float ratio = ReaderUtil.parseFloatOrZero(layer.aspect);
			// Set minimum (0.7) and maximum (1.0) factors
			if(!(ratio > 0) || !(ratio <= 1.0f)) {
				// A missing, zero, negative, NaN or greater-than-1 aspect becomes 1.0. Values
				// below 0.7 are raised to 0.7.
				ratio = 1.0f;
			}
			if(ratio < 0.7f) {
				ratio = 0.7f;
			}
			// Scale image play button
			layer.videoPlay.setScaleX(ratio);
			layer.videoPlay.setScaleY(ratio);
			// Scale image fullscreen button
			layer.videoFullscreen.setScaleX(ratio);
			layer.videoFullscreen.setScaleY(ratio);
			// Calculate scaled height for controller
			int h1 = layer.videoController.getHeight();
			// The controller height is scaled by the same factor. For example, aspect 0.5 is
			// clamped to 0.7, so a height of 100 becomes 70.
			int h2 = ReaderUtil.parseRoundedInt("" + (ratio * h1));
			// Resize control layout height
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layer.videoController.getLayoutParams();
			lp.height = h2;
			layer.videoController.setLayoutParams(lp);
			layer.videoController.setVisibility(View.VISIBLE);
		}
	}
