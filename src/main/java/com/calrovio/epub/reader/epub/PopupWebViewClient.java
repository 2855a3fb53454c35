/*
 * Controls page loading for the popup's web view. It signals the popup's main handler when a page
 * finishes, which WebviewPopupHandler maps to sendLoadMessage. Load errors are replaced with a
 * short message page and an error dialog. Resource requests are intercepted so the default
 * stylesheets are generated from the current reader settings. Requests for DRM file type 2 are
 * served through DrmUtil, and every other request falls back to the normal WebView behaviour. Link
 * clicks never navigate inside the popup; they are handed to finishWithUrl.
 */
package com.calrovio.epub.reader.epub;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.Counters;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

final class PopupWebViewClient extends WebViewClient {
    final WebviewPopup popup;

    PopupWebViewClient(WebviewPopup popup) {
        super();
        this.popup = popup;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Message 1001 is handled by WebviewPopupHandler as sendLoadMessage.
        popup.mainHandler.sendEmptyMessage(1001);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        String msg = popup.context.getString(R.string.epub_file_not_found);
        // The failed page is replaced with inline HTML built from a fixed prefix and the localised
        // not-found text; the base URL is null.
        popup.mWebview.loadDataWithBaseURL(null, "Bookfold epub reader.<br>" + msg, "text/html", "utf-8", null);
        // The dialog text joins a fixed numeric prefix, the WebView error code and the same
        // localised message with a slash.
        DialogUtil.showErrorDialog(popup.context, "11291413:" + errorCode + "/" + msg);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The generated stylesheet name includes Counters.connectTimeout, which is incremented
        // after each generation; if the counter is 3, only a URL ending in
        // calrovioDefault__3__calrovioDefault.css matches, and after it is served the next match
        // needs 4. The table stylesheet name has no counter and matches every time.
        WebResourceResponse response;
        // The default stylesheets are generated on the fly instead of being read from the book
        if (url.endsWith("calrovioDefault" + "__" + Counters.connectTimeout + "__" + "calrovioDefault" + ".css")
                || url.endsWith("calrovioDefaultTable.css")) {
            // Orientation, screen diagonal and the saved background colour are read on every
            // request, so each generated stylesheet reflects the device's current state.
            int orientation = DeviceUtil.getOrientation(popup.context);
            double screenSize = DeviceUtil.getScreenDiagonalInches(popup.context);
            int userBackgroundColor = AppPrefs.getBookBackground(popup.context);
            String fontFace = ReaderUtil.getFontFace(popup.m_settings.fontName);
            String cssText = popup.mWebview.jniLoadCssReflow(popup.m_settings.fontSize, fontFace,
                    popup.m_settings.fontName, popup.m_settings.lineHeight, popup.m_settings.textAlign, popup.m_settings.pageMargin, 0, 4,
                    orientation, screenSize, userBackgroundColor, popup.mWebview.htmlUnitWidth,
                    popup.mWebview.htmlUnitHeight, ReaderUtil.fileUriWithSuffix("ko", popup.m_settings.fontName),
                    ReaderUtil.fileUriWithSuffix("ja", popup.m_settings.fontName), ReaderUtil.fileUriWithSuffix("en", popup.m_settings.fontName));
            byte[] data = null;
            try {
                data = cssText.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {}
            // The counter is shared through Counters, so any other code reading it sees the new
            // value as soon as it changes.
            Counters.connectTimeout++;
            response = new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(data));
        } else if (DrmUtil.getDrmFileType(popup.m_settings.bookId, url, popup.m_settings.drmVersion) == 2) {
            response = DrmUtil.buildResourceResponse(popup.context, url, popup.m_openDir, popup.m_settings.bookId, popup.m_settings.drmKey, popup.m_settings.drmVersion);
            // A null from the DRM builder falls back to the default request handling rather than
            // returning nothing.
            if (response == null) {
                response = super.shouldInterceptRequest(view, url);
            }
        } else {
            response = super.shouldInterceptRequest(view, url);
        }
        return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, String url) {
        popup.finishWithUrl(url);
        // Returning true stops the WebView from loading the URL itself, so the popup finishes with
        // the URL instead.
        return true;
    }
}
