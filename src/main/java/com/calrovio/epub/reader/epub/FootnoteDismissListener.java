package com.calrovio.epub.reader.epub;

/**
 * Listener class to track when the footnote popup (dialog style - window)
 * has been dismissed.
 *
 */
public interface FootnoteDismissListener {
	/**
	 * fileName receives FootnotePopup.lastText. userManual is true once the close button was used.
	 */
	void onFootnoteDismissed(boolean userManual, int position, String fileName);
}
