package com.calrovio.epub.reader.entity;

/**
 * One file or folder of the import file browser (a FILE_BOOK_LIST row), or a file being imported.
 * The int flags are 0 or 1.
 */
public class BookFile {

	public int selected;
	public int depth;
	/** 1 for the link to the parent folder, listed first. */
	public int rootDir;
	public int isDirectory;
	public String filePath = "";
	public String fileName = "";
	public String fileSize = "";
	public String fileDate = "";
	public int alreadyImported;
	public int canRead;

	/** The book's key, also the name of its package folder. */
	public String bookId = "";
	public String displayName = "";
}
