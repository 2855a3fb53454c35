/*
 * Records the seek bar value in seekPosition for VideoStartRunnable and pauses the video while the
 * thumb is dragged. On release it either restarts playback or just seeks.
 */
package com.calrovio.epub.reader.media;

import android.widget.SeekBar;

	class VideoSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		
		final VideoFullscreen fullscreen;
		
		VideoSeekBarListener(VideoFullscreen fullscreen) {
			this.fullscreen = fullscreen;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			fullscreen.seekPosition = progress;
		}
		
		/**
		 * Clearing isActive stops VideoPositionThread so it no longer moves the thumb under the
		 * user's finger.
		 */
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Pause thread
			fullscreen.isActive = false;
			fullscreen.scheduleHide(1);
			if(fullscreen.videoView.isPlaying()) {
				fullscreen.videoView.pause();
			}
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			fullscreen.scheduleHide(0);
			// With a deselected button, the video only moves to seekPosition and stays paused.
			if(fullscreen.playButton.isSelected()) {
				// Start playback at current position
				fullscreen.startPlayback();
			} else {
				// Seek to current position without starting playback
				fullscreen.seekVideo(fullscreen.seekPosition);
			}
		}
	}
