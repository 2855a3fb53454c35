/*
 * Gives StoreWebview's pages native dialogs, built with AlertDialog.Builder on webview.context,
 * for geolocation prompts, JavaScript alerts and JavaScript confirms. Each button and the cancel
 * path answer the pending callback or JsResult, so the page's request gets a reply.
 */
package com.calrovio.epub.store.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.compassmedia.epub.reader.app.R;

final class StoreWebChromeClient extends WebChromeClient {
	final StoreWebview webview;

	StoreWebChromeClient(StoreWebview webview) {
		super();
		this.webview = webview;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin,
			final GeolocationPermissions.Callback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				webview.context);
		// The prompt text is only the origin string asking for location.
		builder.setMessage(origin);
		builder.setTitle(webview.context.getString(R.string.alert_title_info));
		builder.setPositiveButton(
				webview.context.getString(R.string.alert_confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Grants location to this origin without keeping the choice, so the prompt
						// appears again on the next request.
						callback.invoke(origin, true, false);
					}
				});
		builder.setNegativeButton(
				webview.context.getString(R.string.alert_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Refuses location, and this refusal is not kept either.
						callback.invoke(origin, false, false);
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				// Cancelling the dialog is treated the same as the negative button, so a cancelled
				// prompt refuses location.
				callback.invoke(origin, false, false);
			}
		});
		builder.show();
	}

	@Override
	public boolean onJsAlert(final WebView view, final String url,
			final String message, final JsResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				webview.context);
		builder.setMessage(message);
		builder.setTitle(webview.context.getString(R.string.alert_title_info));
		builder.setPositiveButton(
				webview.context.getString(R.string.alert_confirm),
				new JsAlertOkListener(this, result));
		builder.setOnCancelListener(new JsAlertDismissListener(this, result));
		builder.show();
		// Returning true tells WebView the alert is handled here, so its own dialog is not shown
		// and the page waits for result.
		return true;
	}

	@Override
	public boolean onJsConfirm(final WebView view, final String url,
			final String message, final JsResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				webview.context);
		builder.setMessage(message);
		builder.setTitle(webview.context.getString(R.string.alert_title_info));
		builder.setPositiveButton(
				webview.context.getString(R.string.alert_confirm),
				new JsConfirmOkListener(this, result));
		builder.setNegativeButton(
				webview.context.getString(R.string.alert_cancel),
				new JsConfirmCancelListener(this, result));
		// Cancelling answers the same as the negative button, so the page's confirm call returns
		// false.
		builder.setOnCancelListener(new JsConfirmDismissListener(this, result));
		builder.show();
		return true;
	}
}
