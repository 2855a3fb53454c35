/*
 * Chrome client for a page web view that denies every geolocation prompt without retaining that
 * decision and drops all console messages.
 */
package com.calrovio.epub.reader.custom;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

final class PageChromeClient extends WebChromeClient
{
	final PageWebView webView;
	
	PageChromeClient(final PageWebView pw) { webView = pw; }
	
	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
	{
		callback.invoke(origin, false, false);
	}				

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {}
}
