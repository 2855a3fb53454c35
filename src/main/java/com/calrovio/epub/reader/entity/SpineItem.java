package com.calrovio.epub.reader.entity;

/**
 * One spine item: parsed from the OPF (href, media overlay, index) or read back as a SPINE_LIST
 * row for one layout (the six layout values, page counts and completion flag).
 */
public class SpineItem {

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

	/** Position in the spine, counting linear items only. */
	public int spineIndex = 0;

	/** Folder of the OPF file; href is relative to it. */
	public String opfDir = "";
	public String href = "";

	/** Manifest id and href of the item's SMIL file; "" when it has none. */
	public String mediaOverlayId = "";
	public String mediaOverlayHref = "";

	/** Pages of this item, and pages of all items before it. */
	public int totalPage = 0;
	public int distancePage = 0;

	/** "Y" once paginated, "N" not yet, "M" partly. */
	public String completeYn = "";

	/** Pages of the whole book (last item's distancePage + totalPage). */
	public int bookTotalPage = 0;

	/** TOC anchors that point into this item (read by the reflow view). */
	public int anchorCount = 0;

}
