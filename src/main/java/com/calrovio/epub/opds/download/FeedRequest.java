/*
 * Carries one page request from FeedLoader to FeedTask: the URL, the direction, and the caller's
 * list, which FeedTask appends to from the executor thread. The constants are the message codes
 * sent to FeedLoader's handler.
 */
package com.calrovio.epub.opds.download;

import com.calrovio.mime.RelationType;

import java.util.ArrayList;

/**
 * フィード取得処理のための構造体（リクエスト）。
 */
class FeedRequest {

	// 制御用コード
	static final int FETCH_PREVIOUS_FEED_OK = 1369;
	static final int FETCH_PREVIOUS_FEED_NG = 1470;
	static final int FETCH_NEXT_FEED_OK = 9631;
	static final int FETCH_NEXT_FEED_NG = 7410;
	static final int FETCH_URL_NG = 5678;
		
	/* 親クラス */
	final FeedLoader loader;
	
	/* リクエストしたフィードURL */
	public String url;
	
	/* 方向 */
	public RelationType direction;
	
	/* 取得したエントリの追加先 */
	public ArrayList items;

	public FeedRequest(FeedLoader loader, String url, RelationType direction, ArrayList items)
    {
		this.loader = loader;
    	this.url = url;
    	this.direction = direction;
    	this.items = items;
    }
}
