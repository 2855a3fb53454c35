/*
 * Holds what one cover download needs: the catalog entry that a failure message reports, the image
 * URL, and the cache-file key that CoverLoader computes from that URL.
 */
package com.calrovio.epub.opds.download;

import com.calrovio.epub.reader.entity.EntityOpdsCatalogEntryInfo;

/**
 * ダウンロード非同期処理用（キャッシュ）
 */
class CoverTask {

	/* 親クラス */
	final CoverLoader loader;
	
	/* データ */
    public EntityOpdsCatalogEntryInfo info;
    
    /* 取得URL */
    public String url;
    
    /* 保存キー */
    public String fileName;
    
    // コンストラクタ
    public CoverTask(CoverLoader loader, EntityOpdsCatalogEntryInfo data, String url, String fileName) {
        this.loader = loader;
    	this.info = data;
    	this.url = url;
    	this.fileName = fileName;
    }

}
