/*
 * Returns true for every error, so MediaPlayer treats it as handled and does not go on to call its
 * completion listener.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;

	class VideoErrorListener implements MediaPlayer.OnErrorListener {
		
		final VideoFullscreen fullscreen;
		
		VideoErrorListener(VideoFullscreen fullscreen) {
			this.fullscreen = fullscreen;
		}
		
		// Default error handler
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return true;
		}
	}
