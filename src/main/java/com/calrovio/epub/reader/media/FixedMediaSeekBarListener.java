/*
 * Keeps layer.position in step with the seek bar and pauses audio while the thumb is dragged. On
 * release it resumes only if the play button is still selected.
 */
package com.calrovio.epub.reader.media;

import android.widget.SeekBar;

	class FixedMediaSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		
		final FixedMediaLayer layer;
		
		FixedMediaSeekBarListener(FixedMediaLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			layer.position = progress;
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Pause playback
			layer.playing = false;
			if(layer.mediaPlayer != null && layer.mediaPlayer.isPlaying()) {
				layer.mediaPlayer.pause();
			}
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// A deselected button means audio was paused before the drag, so it stays paused.
			if(layer.audioPlay.isSelected()) {
				// Start playback
				layer.startPlayback();
			}
		}
	}
