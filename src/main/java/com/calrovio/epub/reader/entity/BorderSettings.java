package com.calrovio.epub.reader.entity;

/**
 * One row of the thumbnail shelf: up to six book slots, left to right in the order left, top,
 * right, bottom, inner, outer. A slot's width field is 1 when the slot holds a book.
 */
public class BorderSettings {

	public BookItem leftBorder;
	public BookItem topBorder;
	public BookItem rightBorder;
	public BookItem bottomBorder;
	public BookItem innerBorder;
	public BookItem outerBorder;

	public int leftWidth;
	public int topWidth;
	public int rightWidth;
	public int bottomWidth;
	public int innerWidth;
	public int outerWidth;
}
