package com.calrovio.epub.reader.entity;

/**
 * A footnote or link target to show in a popup: its title and the rects of the tapped link.
 */
public class EntityViewOption {

	public String title = "";

	/** Rects of the link, as rows of DelimitedText. */
	public String coords = "";

}
