package com.calrovio.epub.reader.entity;

/**
 * One entry of a book's encryption.xml: the encryption algorithm (stored in title) and the path of
 * the encrypted file.
 */
public class FileEntry {

	public String title = "";
	public String path = "";
}
