/*
 * Progress and result callbacks that HttpRequestTask calls from its worker thread; ListenerHandler
 * implements them to reach a ResultCallback.
 */
package com.calrovio.epub.request;

public interface RequestListener {
	public void onStart();	
	public void onResult(ApiRequest result);
	public void onError(RequestException error);
	public void onFinish();
	public void onCancel();
	public void onTimeout();
	public void onStartMessage(String url);
	public void onFinishMessage(String url);
}
