/*
 * Relays DownloadStarter's notices to BookDownloader's UI handler on the worker thread whose
 * Looper it was created on, and quits that Looper once the download has an outcome. status starts
 * at 0 and becomes 6 after fetched content, or DOWNLOAD_COMPLETE after a finished notice;
 * BookDownloader imports only for the latter.
 */
package com.calrovio.epub.opds.download;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.entity.DownloadStatus;

final class DownloadHandler extends Handler {
	
	// ダウンローダからの通知コード
	public static final int DOWNLOAD_FINISHED = 1;
	public static final int FETCHED_CONTENT = 2;
	public static final int DOWNLOAD_PROGRESS_UPDATED = 3;
    
    // 親ハンドラへの通知コード
    public static final int DOWNLOAD_PROGRESS = 7;
    public static final int DOWNLOAD_COMPLETE = 8;

    // 内部状態
    private int status;

    // 親スレッドのハンドラ
    private Handler replyHandler;

    public DownloadHandler(Handler context) {
    	super();
    	replyHandler = context;
    	status = 0;
    }
    
    public int getStatus() {
    	return status;
    }
    
    @Override
    public void handleMessage(Message msg) {

        // コンテンツ取得完了
    	if (msg.what == FETCHED_CONTENT){
        	DownloadStatus result = (DownloadStatus)msg.obj;
            Message resp = replyHandler.obtainMessage(6);
            resp.obj = result.message;
            replyHandler.sendMessage(resp);
            status = 6;
            // Quitting makes Looper.loop() in BookDownloader.fetchStream return; status is set
            // first so it is final when fetchStream reads it.
            this.getLooper().quit();
        }

        // 進捗状況
        if (msg.what == DOWNLOAD_PROGRESS_UPDATED){
            Message resp = replyHandler.obtainMessage(DOWNLOAD_PROGRESS);
            // Progress data is passed on unchanged as DOWNLOAD_PROGRESS, and the loop keeps
            // running.
            resp.obj = msg.obj;
            replyHandler.sendMessage(resp);
        }
        
        // ダウンロード完了
        if (msg.what == DOWNLOAD_FINISHED) {
        	replyHandler.sendEmptyMessage(DOWNLOAD_COMPLETE);
        	status = DOWNLOAD_COMPLETE;
            this.getLooper().quit();
        }
    }
}
