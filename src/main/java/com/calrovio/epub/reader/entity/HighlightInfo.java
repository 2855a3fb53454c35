package com.calrovio.epub.reader.entity;

/**
 * A highlight or converted MathML image handed between the page view and its handlers.
 */
public class HighlightInfo {

	public int id = 0;
	public String text = "";
	public String note = "";
	public int startOffset = 0;
	public int endOffset = 0;
	/** 2 once the converted image is ready to go into the page. */
	public int state = 0;

}
