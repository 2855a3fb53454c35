/*
 * Runs UI work for the fullscreen video that other code requests by message code.
 * VideoStartRunnable sends 5 and 8, VideoPositionThread sends 6 with the position in arg1 and 7 on
 * completion or error, and VideoControlsTimer sends 9.
 */
package com.calrovio.epub.reader.media;

import android.os.Handler;
import android.os.Message;
import android.view.View;

	class VideoFullscreenHandler extends Handler {
		
		final VideoFullscreen fullscreen;
		
		VideoFullscreenHandler(VideoFullscreen fullscreen) {
			this.fullscreen = fullscreen;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Remove video controller visibility
			case 1:
				fullscreen.hideControllerIfPlaying();
				break;
			case 5:
				// Start position updates
				fullscreen.startProgressThread();
				break;
			case 6:
				// Update video position
				fullscreen.seekBar.setProgress(msg.arg1);
				break;
			case 7:
				// Pause video
				fullscreen.pauseVideo(0);
				break;
			case 8:
				// Show overlay
				fullscreen.showOverlay();
				break;
			case 9:
				// Toggle overlay visibility
				if(fullscreen.hasSpatialOffset && fullscreen.overlayLayout != null) {
					if(fullscreen.overlayLayout.getVisibility() == View.VISIBLE) {
						fullscreen.overlayLayout.setVisibility(View.INVISIBLE);
					} else if(fullscreen.overlayLayout.getVisibility() == View.INVISIBLE) {
						fullscreen.overlayLayout.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
		}
	}
