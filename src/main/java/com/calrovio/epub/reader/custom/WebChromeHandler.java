/*
 * Connects WebView chrome events to the reader. Console messages are ignored, and geolocation
 * prompts and JavaScript alert and confirm calls are shown as dialogs whose listeners resolve the
 * pending callback or JsResult. Fullscreen custom views are stored in static fields of the
 * two-page reader when spineMode is 10 or more, and of the one-page reader otherwise. A view event
 * is then sent so the reader can show or hide them.
 */
package com.calrovio.epub.reader.custom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.epub.ReflowBookTwoPage;

final class WebChromeHandler extends WebChromeClient {
    final ReflowWebView webView;

    WebChromeHandler(ReflowWebView view) {
        webView = view;
    }

    /**
     * The body is empty, so console output from the page is discarded.
     */
    @Override
    public void onConsoleMessage(String s, int i, String s1) {

    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String s,
                                                   final android.webkit.GeolocationPermissions.Callback callback) {
        // Geolocation answers are never retained, since the third argument is false, and a
        // cancelled dialog denies access just like the Cancel button.
        AlertDialog.Builder builder = new AlertDialog.Builder(webView.context);
        builder.setMessage(s);
        builder.setTitle(webView.context.getString(R.string.alert_title_info));
        builder.setPositiveButton(webView.context.getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                callback.invoke(s, true, false);
            }
        });
        builder.setNegativeButton(webView.context.getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                callback.invoke(s, false, false);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialoginterface) {
                callback.invoke(s, false, false);
            }
        });
        builder.show();
    }

    @Override
    public void onHideCustomView() {
        // The same spineMode split as in onShowCustomView picks which stored view to clear. The
        // stored callback is called inside a try, so a missing callback is ignored, and view event
        // 15 is sent either way.
        if (webView.spineMode >= 10) {
            ReflowBookTwoPage.videoView = null;
            try {
                ReflowBookTwoPage.customViewCallback.onCustomViewHidden();
            } catch (Exception ec) {
            }
            webView.sendViewEvent(15, "", false);
        } else {
            ReflowBookOnePage.overlayView = null;
            try {
                ReflowBookOnePage.customViewCallback.onCustomViewHidden();
            } catch (Exception ec) {
            }
            webView.sendViewEvent(15, "", false);
        }
    }

    /**
     * Returning true tells the WebView that this client shows the dialog. The JsResult is then
     * resolved only by the OK listener or the cancel listener.
     */
    @Override
    public boolean onJsAlert(WebView webview, String url, String message, JsResult result) {

        AlertDialog.Builder builder = new AlertDialog.Builder(webView.context);
        builder.setMessage(message);
        builder.setTitle(webView.context.getString(R.string.alert_title_info));
        builder.setPositiveButton(webView.context.getString(R.string.alert_confirm), new JsAlertOkListener(this, result));
        builder.setOnCancelListener(new JsAlertCancelListener(this, result));
        builder.show();

        return true;
    }

    /**
     * OK confirms and both Cancel and a dismissed dialog cancel, so every way of closing the
     * dialog resolves the JsResult.
     */
    @Override
    public boolean onJsConfirm(WebView webview, String url, String message, JsResult result) {

        AlertDialog.Builder builder = new AlertDialog.Builder(webView.context);
        builder.setMessage(message);
        builder.setTitle(webView.context.getString(R.string.alert_title_info));
        builder.setPositiveButton(webView.context.getString(R.string.alert_confirm), new JsConfirmOkListener(this, result));
        builder.setNegativeButton(webView.context.getString(R.string.alert_cancel), new JsConfirmNoListener(this, result));
        builder.setOnCancelListener(new JsConfirmCancelListener(this, result));
        builder.show();

        return true;
    }

    /**
     * Each reader has one static slot for the view and callback, so a new custom view replaces any
     * earlier one. The two-page path sends custom-view event 4 with spineMode, and the one-page
     * path sends view event 12.
     */
    @Override
    public void onShowCustomView(View view, android.webkit.WebChromeClient.CustomViewCallback customviewcallback) {
        if (webView.spineMode >= 10) {
            ReflowBookTwoPage.videoView = view;
            ReflowBookTwoPage.customViewCallback = customviewcallback;
            webView.sendCustomViewEvent(4, webView.spineMode, -1, null);
        } else {
            ReflowBookOnePage.overlayView = view;
            ReflowBookOnePage.customViewCallback = customviewcallback;
            webView.sendViewEvent(12, "", false);
        }
    }

}
