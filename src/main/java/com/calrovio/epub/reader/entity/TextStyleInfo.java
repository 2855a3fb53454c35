package com.calrovio.epub.reader.entity;

/**
 * Authoring-tool command that EpubDRM posts to the shelf. The fields are reused as command fields:
 * bold 1 = book id changed, underline 1 = command code in size, fontName = book id, colorHex and
 * filePath = address and app id of the authoring connection.
 */
public class TextStyleInfo {

	public int size = 0;

	public int bold = 0;

	public int underline = 0;

	public String fontName = "";

	public String colorHex = "";

	public String filePath = "";

}
