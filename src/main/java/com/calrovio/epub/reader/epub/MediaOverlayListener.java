package com.calrovio.epub.reader.epub;

/**
 * Callbacks of the media overlay menu (MediaOverlayMenu), implemented by the fixed-layout readers.
 */
public interface MediaOverlayListener {

	void onMediaPrev();

	void onMediaPlay();

	void onMediaStop();

	void onMediaNext();

	void onMediaEscape();

	void onMediaSkipChanged(boolean checked);

	/**
	 * While this returns false the menu ignores every click.
	 */
	boolean isMediaControlEnabled();

	void onMediaMenuDismissed();

	void onMediaVolumeChanged(int volume);

}
