package com.calrovio.epub.reader.entity;

/**
 * One audio or video item placed over a page, read from the page's media captions and shown by a
 * media layer.
 */
public class LayerSpec {

	/** "audio" or "video". */
	public String type = "";

	/** Media file, its MIME type and its poster image. */
	public String source = "";
	public String mimeType = "";
	public String poster = "";

	/** Key, mode and flag for reading a protected poster file. */
	public String fileKey = "";
	public String fileMode = "";
	public String fileFlag = "";

	public String id = "";
	public String idAttr = "";
	public String nameAttr = "";
	public String titleAttr = "";

	/** 1 starts playing with the page. */
	public int playMode = 0;
	public int autoplay = 0;
	public int loop = 0;
	public int hidden = 0;
	public int zIndex = 0;

	/** Place on the page in pixels. */
	public int left = 0;
	public int top = 0;
	public int right = 0;
	public int bottom = 0;
	public int width = 0;
	public int height = 0;

	/** Page and column the item is on. */
	public int page = 0;
	public int column = 0;

	/** SMIL entry playing with the item. */
	public String smilId = "";
	public String smilText = "";
	public String smilSrc = "";

	/**
	 * Completes the rect from left/top and width/height.
	 */
	public void apply() {
		right = left + width;
		bottom = top + height;
	}

	/**
	 * Completes the rect from left/top/right/bottom.
	 */
	public void updateSize() {
		width = right - left;
		height = bottom - top;
	}

}
