/*
 * Background poller for the fullscreen video. While isActive is true, it posts the current
 * position to hideHandler as message 6 every 220 ms. When the video stops playing on its own, or
 * an exception ends the loop, it sends message 7 and ends.
 */
package com.calrovio.epub.reader.media;

import android.os.Message;

	class VideoPositionThread extends Thread {
		
		final VideoFullscreen fullscreen;
		
		private int position = 0;
		private int status = 0; // (0 = not complete, 1 = complete, 2 = closed)
		
		public VideoPositionThread(VideoFullscreen fullscreen) {
			this.fullscreen = fullscreen;
		}
		
		@Override
		public void run() {
			try {
				while(fullscreen.isActive) {
					position = fullscreen.videoView.getCurrentPosition();
					if(fullscreen.videoView.isPlaying()) {
						Message msg = fullscreen.hideHandler.obtainMessage(6);
						msg.arg1 = position;
						fullscreen.hideHandler.sendMessage(msg);
						try {
							sleep(220); // Wait for 220 ms 
						} catch (InterruptedException ie) { }
					} else {
						// Pause due to completion
						status = 1;
						Message msg = fullscreen.hideHandler.obtainMessage(7);
						fullscreen.hideHandler.sendMessage(msg);
						return;
					}
				}
				// Reached only when isActive was cleared from outside, so no pause message is
				// sent.
				status = 2;
			} catch(Exception e) { }	
			// status is still 0 only if an exception cut the loop short.
			if(status == 0) {
				// Pause after an error
				Message msg = fullscreen.hideHandler.obtainMessage(7);
				fullscreen.hideHandler.sendMessage(msg);
			}
		}
	}
