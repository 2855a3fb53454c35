/*
 * Fetches one adjacent feed page on FeedLoader's executor thread and appends its contents to the
 * request's list. For a PREVIOUS request, the feed's previous link, if present, is added as an
 * entry before the page's entries. For any other direction, the next link is added after them. The
 * outcome goes to the loader's handler as the OK or NG code for the direction.
 */
package com.calrovio.epub.opds.download;

import com.calrovio.atom.AtomDocument;
import com.calrovio.atom.EntryElement;
import com.calrovio.atom.FeedElement;
import com.calrovio.atom.LinkElement;
import com.calrovio.epub.reader.entity.EntityOpdsCatalogEntryInfo;
import com.calrovio.opds.AtomLinkRel;

import java.util.ArrayList;

/**
 * 前後ページのフィードを取得するタスク。
 */
class FeedTask implements Runnable {

	/* 親クラス */
	final FeedLoader loader;
	
	/* リクエスト情報 */
	FeedRequest request;
	
	// コンストラクタ
    FeedTask(FeedLoader loader, FeedRequest feedRequest) {
    	this.loader = loader;
    	request = feedRequest;
    }

    // 実行コード
    @SuppressWarnings("unchecked")
    public void run()
    {
    	// 実行
        AtomDocument actualFeed = loader.fetchFeed(request.url);
        
        // Any direction other than PREVIOUS is handled as NEXT, both for which link is added and
        // for the code sent.
        boolean isPrev =  request.direction == AtomLinkRel.PREVIOUS;
        boolean isFetched = false;
        // A null result, from a network, status or parse failure, or a document whose root is not
        // a feed, counts as not fetched and adds nothing.
        if (actualFeed != null && actualFeed.element instanceof FeedElement)
        {
           FeedElement feed = (FeedElement)actualFeed.element;
           ArrayList<EntryElement> entries = feed.entries;
           if (isPrev) {
              LinkElement prev = feed.getPreviousLink();
              if (prev != null) {
                 // The link entry is built from the feed URL, the link's href and type, and the
                 // request direction.
                 EntityOpdsCatalogEntryInfo newEntry = new EntityOpdsCatalogEntryInfo(
                      actualFeed.url,
                      prev.getHref(),
                      prev.getType(),
                      request.direction
                 );
                 if (newEntry != null) {
                     request.items.add(newEntry);
                 }
              }
           }
           // Each page entry is wrapped together with the feed URL it came from.
           for (EntryElement entry : entries)
           {
               EntityOpdsCatalogEntryInfo opdsEntry = new EntityOpdsCatalogEntryInfo(actualFeed.url, entry);
               request.items.add(opdsEntry);
           }
           if (!isPrev) {
              LinkElement next = feed.getNextLink();
              if (next != null) {
                 EntityOpdsCatalogEntryInfo newEntry = new EntityOpdsCatalogEntryInfo(
                     actualFeed.url,
                     next.getHref(),
                     next.getType(),
                     request.direction
                 );
                 if (newEntry != null) {
                     request.items.add(newEntry);
                 }
              }
           }
           // A feed with no entries and no link still counts as fetched.
           isFetched = true;
        }
        
        // NEXT/PREVを問わず修整後のエントリがそろったので出力
        // UI側にhandlerで仕事を依頼する
        if (isPrev) {
            if (isFetched) {
                loader.handler.sendEmptyMessage(FeedRequest.FETCH_PREVIOUS_FEED_OK);
            } else {
        	    loader.handler.sendEmptyMessage(FeedRequest.FETCH_PREVIOUS_FEED_NG);
            }
        } else {
            if (isFetched) {
                loader.handler.sendEmptyMessage(FeedRequest.FETCH_NEXT_FEED_OK);
            } else {
                loader.handler.sendEmptyMessage(FeedRequest.FETCH_NEXT_FEED_NG);
            }
        }
    }


}
