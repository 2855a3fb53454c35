package com.calrovio.epub.reader.entity;

/**
 * One text search hit (a SEARCH_TEXT_LIST row) as listed by the search screen.
 */
public class SearchResult {

	public String searchText = "";

	/** Chapter title at the hit. */
	public String tocText = "";

	/** Page within the spine item, and pages of the spine items before it. */
	public int spineIndex = 0;
	public int page = 0;
	public int distancePage = 0;

	/** Position of the hit on its page. */
	public int topValue = 0;
	public int leftValue = 0;

	/** Range of the hit in the chapter document. */
	public String startNodeId = "";
	public int startOffset = 0;
	public String endNodeId = "";
	public int endOffset = 0;

	/** Text around the hit, and where the hit starts in it. */
	public String fullTextInRange = "";
	public int spanStart = 0;

	/** Marks the hit opened last. */
	public boolean current = false;

}
