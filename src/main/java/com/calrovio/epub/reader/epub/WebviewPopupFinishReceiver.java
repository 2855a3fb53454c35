/*
 * Closes the web view popup as cancelled when a "webview_popup_finish" broadcast arrives; other
 * actions are ignored.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class WebviewPopupFinishReceiver extends BroadcastReceiver {
    final WebviewPopup popup;

    WebviewPopupFinishReceiver(WebviewPopup popup) {
        super();
        this.popup = popup;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("webview_popup_finish")) {
            popup.finishCancelled();
        }
    }
}
