package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;
import android.widget.FrameLayout;

import com.calrovio.epub.reader.util.ReaderUtil;

	class VideoSizeListener implements MediaPlayer.OnPreparedListener {
		
		final VideoFullscreen fullscreen;
		
		VideoSizeListener(VideoFullscreen fullscreen) {
			this.fullscreen = fullscreen;
		}
		
		// Handler for resizing control layout based on video dimensions
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Update control max/progress
			fullscreen.seekBar.setMax(fullscreen.videoView.getDuration());
			fullscreen.seekBar.setProgress(0);
			// Get video raw dimensions
	        int w1 = fullscreen.videoView.getWidth();
	        int h1 = fullscreen.videoView.getHeight();
	        int w2 = mp.getVideoWidth();
	        int h2 = mp.getVideoHeight();
	        // All four sizes must be positive, or the ratios below would divide by zero.
	        if(w2 > 0 && h2 > 0 && w1 > 0 && h1 > 0) {
	            // Calculate aspect ratio scaling factor
	            float f1 = (float) w1/w2;
	            float f2 = (float) h1/h2;
	            // Taking the smaller factor fits the video inside the view. For a 1280x720 view
	            // and 640x480 video, f1 = 2 and f2 = 1.5, so the width is 960.
	            float ratio = Math.min(f1, f2);
	            // Determine updated dimensions of video
	            int w3 = ReaderUtil.parseRoundedInt("" + (ratio * w2));
	            // Set updated dimensions of control layout
		        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fullscreen.controllerLayout.getLayoutParams();
		        // Only the width changes, so the controller spans the displayed video.
		        lp.width = w3;
		        fullscreen.controllerLayout.setLayoutParams(lp);
	        }
		}
	}
