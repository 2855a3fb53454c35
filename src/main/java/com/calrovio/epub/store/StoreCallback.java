/*
 * Receives store API outcomes from StoreClient: each API result arrives with its response code and
 * description, and all except write sync also carry the StoreParams the call was made with, next
 * to error, status, message and lifecycle signals.
 */
package com.calrovio.epub.store;

import com.calrovio.epub.request.RequestException;

/** Title : StoreCallback
 * Description : call back for result StorePhase
 * */
public interface StoreCallback {
	
	public void onRequestFinished();

	public void onBookBuyList(String code, String des, StoreParams options);

	public void onError(RequestException e);

	public void onStatus(String message);

	/**
	 * StoreClient also calls this directly with code N and an empty description when there is no
	 * local sync record to send.
	 */
	public void onWriteSync(String code, String des);

	public void onMessage(String message);

	public void onBookBought(String code, String des, StoreParams options);

	public void onRetry();

	public void onNotice(String message);

	public void onLogin(String code, String des, StoreParams options);

	public void onPause2();

	public void onReadSync(String code, String des, StoreParams options);

	public void onComplete();

	public void onCancel();
	
	public void onUnregister(String code, String des, StoreParams options);

}
