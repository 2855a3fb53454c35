/*
 * Carries RequestListener calls from HttpRequestTask's worker thread to this Handler's Looper
 * thread, where they reach a ResultCallback. Each call becomes a message whose what code picks the
 * callback. Codes 4 and 5 each serve two callbacks, told apart by whether obj is null.
 */
package com.calrovio.epub.request;

import android.os.Handler;
import android.os.Message;

public class ListenerHandler extends Handler implements RequestListener {
	private ResultCallback listener;
	public ListenerHandler(ResultCallback listener){
		this.listener = listener;
	}
	@Override
	public void onStart() {
		this.sendMessage(this.obtainMessage(0));
	}
	@Override
	public void onResult(ApiRequest result) {
		this.sendMessage(this.obtainMessage(3, result));
	}
	@Override
	public void onError(RequestException error) {
		this.sendMessage(this.obtainMessage(2, error));
	}
	@Override
	public void onStartMessage(String api) {
		// A null api would be delivered as onCancel, because handleMessage reads a null obj as the
		// no-argument variant.
		this.sendMessage(this.obtainMessage(4,api));
	}
	@Override
	public void onFinish() {
		this.sendMessage(this.obtainMessage(1));
	}
	@Override
	public void onFinishMessage(String api) {
		this.sendMessage(this.obtainMessage(5,api));
	}
	@Override
	public void onCancel() {
		this.sendMessage(this.obtainMessage(4));
	}
	@Override
	public void onTimeout() {
		this.sendMessage(this.obtainMessage(5));
	}
	@Override
	public void handleMessage(Message message) {
		// Any exception from a callback, including a wrong obj type, is swallowed here instead of
		// escaping to the Looper.
		try{
			switch (message.what) {
			case 0:
					listener.onStart();
				break;
			case 1:
				listener.onFinish();
				break;
			case 2:
				listener.onError((RequestException)message.obj);
				break;
			case 3:
				listener.onResult((ApiRequest)message.obj);
				break;
			case 4:
				if(message.obj == null){
					listener.onCancel();
				}else{
					listener.onStartMessage((String)message.obj);
				}
			    break;
			case 5:
				if(message.obj == null){
					listener.onTimeout();
				}else{
					listener.onFinishMessage((String)message.obj);
				}
			    break;
			// A message with what 6, which this class never sends, reaches onNoData when obj is
			// null and onCancelMessage otherwise.
			case 6:
				if(message.obj == null){
					listener.onNoData();
				}else{
					listener.onCancelMessage((String)message.obj);
				}
			    break;
			default:
				break;
			}
        } catch (Exception e) {
        }
	}
}
