package com.calrovio.epub.reader.entity;

/**
 * One SMIL media overlay node ("par" or "seq"): parsed from the overlay file or read back as a
 * SMIL_LIST row, then used to play the audio clip and mark its text on the page.
 */
public class SmilEntry {

	/** Running number of the node in the book (SMIL_INDEX). */
	public int id = 0;

	/** Spine item whose overlay holds the node. */
	public int spineIndex = 0;

	/** Position of the text's file in the spine list; -1 when it matches none. */
	public int spinePosition = -1;

	/** Text the node points at: the fragment id, and the file part when it was split off. */
	public String fragmentId = "";
	public String contentSrc = "";

	/** Audio file and clip, in milliseconds. */
	public String audioSrc = "";
	public long clipBegin = 0;
	public long clipEnd = 0;

	/** "par" or "seq". */
	public String type = "";
	public String epubType = "";
	public int depth = 0;

	/** Place of the text on screen while playing. */
	public int page = 0;
	public int column = 0;
	public int row = 0;

	/** Start and end of the text in the chapter, in page-script pixels (reported by the page script). */
	public int startPos = 0;
	public int endPos = 0;

}
