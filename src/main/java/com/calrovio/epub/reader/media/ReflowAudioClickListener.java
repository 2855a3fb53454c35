/*
 * Toggles audio from a reflow media layer's play control. When Counters.loading is false, it shows
 * a not-found toast if no player exists, pauses if the play button is selected and plays
 * otherwise.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.Counters;
import com.calrovio.epub.reader.util.DialogUtil;

class ReflowAudioClickListener implements View.OnClickListener {
	final ReflowMediaLayer mediaLayer;
	ReflowAudioClickListener(ReflowMediaLayer mediaLayer) {
		this.mediaLayer = mediaLayer;
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored entirely while loading is true.
		if (!Counters.loading) {
			if (mediaLayer.mediaPlayer == null){
				DialogUtil.showShortToastText(mediaLayer.context,mediaLayer.context.getString(R.string.toast_audio_file_not_found));
			}
			else if (mediaLayer.audioPlay.isSelected()) {
				mediaLayer.pauseAudio();
			}
			else {
				mediaLayer.playAudio();
			}
		}
	}
}
