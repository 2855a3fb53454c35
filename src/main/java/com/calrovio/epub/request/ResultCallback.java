/*
 * Callbacks that ListenerHandler calls on its Looper thread; onCancelMessage and onNoData are
 * reached only through message code 6.
 */
package com.calrovio.epub.request;

public interface ResultCallback {
	public void onStart();	
	public void onResult(ApiRequest result);
	public void onError(RequestException error);
	public void onFinish();
	public void onFinishMessage(String api);
	public void onCancel();
	public void onCancelMessage(String api);
	public void onTimeout();
	public void onStartMessage(String api);
	public void onNoData();
}
