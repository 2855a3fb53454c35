/*
 * Runs one cover download on the loader's pool, retrying failures, and posts the outcome to the
 * loader's handler; the NG message carries the catalog entry from the task.
 */
package com.calrovio.epub.opds.download;

import android.os.Message;

/**
 * ダウンロード非同期処理用（キャッシュ）
 */
class CoverRetryTask implements Runnable {

	/* 親クラス */
	final CoverLoader loader;
	
	/* タスク情報 */
	CoverTask task;
	
    // コンストラクタ
    CoverRetryTask(CoverLoader loader, CoverTask coverTask) {
        this.loader = loader;
    	this.task = coverTask;
    }

    // 実行コード
    @Override
    public void run() {
    	
    	// The counter is checked after each failure, so 3 allows up to four attempts: the failures
    	// seen at 3, 2 and 1 retry, and the fourth sends NG.
    	int retry = 3;
        while (!loader.downloadToFile(task.url, task.fileName)) {
    		if (retry-- == 0) {
    			// 通知
    			Message msg = loader.handler.obtainMessage(CoverLoader.COVER_IMG_RETRY_NG, task.info);
    			loader.handler.sendMessage(msg);
    			return;
    		}   		
    	}
    	loader.handler.sendEmptyMessage(CoverLoader.COVER_IMG_RETRY_OK);
    }

}
