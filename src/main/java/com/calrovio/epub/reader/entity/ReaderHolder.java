package com.calrovio.epub.reader.entity;

import android.os.Handler;

/**
 * One queued pagination task of PageWebView: the book settings to paginate with and the spine
 * item to load.
 */
public class ReaderHolder {

	public EntityBookInfo book = null;

	/** Handler to report to; null for background tasks. */
	public Handler handler = null;

	/** OPF folder, href and spine index of the spine item. */
	public String fileName = "";
	public String title = "";
	public int position = 0;

}
