/*
 * When a media player finishes, shows the layer's video controller if it is not visible and ends
 * SMIL mode if that flag is set.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;
import android.view.View;

class ReflowMediaCompletionListener implements MediaPlayer.OnCompletionListener {
    final ReflowMediaLayer mediaLayer;

    ReflowMediaCompletionListener(ReflowMediaLayer pDoc) {
  		mediaLayer = pDoc;
  	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		
		if (mediaLayer.videoController.getVisibility() != View.VISIBLE){
			mediaLayer.videoController.setVisibility(View.VISIBLE);
		}
		// Ends SMIL mode the same way as the restart button and handler message 4.
		if (mediaLayer.smilMode) {
			mediaLayer.endSmilMode();
		}
	}

}
