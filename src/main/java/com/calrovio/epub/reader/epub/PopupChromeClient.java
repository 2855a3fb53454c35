/*
 * Handles browser-side requests from the popup's web view. Console messages are ignored, and
 * geolocation requests open a dialog that shows the requesting origin with OK and Cancel buttons.
 * Each way of closing the dialog answers the WebView callback once, so the permission request is
 * always settled.
 */
package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

final class PopupChromeClient extends WebChromeClient {
    final WebviewPopup popup;

    PopupChromeClient(WebviewPopup popup) {
        super();
        this.popup = popup;
    }

    /**
     * An empty body means page console output is dropped rather than logged.
     */
    @Override
    public void onConsoleMessage(String s, int i, String s2) {
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // The dialog is built on the popup's context and shown at once; the callback stays pending
        // until the user acts.
        new AlertDialog.Builder(popup.context)
                .setMessage(origin)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK grants access for this request only; the false third argument asks
                        // WebView not to remember the choice.
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel denies the request, again without remembering it.
                        callback.invoke(origin, false, false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or an outside touch also denies, so the
                        // callback is answered even without a button press.
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
    }
}
