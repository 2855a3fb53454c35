package com.calrovio.epub.reader.entity;

/**
 * Sizes measured from the guide views of a shelf or catalog screen, in pixels, and the list and
 * thumbnail grid layout computed from them.
 */
public class LayoutMetrics {

	public int screenWidth;

	/** Cover box of a list row. */
	public int listCoverWidth;
	public int listCoverHeight;
	public int listRowCount;

	/** A thumbnail cell is as large as its shadow; the cover sits inside it. */
	public int thumbShadowWidth;
	public int thumbShadowHeight;
	public int thumbCoverWidth;
	public int thumbCoverHeight;
	public int thumbBottomSpaceHeight;
	public int thumbRowCount;

	/** Thumbnail grid: columns, the gap between them and the outer margins. */
	public int columnCount;
	public int coverSpacing;
	public int leftMargin;
	public int rightMargin;

	/** Cover box of the catalog entry detail view. */
	public int coverWidth;
	public int coverHeight;
}
