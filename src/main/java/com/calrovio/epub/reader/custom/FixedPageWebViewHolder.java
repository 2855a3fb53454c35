/*
 * Holds a reference to a FixedPageWebView and nothing else.
 */
package com.calrovio.epub.reader.custom;

public class FixedPageWebViewHolder {
	final FixedPageWebView fixedView;
	
	public FixedPageWebViewHolder(FixedPageWebView fixedPageWebView) {
		this.fixedView = fixedPageWebView;
	}
}
