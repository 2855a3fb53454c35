package com.calrovio.epub.reader.entity;

/**
 * One image or table of a chapter (a TAG_LIST row): found by the page script, saved with its page,
 * and listed in the TOC screen's image and table tabs.
 */
public class ContentItem {

	public String companyId = "";
	public String loginId = "";
	public String bookId = "";
	public int spineIndex = 0;

	// layout the page belongs to
	public int screenOrientation = 0;
	public int pageSpread = 0;
	public int fontSize = 0;
	public int lineHeight = 0;
	public int fontType = 0;
	public int textAlign = 0;

	/** 1 image, 2 table. */
	public int tagType = 0;
	public String tagDate = "";

	/** Chapter title at the element. */
	public String tocText = "";

	/** Range of the element in the chapter document; both ends sit on the element's id. */
	public String anchorNodeId = "";
	public int anchorOffset = 0;
	public String focusNodeId = "";
	public int focusOffset = 0;

	// image
	public String imgSrc = "";
	public String imgAlt = "";
	public String imageSize = "";

	// table
	public String tableHtml = "";
	public String tableCaption = "";
	public String tableUrl = "";
	public String tableHeaderHori = "";
	public String tableHeaderVert = "";
	public String htmlHead = "";
	public String documentId = "";

	/** Page within the spine item, and pages of the spine items before it. */
	public int page = 0;
	public int distancePage = 0;

	/** Check box state (0/1) and whether the list shows check boxes (0/1). */
	public int checked = 0;
	public int checkMode = 0;

	// values of a new record
	public String memo = "";
	public int startPage = 0;
	public int endPage = 0;
	public String syncFlag = "";
	public int serverId = 0;

	/** Identifies the element within the book: its spine and id. */
	public String getKey() {
		return spineIndex + "#" + anchorNodeId;
	}

}
