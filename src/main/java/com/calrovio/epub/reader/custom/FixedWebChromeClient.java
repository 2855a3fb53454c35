/*
 * Chrome client for FixedWebView that answers page requests with native alert dialogs. A
 * geolocation request shows the origin and is granted on confirm, and denied on cancel or
 * dismissal, without the choice being remembered. JavaScript alert() and confirm() calls are shown
 * with the page's message and wired to small listener classes that confirm or cancel the JsResult.
 * Returning true tells WebView that this client handles the dialog, so the script waits until one
 * of those listeners resolves the result. Console messages are ignored.
 */
package com.calrovio.epub.reader.custom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.compassmedia.epub.reader.app.R;

final class FixedWebChromeClient extends WebChromeClient {
    final FixedWebView fixedView;

    FixedWebChromeClient(FixedWebView fixedWebView) {
        super();
        this.fixedView = fixedWebView;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Final copies let the anonymous listeners capture the origin and callback.
        final String requestOrigin = origin;
        final GeolocationPermissions.Callback permissionCallback = callback;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fixedView.context);
        builder.setMessage(requestOrigin);
        builder.setTitle(this.fixedView.context.getString(R.string.alert_title_info));
        builder.setPositiveButton(this.fixedView.context.getString(R.string.alert_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The third argument false keeps this decision for the current request
                        // only.
                        permissionCallback.invoke(requestOrigin, true, false);
                    }
                });
        builder.setNegativeButton(this.fixedView.context.getString(R.string.alert_cancel),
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

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fixedView.context);
        builder.setMessage(message);
        builder.setTitle(this.fixedView.context.getString(R.string.alert_title_info));
        // An alert has only a confirm button; dismissal by back or outside touch goes through the
        // cancel listener, so either path resolves the JsResult.
        builder.setPositiveButton(this.fixedView.context.getString(R.string.alert_confirm),
                new JsAlertPositiveListener(this, result));
        builder.setOnCancelListener(new FixedJsAlertCancelListener(this, result));
        builder.show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fixedView.context);
        builder.setMessage(message);
        builder.setTitle(this.fixedView.context.getString(R.string.alert_title_info));
        builder.setPositiveButton(this.fixedView.context.getString(R.string.alert_confirm),
                new JsConfirmPositiveListener(this, result));
        // The negative button cancels the result, so confirm() returns false in the page, the same
        // as dismissing the dialog.
        builder.setNegativeButton(this.fixedView.context.getString(R.string.alert_cancel),
                new JsConfirmNegativeListener(this, result));
        builder.setOnCancelListener(new FixedJsConfirmCancelListener(this, result));
        builder.show();
        return true;
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
    }
}
