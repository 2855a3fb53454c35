/*
 * Background poller for a fixed-layout media layer. While layer.playing is true, it sends the
 * player position to progressHandler as message 3 every 320 ms. Once playback stops on its own, or
 * an exception ends the loop, it sends message 4 and ends.
 */
package com.calrovio.epub.reader.media;

import android.os.Message;

	class FixedMediaPositionThread extends Thread {
		
		final FixedMediaLayer layer;
		
		private int position = 0;
		private int status = 0; // (0 = not complete, 1 = complete, 2 = closed)
		
		public FixedMediaPositionThread(FixedMediaLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public void run() {
			try {
				while(layer.playing) {
					position = layer.mediaPlayer.getCurrentPosition();
					if(layer.mediaPlayer.isPlaying()) {
						Message msg = layer.progressHandler.obtainMessage(3);
						msg.arg1 = position;
						layer.progressHandler.sendMessage(msg);
						try {
							sleep(320); // Wait for 320 ms 
						} catch (InterruptedException ie) { }
					} else {
						// Pause due to completion
						status = 1;
						Message msg = layer.progressHandler.obtainMessage(4);
						layer.progressHandler.sendMessage(msg);
						return;
					}
				}
				// Reached only when playing was cleared from outside, so no message 4 is sent.
				status = 2;
			} catch(Exception e) { }
			
			// status is still 0 only if an exception cut the loop short.
			if(status == 0) {
				// Pause after an error
				Message msg = layer.progressHandler.obtainMessage(4);
				layer.progressHandler.sendMessage(msg);
			}
		}
	}
