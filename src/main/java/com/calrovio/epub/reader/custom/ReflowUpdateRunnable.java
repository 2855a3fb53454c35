/*
 * Runnable that calls runUpdate on the reflow view's content view, so the call can be posted.
 */
package com.calrovio.epub.reader.custom;

class ReflowUpdateRunnable implements Runnable {

	final ReflowWebView webView;


	ReflowUpdateRunnable(ReflowWebView webView) {
		this.webView = webView;
	}

	@Override
	public void run() {
		webView.runUpdate(webView.contentView);
	}
}
