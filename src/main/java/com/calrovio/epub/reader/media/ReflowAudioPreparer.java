/*
 * Runnable that creates if needed and starts a reflow layer's audio player. After a stop, it
 * releases any old player and builds a new one from the layer's source. It then seeks to a pending
 * seek, to zero or to the seek bar's progress, starts playback and posts message 2 to the layer's
 * handler 20 ms later.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.FileUtil;

class ReflowAudioPreparer implements Runnable {
	final ReflowMediaLayer mediaLayer;
	
    ReflowAudioPreparer(ReflowMediaLayer mediaLayer) {
		this.mediaLayer = mediaLayer;
	}

	@Override
	public void run() {
		// A new player is made only after a stop; otherwise the existing player resumes from the
		// chosen position.
		if (mediaLayer.audioStopped){
			Uri mediaUri = FileUtil.parseUri(mediaLayer.layerSpec.source);			
			if (mediaLayer.mediaPlayer != null)
				mediaLayer.mediaPlayer.release();
			mediaLayer.mediaPlayer = MediaPlayer.create(mediaLayer.context, mediaUri);		
			// If creation fails, run returns before seeking, so audioStopped stays true and the
			// next run tries creating a player again.
			if (mediaLayer.mediaPlayer == null){
				DialogUtil.showShortToastText(mediaLayer.context,mediaLayer.context.getString(R.string.toast_audio_file_not_found));
				return;
			}
		}
		// A pending seek takes priority over the stored position and is consumed here.
		if (mediaLayer.hasSeekRequest) {
			mediaLayer.hasSeekRequest = false;
			mediaLayer.mediaPlayer.seekTo(mediaLayer.pendingSeek);
		}
		else {
			if (mediaLayer.position == 0) {
				mediaLayer.mediaPlayer.seekTo(0);
			}
			else {
				mediaLayer.mediaPlayer.seekTo(mediaLayer.audioSeekBar.getProgress());
			}
		}
		mediaLayer.mediaPlayer.start();
		mediaLayer.audioStopped = false;
		// Message 2 makes the handler call startAudioThread.
		Message message = mediaLayer.handler.obtainMessage(2);
	    mediaLayer.handler.sendMessageDelayed(message, 20);
	}
}
