package com.calrovio.epub.reader.entity;

/**
 * One table-of-contents entry: parsed from the NCX or nav document, or read back as a TOC_LIST row
 * for one layout (with its page), or shown as a section header row of the TOC screen.
 */
public class TocItem {

	public String companyId = "";
	public String loginId = "";
	public String bookId = "";

	// layout the row belongs to
	public int screenOrientation = 0;
	public int pageSpread = 0;
	public int fontSize = 0;
	public int lineHeight = 0;
	public int fontType = 0;
	public int textAlign = 0;

	/** Position in the parsed list (TOC_INDEX). */
	public int tocIndex = 0;

	/** Spine item that holds the entry; -1 when it is not in the spine. */
	public int spineIndex = 0;

	/** Label shown for the entry. */
	public String title = "";

	/** Target as written in the TOC, with any fragment. */
	public String src = "";
	public String fragmentId = "";

	/** "" or "1" TOC, "2" landmark, "3" page list, "4" illustrations, "88" section header. */
	public String tocType = "";

	public int playOrder = 0;
	public int depth = 0;

	/** Page within the spine item, and pages of all spine items before it. */
	public int page = 0;
	public int distancePage = 0;

	/** Pages of the spine item, and of the whole book. */
	public int totalPage = 0;
	public int bookTotalPage = 0;

	/** Seek bar steps per page or chapter; the readers set it on the first entry. */
	public int interval = 0;
	/** "Y" when the page is known; "MathML" while its MathML is being converted. */
	public String completeYn = "";

	/** Marks the entry holding the current page. */
	public boolean selected = false;

	// tree view of the entries
	public int parentPosition = 0;
	public int childCount = 0;
	public boolean expanded = false;

	// reading position inside the entry
	public String anchorNodeId = "";
	public int anchorOffset = 0;
	public String focusNodeId = "";
	public int focusOffset = 0;

}
