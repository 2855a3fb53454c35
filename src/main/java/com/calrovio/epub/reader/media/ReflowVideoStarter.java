/*
 * Seeks the layer's video view to a pending seek, to zero or to the video seek bar's progress,
 * starts it, clears videoStopped and posts message 5 to the handler after 20 ms.
 */
package com.calrovio.epub.reader.media;

import android.os.Message;

class ReflowVideoStarter implements Runnable {
	final ReflowMediaLayer mediaLayer;
	
	ReflowVideoStarter(ReflowMediaLayer mediaLayer) {
		this.mediaLayer = mediaLayer;
	}

	@Override
	public void run() {
		// A pending seek is consumed here and uses seekTo, not the pendingSeek field used for
		// audio.
		if (mediaLayer.hasSeekRequest) {
			mediaLayer.hasSeekRequest = false;
			mediaLayer.videoView.seekTo(mediaLayer.seekTo);
		}
		else {
			if (mediaLayer.videoPosition == 0) {
				mediaLayer.videoView.seekTo(0);
			}
			else {
				mediaLayer.videoView.seekTo(mediaLayer.videoSeekBar.getProgress());			
			}
		}
		mediaLayer.videoView.start();
		mediaLayer.videoStopped = false;
		// Message 5 makes the handler call startVideoThread.
		Message message = mediaLayer.handler.obtainMessage(5);
	    mediaLayer.handler.sendMessageDelayed(message, 20);
	}
}
