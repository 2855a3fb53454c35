/*
 * Links the reflow audio seek bar to playback. Progress changes are stored in the layer's
 * position, and dragging pauses a playing player. Releasing the bar resumes playback when the play
 * button is selected, and every callback does nothing while Counters.loading is true.
 */
package com.calrovio.epub.reader.media;

import android.widget.SeekBar;

import com.calrovio.epub.reader.config.Counters;

class ReflowAudioSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final ReflowMediaLayer mediaLayer;
	ReflowAudioSeekBarListener(ReflowMediaLayer mediaLayer) {
		this.mediaLayer = mediaLayer;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (!Counters.loading){
			// fromUser is not checked, so progress set by code is recorded too.
			mediaLayer.position = progress;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (!Counters.loading){
			// Clearing audioStopped makes the preparer reuse the current player instead of
			// creating a new one.
			mediaLayer.audioStopped = false;
			if (mediaLayer.mediaPlayer != null && mediaLayer.mediaPlayer.isPlaying()){
				mediaLayer.mediaPlayer.pause();
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (!Counters.loading && mediaLayer.audioPlay.isSelected()) {
			mediaLayer.playAudio();
		}
	}
}
