package com.calrovio.epub.store.download;

/**
 * Form fields of one purchased-book download request (url_gubun 300).
 */
public class DownloadRequest
{
	public String requestType = "";
	public String osType = "";
	public String language = "";
	public String userId = "";
	public String deviceUuid = "";
	public String bookId = "";
}
