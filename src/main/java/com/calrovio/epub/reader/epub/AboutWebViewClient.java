/*
 * Handles page events for the about popup's web view. After a page finishes it calls
 * jniGetAboutPopupJavaScriptSource on the popup's web view. On a load error it replaces the
 * content with a short HTML message and shows an error dialog that includes the error code. Any
 * URL it is asked to load goes to an outside ACTION_VIEW activity instead.
 */
package com.calrovio.epub.reader.epub;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.util.DialogUtil;

final class AboutWebViewClient extends WebViewClient 
	{

		final AboutPopup popup;
		
		AboutWebViewClient(AboutPopup popup) 
		{
			this.popup = popup;
		}

		@Override
        public void onPageFinished(final WebView view, final String url) 
		{
            super.onPageFinished(view, url);
            popup.jniGetAboutPopupJavaScriptSource(popup.webView);
       	}
		
		@Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			String errorFommat = popup.context.getString(R.string.epub_file_not_found);
            String errorMsg = "Bookwell epub reader.<br>" +errorFommat;
            popup.webView.loadDataWithBaseURL(null, errorMsg, "text/html", "utf-8", null);
           
            DialogUtil.showErrorDialog(popup.context, "12031700:" +errorCode +"/" +errorFommat);
       	}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			popup.startActivity(intent);
			// Returning true stops the web view from loading the URL itself.
			return true;
		}

	}
