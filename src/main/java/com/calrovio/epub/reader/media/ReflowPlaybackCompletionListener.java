/*
 * Completion listener with an empty body; a player given this listener does nothing when playback
 * ends.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;

class ReflowPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
	final ReflowMediaLayer mediaLayer;

    ReflowPlaybackCompletionListener(ReflowMediaLayer pDoc) {
  		mediaLayer = pDoc;
  	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
	}
}
