package com.calrovio.epub.reader.media;

import android.os.Message;

	class VideoStartRunnable implements Runnable {
		
		final VideoFullscreen fullscreen;
		
		VideoStartRunnable(VideoFullscreen fullscreen) {
			this.fullscreen = fullscreen;
		}
		
		@Override
		public void run() {
			// Seek to saved position (initial)
			if(fullscreen.initialSeekPosition != -1) {
				// An initialSeekPosition of -1 means no saved position.
				fullscreen.videoView.seekTo(fullscreen.initialSeekPosition);
			} else if(fullscreen.seekPosition == 0) {
				// Start from beginning
				fullscreen.videoView.seekTo(0);
			} else {
				// Use current progress of seek bar
				fullscreen.videoView.seekTo(fullscreen.seekBar.getProgress());
			}
			
			// Start playback
			fullscreen.videoView.start();
			fullscreen.isPaused = false;
			// Keep progress bar updated
			Message msg = fullscreen.hideHandler.obtainMessage(5);
			// After a 500 ms delay, message 5 starts the progress thread.
			fullscreen.hideHandler.sendMessageDelayed(msg, 500);
			
			// Show overlay
			if(fullscreen.hasSpatialOffset) {
				fullscreen.hideHandler.sendEmptyMessage(8);
			}
		}
	}
