/*
 * Callback that HighlightColorMenu calls when its popup window is dismissed.
 */
package com.calrovio.epub.reader.highlight;

public interface MenuDismissListener {
	void onMenuDismissed();
}
