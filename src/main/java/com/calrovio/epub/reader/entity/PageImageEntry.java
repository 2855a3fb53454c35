package com.calrovio.epub.reader.entity;

import android.graphics.Bitmap;

/**
 * One row of the fixed-layout thumbnail list: up to four pages, slot 1 to 4 in reading order
 * (slots 1 and 2 are the left and right page of a spread).
 */
public class PageImageEntry {

	/** Spine index of the page in each slot; -1 for an empty slot. */
	public int spineIndex1 = 0;
	public int spineIndex2 = 0;
	public int spineIndex3 = 0;
	public int spineIndex4 = 0;

	/** Whether the slot holds a page. */
	public boolean visible1 = false;
	public boolean visible2 = false;
	public boolean visible3 = false;
	public boolean visible4 = false;

	/** Path of the page's thumbnail image. */
	public String imagePath1 = "";
	public String imagePath2 = "";
	public String imagePath3 = "";
	public String imagePath4 = "";

	/** Bookmark flag of the page (1 = bookmarked). */
	public int bookmark1 = 0;
	public int bookmark2 = 0;
	public int bookmark3 = 0;
	public int bookmark4 = 0;

	/** Decoded thumbnails, kept while the row is shown. */
	public Bitmap bitmap1 = null;
	public Bitmap bitmap2 = null;
	public Bitmap bitmap3 = null;
	public Bitmap bitmap4 = null;

}
