/*
 * Holds one queued cover fetch: the cover URL, the cache file name and the owning loader.
 */
package com.calrovio.epub.store.download;

class CoverRequest
{
	final BookCoverLoader owner;
	public String url;
	public String fileName;

	public CoverRequest(BookCoverLoader owner, String url, String fileName) 
	{
		this.owner = owner;
		this.url = url;
		this.fileName = fileName;
	}

}
