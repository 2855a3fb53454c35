/*
 * Callback that PenMenuPopup invokes after its popup is dismissed.
 */
package com.calrovio.epub.reader.highlight;

public interface PenMenuDismissListener {
	public void onDismissed();
}
