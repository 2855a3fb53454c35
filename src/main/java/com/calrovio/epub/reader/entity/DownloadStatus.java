package com.calrovio.epub.reader.entity;

/**
 * Status of one download or import, sent with the download and import messages.
 */
public class DownloadStatus {

	/** File name of the downloaded book. */
	public String fileName = "";

	/** Display name (title) of the book. */
	public String title = "";

	/** Position of the book's row in the list. */
	public int position = 0;

	/** Message to show; empty on success. */
	public String message = "";

}
