package com.calrovio.epub.reader.entity;

import android.graphics.Bitmap;

/**
 * One row of the book shelf or the bought-book list: a book, or the header row (headerYn "Y")
 * that stands for the collections. The Yn flags are compared with "Y".
 */
public class BookItem {

	/** 0 header placeholder, 2 book row. */
	public int itemType;
	public String headerYn = "";
	public int bookCount;

	public String companyId = "";
	public String loginId = "";
	public String bookId = "";
	public String title = "";
	public String author = "";
	public String publisher = "";

	public String epubDir = "";
	public String opfDir = "";
	public String epubFileName = "";
	public String coverImg = "";
	public String drmId = "";
	public String drmVersion = "";

	/** Bought-book list only. */
	public int bookIndex;
	public String gubn = "";
	public String bookPath = "";
	public String bookSize = "";

	/**
	 * Cover drawing: the cached cover, the encrypted url it is fetched from (cached under the book
	 * id) and what a placeholder cover is made from.
	 */
	public Bitmap coverBitmap;
	public String coverUrl = "";
	public String fileName = "";
	public String noCover = "";
	public int productType;
	public String coverColor = "";
	public String fontColor = "";

	/** The book is on the device; a download is running (cancel shown); progress is shown. */
	public String downloadedYn = "";
	public String downloadingYn = "";
	public String progressYn = "";

	/** 1 when the row can be selected in edit mode, and when it is selected. */
	public int selectable;
	public int selected;

	/** Reading position and page count. */
	public int nowPage;
	public int nowTotalPage;
}
