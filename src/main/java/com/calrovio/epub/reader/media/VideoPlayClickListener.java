/*
 * Play button handler: a selected button pauses the video; otherwise the controls are hidden and
 * playback starts.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

	class VideoPlayClickListener implements View.OnClickListener {
		
		final VideoFullscreen fullscreen;
		
		VideoPlayClickListener(VideoFullscreen fullscreen) {
			this.fullscreen = fullscreen;
		}
		
		@Override
		public void onClick(View v) {
			if(v.isSelected()) {
				// Pause playback
				fullscreen.isActive = false;
				// isActive was cleared first, so VideoPositionThread leaves its loop quietly
				// instead of sending pause message 7.
				fullscreen.videoView.pause();
				fullscreen.isPaused = false;
				// Set button deselected state
				v.setSelected(false);
			} else {
				fullscreen.setControlsVisible(false);
				// Start playback
				fullscreen.scheduleHide(0);
				fullscreen.startPlayback();
			}
		}
	}
