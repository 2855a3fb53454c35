/*
 * Scrubs reflow video, with each callback returning early while Counters.loading is set. Progress
 * is kept in videoPosition, touching pauses and calls resetHideTimer(1), and releasing calls
 * resetHideTimer(0) then resumes via playVideo if the play button is selected, or else seeks to
 * videoPosition.
 */
package com.calrovio.epub.reader.media;

import android.widget.SeekBar;

import com.calrovio.epub.reader.config.Counters;

class ReflowSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final ReflowMediaLayer layout;
	
	ReflowSeekBarListener(ReflowMediaLayer layout) {
		this.layout = layout;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (Counters.loading) return;
		layout.videoPosition = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (Counters.loading) return;
		
		// Clearing videoPlaying also makes a running ReflowVideoProgressThread exit without
		// posting message 7.
		layout.videoPlaying = false;
		layout.resetHideTimer(1);
		if (layout.videoView.isPlaying()) {
			layout.videoView.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (Counters.loading) return;
		
		layout.resetHideTimer(0);
		if (layout.videoPlay.isSelected()) {
			layout.playVideo();
		} else {
			layout.seekVideo(layout.videoPosition);
		}
	}
}
