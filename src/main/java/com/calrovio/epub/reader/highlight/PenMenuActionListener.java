/*
 * Callback for a pen menu choice; PenMenuPopup sends codes 1 to 7.
 */
package com.calrovio.epub.reader.highlight;

public interface PenMenuActionListener {
	public void onAction(int status);
}
