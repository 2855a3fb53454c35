/*
 * Callbacks for reading and changing the current page, reporting fullscreen changes and link
 * selections, and checking whether a book is open.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.entity.EntityBookInfo;

public interface ReaderPopupListener {
	
	int getCurrentPage();
	
	void onPageChanged(int currentPage);
	
	void onFullscreenChanged(boolean fullscreen);
	
	void onLinkSelected(int identifier, boolean showHref, int page, EntityBookInfo settings);

	boolean isBookOpen();

}
