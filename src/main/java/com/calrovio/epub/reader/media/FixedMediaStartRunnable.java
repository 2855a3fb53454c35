/*
 * Starts or resumes a layer's audio. It builds a fresh MediaPlayer only when stopped is set, seeks
 * to the saved position and starts, then asks progressHandler for message 2 after 20 ms.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.FileUtil;

	class FixedMediaStartRunnable implements Runnable {
		
		final FixedMediaLayer layer;
		
		FixedMediaStartRunnable(FixedMediaLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public void run() {
			// Initialize MediaPlayer instance
			if(layer.stopped) {
				Uri location = FileUtil.parseUri(layer.mediaInfo.source);
				if(layer.mediaPlayer != null)
					layer.mediaPlayer.release();
				// create returns null when the source cannot be prepared, and the old player is
				// already released; FixedMediaPlayPauseListener then shows the same toast.
				layer.mediaPlayer = MediaPlayer.create(layer.context, location);
				if(layer.mediaPlayer == null) {
					DialogUtil.showShortToastText(layer.context, layer.context.getString(R.string.toast_audio_file_not_found));
					return;
				}
			}
			
			// position follows the seek bar via FixedMediaSeekBarListener; a drag to 45000 seeks
			// to 45000 ms, while 0 restarts from the beginning.
			if(layer.position == 0) {
				// Start from beginning
				layer.mediaPlayer.seekTo(0);
			} else {
				// Start from seek bar position
				layer.mediaPlayer.seekTo(layer.seekBar.getProgress());
			}
			
			// Initiate playback and update states
			layer.mediaPlayer.start();
			layer.stopped = false;
			// Keep progress bar updated
			Message msg = layer.progressHandler.obtainMessage(2);
			layer.progressHandler.sendMessageDelayed(msg, 20);
		}
	}
