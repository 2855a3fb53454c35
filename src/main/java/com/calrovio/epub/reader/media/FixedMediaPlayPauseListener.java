/*
 * Toggles audio on a fixed-layout media layer, treating the play button's selected state as the
 * record of whether audio is playing.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.util.DialogUtil;

	class FixedMediaPlayPauseListener implements View.OnClickListener {
		
		final FixedMediaLayer layer;
		
		FixedMediaPlayPauseListener(FixedMediaLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public void onClick(View v) {
			// Check for null mediaPlayer
			if(layer.mediaPlayer == null) {
				DialogUtil.showShortToastText(layer.context, layer.context.getString(R.string.toast_audio_file_not_found));
			} else if(layer.audioPlay.isSelected()) {
				// Pause playback
				layer.playing = false;
				layer.mediaPlayer.pause();
				// stopped stays false, so FixedMediaStartRunnable reuses this paused player
				// instead of building a new one.
				layer.stopped = false;
				// Set button deselected state
				layer.audioPlay.setSelected(false);
			} else {
				// Start playback
				layer.startPlayback();
			}
		}
	}
