/*
 * Reports any media player error as a short toast in the layer's context, ignoring the what and
 * extra codes.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.util.DialogUtil;

class ReflowMediaErrorListener implements MediaPlayer.OnErrorListener {
	final ReflowMediaLayer mediaLayer;
	ReflowMediaErrorListener(ReflowMediaLayer mediaLayer) {
		this.mediaLayer = mediaLayer;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		DialogUtil.showShortToastText(mediaLayer.context,mediaLayer.context.getString(R.string.toast_media_error));
		// Returning true marks the error as handled, so MediaPlayer does not go on to call the
		// completion listener.
		return true;
	}
}
