/*
 * Dispatches numbered messages for a reflow media layer. Codes 2 and 5 run the audio and video
 * threads, 3 and 6 set the audio and video seek bars from arg1, 4 stops audio and ends SMIL mode,
 * 7 stops video and 1 hides the controller.
 */
package com.calrovio.epub.reader.media;

import android.os.Handler;
import android.os.Message;

class ReflowMessageHandler extends Handler {

	final ReflowMediaLayer mediaLayer;

	/**
	 * Uses Handler's no-argument constructor, so it binds to the looper of the thread that creates
	 * it.
	 */
	ReflowMessageHandler(ReflowMediaLayer pDoc) {
		mediaLayer = pDoc;
	}

	@Override
	public void handleMessage(Message msg) {
		// Codes outside 1 to 7 are ignored.
		switch (msg.what) {
		case 1: {
			mediaLayer.hideController();
			break;
		}
		case 2: {
			mediaLayer.startAudioThread();
			break;
		}
		case 3: {
			mediaLayer.audioSeekBar.setProgress(msg.arg1);
			break;
		}
		case 4: {
			mediaLayer.stopPlayback(0);
			if (mediaLayer.smilMode) {
				mediaLayer.endSmilMode();
			}
			break;
		}
		case 5: {
			mediaLayer.startVideoThread();
			break;
		}
		case 6: {
			mediaLayer.videoSeekBar.setProgress(msg.arg1);
			break;
		}
		case 7: {
			mediaLayer.stopVideo(0);
			break;
		}
		}
	}
}
