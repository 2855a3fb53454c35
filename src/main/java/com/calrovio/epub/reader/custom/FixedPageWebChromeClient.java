/*
 * Chrome client for a FixedPageWebView that asks the user, through an alert dialog, before
 * granting a page's geolocation request, and that drops WebView console messages. The dialog shows
 * the requesting origin as its message and uses the view's context for its strings. Confirm grants
 * the request, while the cancel button and dismissing the dialog both deny it, so the callback
 * gets an answer on each of these paths.
 */
package com.calrovio.epub.reader.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import com.compassmedia.epub.reader.app.R;

final class FixedPageWebChromeClient extends WebChromeClient {
    final FixedPageWebView fixedView;

    FixedPageWebChromeClient(FixedPageWebView fixedPageWebView) {
        super();
        this.fixedView = fixedPageWebView;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Final copies let the anonymous listeners below capture the origin and callback.
        final String requestOrigin = origin;
        final GeolocationPermissions.Callback permissionCallback = callback;
        final Context ctx = this.fixedView.context;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(requestOrigin);
        builder.setTitle(ctx.getString(R.string.alert_title_info));
        builder.setPositiveButton(ctx.getString(R.string.alert_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The third argument is retain; false keeps the grant for this request
                        // only, so the prompt can appear again on a later request.
                        permissionCallback.invoke(requestOrigin, true, false);
                    }
                });
        builder.setNegativeButton(ctx.getString(R.string.alert_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionCallback.invoke(requestOrigin, false, false);
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionCallback.invoke(requestOrigin, false, false);
            }
        });
        builder.show();
    }

    /**
     * Left empty, so console messages in this three-argument form are not passed on anywhere.
     */
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
    }
}
