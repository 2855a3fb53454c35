/*
 * Runs one CoverRequest through fetchBitmap on the loader's pool and posts empty message 0 only
 * when a bitmap results.
 */
package com.calrovio.epub.store.download;

class CoverLoadTask implements Runnable
{
	final BookCoverLoader loader;
	CoverRequest request;

	CoverLoadTask(BookCoverLoader loader, CoverRequest request) 
	{
		this.loader = loader;
		this.request = request;
	}

	@Override
	public void run()
	{
		if(loader.fetchBitmap(request.url, request.fileName) != null)
		{
			loader.handler.sendEmptyMessage(0);	
		}
	}
}
