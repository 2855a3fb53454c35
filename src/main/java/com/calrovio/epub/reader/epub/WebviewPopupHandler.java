/*
 * Runs the web view popup's UI steps on the handler's thread, driven by codes sent from
 * PopupWebViewClient and WebviewPopupSizeWaiter.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class WebviewPopupHandler extends Handler {
    final WebviewPopup popup;

    WebviewPopupHandler(WebviewPopup popup) {
        super();
        this.popup = popup;
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes other than 1000 to 1003 are ignored.
        switch (msg.what) {
            // 1000 comes from WebviewPopupSizeWaiter when its action is 1.
            case 1000:
                popup.loadCurrentTable();
                break;
            // 1001 comes from PopupWebViewClient.onPageFinished.
            case 1001:
                popup.sendLoadMessage();
                break;
            // 1002 comes from WebviewPopupSizeWaiter when its action is 2.
            case 1002:
                popup.sendToggleMessage();
                break;
            // arg1 is a text zoom percentage; the web view is shown only after the zoom is set, so
            // the user never sees the old text size.
            case 1003:
                popup.mWebview.getSettings().setTextZoom(msg.arg1);
                if (popup.mWebview.getVisibility() != View.VISIBLE) {
                    popup.mWebview.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
