/*
 * Sets the controller's isCompleted flag when its MediaPlayer finishes a clip;
 * SmilPlaybackController.playEntry attaches a new instance to each player it creates.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;

class SmilCompletionListener implements MediaPlayer.OnCompletionListener {
	final SmilPlaybackController controller;
	
	SmilCompletionListener(SmilPlaybackController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		controller.isCompleted = true;
	}
}
