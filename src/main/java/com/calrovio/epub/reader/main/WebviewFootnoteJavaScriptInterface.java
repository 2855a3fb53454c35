/*
 * Bridge for footnote pages: when the page script reports that only the requested element is
 * shown, it posts message 1001 to WebviewFootnoteMain's handler.
 */
package com.calrovio.epub.reader.main;

import com.calrovio.epub.reader.custom.JavascriptInterfaceCallback;

public class WebviewFootnoteJavaScriptInterface implements JavascriptInterfaceCallback
{
	final WebviewFootnoteMain webView;
	
	public WebviewFootnoteJavaScriptInterface(WebviewFootnoteMain webView)
	{
		this.webView = webView;
	}
	
	public void ret_show_only_specified_element_completed() 
	{
		this.webView.messageHandler.sendEmptyMessage( 1001 );
	}
}
