package com.calrovio.epub.reader.entity;

/**
 * One bookmark, pen (highlight) or memo: a BOOKMARK_LIST or PEN_LIST row, optionally joined with
 * its page row for one layout, as shown in the TOC screen's lists and used by the pen layers.
 */
public class AnnotationEntity {

	public String companyId = "";
	public String loginId = "";
	public String bookId = "";
	public int spineIndex = 0;

	// layout of the page row
	public int screenOrientation = 0;
	public int pageSpread = 0;
	public int fontSize = 0;
	public int lineHeight = 0;
	public int fontType = 0;
	public int textAlign = 0;

	/** Key date of the row: BOOKMARK_DATE, PEN_DATE, or either for a page row. */
	public String bookmarkDate = "";
	public String penDate = "";
	public String annotationDate = "";
	public String memoDate = "";

	/** Chapter title at the position. */
	public String tocText = "";
	public String bookmarkText = "";
	public String selectionText = "";
	public String memoText = "";

	/** Selected range in the chapter document. */
	public String anchorNodeId = "";
	public int anchorOffset = 0;
	public String focusNodeId = "";
	public int focusOffset = 0;

	/** Page within the spine item, pages of the spine items before it, and "Y" once known. */
	public int page = 0;
	public int distancePage = 0;
	public String completeYn = "";

	/** Pen color index; 100 is an underline. */
	public int color = 0;

	/** 1 when the pen carries a memo. */
	public int hasMemo = 0;

	/** Check box state (0/1) and whether the list shows check boxes (0/1). */
	public int checked = 0;
	public int checkMode = 0;

	/** Keys of the highlight's note. */
	public String noteKey = "";
	public String layerNoteKey = "";

	// result of a pen layer lookup
	public boolean found = false;
	public int index = -1;
	public String chapter = "";
	public String anchor = "";
	public int position = 0;

	/** Id of the pen layer that draws this highlight (its PEN_DATE). */
	public String getHighlightId() {
		return penDate;
	}

}
