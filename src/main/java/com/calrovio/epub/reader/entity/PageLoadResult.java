package com.calrovio.epub.reader.entity;

/**
 * What the reflow page script reports for a tapped link once its page is laid out, passed to
 * PageLoadedHandler.
 */
public class PageLoadResult {

	/** Page of the chapter; 0 when nothing is to be shown. */
	public int pageIndex = 0;

	/** Href of the link, and the rect of the link as parsed by linkInfo. */
	public String text = "";
	public String anchorId = "";

	/** Page padding, read by PaddingInfo. */
	public String padding = "";

	/** Text of the link target; also parsed for highlight layers. */
	public String fullText = "";

}
