/*
 * Once a video is prepared, keeps its MediaPlayer on the layer and sets the video seek bar's range
 * to the video duration, starting at zero. It then resizes the controller to the width the video
 * takes when scaled to fit the video view.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;
import android.widget.FrameLayout;

import com.calrovio.epub.reader.util.ReaderUtil;

class ReflowVideoPreparedListener implements MediaPlayer.OnPreparedListener {

    final ReflowMediaLayer mediaLayer;

    ReflowVideoPreparedListener(ReflowMediaLayer pDoc) {
		mediaLayer = pDoc;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {		
		mediaLayer.backgroundPlayer = mp;
		mediaLayer.videoSeekBar.setMax(mediaLayer.videoView.getDuration());
		mediaLayer.videoSeekBar.setProgress(0);
		int layoutWidth = mediaLayer.videoView.getWidth();
		int layoutHeight = mediaLayer.videoView.getHeight();
		int videoWidth = mp.getVideoWidth();
		int videoHeight = mp.getVideoHeight();
		// Any zero dimension skips the resize, which avoids division by zero and keeps the current
		// width.
		if (videoWidth > 0 && videoHeight > 0 && layoutWidth > 0 && layoutHeight > 0)
		{
			// fit the controller width to the scaled video width
			float scalingFactor = (float)layoutWidth / (float)videoWidth;
			// The smaller ratio makes the whole frame fit; for example, a 1280x720 video in a
			// 1000x400 view gives min(0.78125, 0.5556) = 0.5556, and 0.5556 × 1280 is about 711
			// px.
			scalingFactor = Math.min(scalingFactor, (float)layoutHeight / (float)videoHeight);
			// The float width is turned into a string and passed to ReaderUtil.parseRoundedInt to
			// get an int.
			String scaleStr = "" + (scalingFactor * (float)videoWidth);	
			int newWidth = ReaderUtil.parseRoundedInt(scaleStr);
			FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)mediaLayer.videoController.getLayoutParams();
			layout.width = newWidth;
			mediaLayer.videoController.setLayoutParams(layout);
		}
	}
}
