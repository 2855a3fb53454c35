package com.calrovio.epub.reader.entity;

/**
 * Two ints set in place (android.util.Size is immutable).
 */
public class Size {

	public int width = 0;
	public int height = 0;

}
