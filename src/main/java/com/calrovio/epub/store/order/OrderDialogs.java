/*
 * Static builders for four AlertDialogs: authoring connection settings, device unregister, login,
 * and login before opening a book. Each one inflates a layout, fills its fields from the arguments
 * or AppPrefs, sets focus from focusTo and wires its buttons to listener classes in this package.
 * On a blank field, those listeners call the same builder again with a focus index, so the dialog
 * is rebuilt rather than kept open. On success they post a message code to the caller's Handler.
 * The builders keep no state between calls.
 */
package com.calrovio.epub.store.order;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.util.DrmUtil;

public class OrderDialogs {
	/**
	 * Builds the authoring dialog from stored settings: the lock-status checkboxes, the device
	 * nickname and the IP. focusTo 1 focuses the nickname, 2 the IP; any other value leaves
	 * default focus.
	 */
	public static void showAuthoringDialog(
			final Context context, final Handler handler, final int focusTo) {
		// The layout is inflated with a null parent because AlertDialog.setView attaches it later.
		final LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View authoringView = factory.inflate(
				R.layout.order_epub_authoring_dialog, null);
		final TextView deviceNickView = (TextView) authoringView
				.findViewById(R.id.device_nick);
		final TextView deviceIpView = (TextView) authoringView
				.findViewById(R.id.device_ip);

		// 상태값 불러오기 및 (초기)상태값 설정
		CheckBox idleCb = (CheckBox) authoringView.findViewById(R.id.device_status_idle_chk);
		CheckBox askCb = (CheckBox) authoringView.findViewById(R.id.device_status_ask_chk);
		CheckBox cannotUseCb = (CheckBox) authoringView.findViewById(R.id.device_status_cannot_use_chk);
		// A stored status outside 1 to 3 leaves every box in its layout default.
		int lockStatus = AppPrefs.getEpubAuthoringServerLockStatus(context);

		if (lockStatus == 1) { // 대기 중: IDLE
			idleCb.setChecked(true);
			askCb.setChecked(false);
			cannotUseCb.setChecked(false);
		} else if (lockStatus == 2) { // 대기 요청: ASK
			idleCb.setChecked(false);
			askCb.setChecked(true);
			cannotUseCb.setChecked(false);
		} else if (lockStatus == 3) { // 사용 불가: NOT_USE
			idleCb.setChecked(false);
			askCb.setChecked(false);
			cannotUseCb.setChecked(true);
		}

		// Each box gets a listener that sets all three and saves the choice to AppPrefs at once,
		// before any dialog button is pressed.
		idleCb.setOnClickListener(new IdleStatusClickListener(idleCb, askCb, cannotUseCb, context));
		askCb.setOnClickListener(new AskStatusClickListener(idleCb, askCb, cannotUseCb, context));
		cannotUseCb.setOnClickListener(new CannotUseStatusClickListener(idleCb, askCb, cannotUseCb, context));

		deviceNickView.setText(AppPrefs.getDeviceAliasName(context));
		deviceIpView.setText(AppPrefs.getEpubAuthoringIp(context));

		if (focusTo == 1) {
			deviceNickView.requestFocus();
		} else if (focusTo == 2) {
			deviceIpView.requestFocus();
		}

		// A button press dismisses without calling the cancel listener; back or an outside touch
		// calls AuthoringDismissListener instead. Cancel and dismiss both send message 130707.
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setTitle(context.getString(R.string.epub_authoring_title))
				.setView(authoringView)
				.setPositiveButton(
						context.getString(R.string.epub_authoring_connect),
						new AuthoringConnectListener(deviceNickView,
								deviceIpView, context, handler))
				.setNeutralButton(
						context.getString(R.string.epub_authoring_disconnect),
						new AuthoringDisconnectListener(deviceNickView,
								context, handler))
				.setNegativeButton(
						context.getString(R.string.epub_authoring_cancel),
						new AuthoringCancelListener(deviceNickView, context,
								handler))
				.setOnCancelListener(
						new AuthoringDismissListener(deviceNickView, context,
								handler));

		ab.show();
	}

	/**
	 * Builds the device-unregister dialog with the id and password prefilled, trimmed, from the
	 * arguments; focusTo 1 or 2 focuses the id or the password. Only the id and password views
	 * reach UnregisterConfirmListener.
	 */
	public static void showUnregisterDialog(Context context,
			String loginId, String pwd, Handler handler, int focusTo) {
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View loginInfoView = factory.inflate(R.layout.order_device_unregister_dialog, null);
		final TextView loginIdView = (TextView) loginInfoView.findViewById(R.id.login_id);
		final TextView loginPwdView = (TextView) loginInfoView.findViewById(R.id.login_pwd);
		final TextView deviceNameView = (TextView) loginInfoView.findViewById(R.id.device_name);

		loginIdView.setText(loginId.trim());
		loginPwdView.setText(pwd.trim());
		String decryptedId = DrmUtil.decrypt(AppPrefs.getLoginId(context));
		// A stored id other than "calrovio user" replaces the passed one, and the field is made
		// non-editable, so the confirm listener reads the stored account.
		if( decryptedId.equals("calrovio user") == false) {
			loginIdView.setFocusable(false);
			// Input type 0 removes the keyboard input class, so with setFocusable(false) the field
			// cannot be edited.
			loginIdView.setInputType(0);
			loginIdView.setText(decryptedId);
		}
		
		String deviceAliasName = AppPrefs.getDeviceAliasName(context);
		// An empty alias is shown as a single space.
		if (deviceAliasName.equals("")) {
			deviceAliasName = " ";
		}
		deviceNameView.setText(deviceAliasName);

		if( focusTo == 1 ){
			loginIdView.requestFocus();
		} else if( focusTo == 2 ){
			loginPwdView.requestFocus();
		}

		// No cancel listener is set, so backing out sends no message to the handler.
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setTitle(context.getString(R.string.device_unregister_title))
				.setView(loginInfoView)
				.setPositiveButton(context.getString(R.string.device_unregister_unregister),
						new UnregisterConfirmListener(loginIdView, loginPwdView, context, handler))
				.setNegativeButton(context.getString(R.string.device_unregister_cancel),
					new UnregisterCancelListener())
				;

		ab.show();
	}

	/**
	 * Builds the login dialog. id and pwd are shown trimmed, and deviceId is used only when no
	 * device alias is stored. focusTo 1, 2 or 3 focuses the id, password or device name.
	 */
	public static void showLoginDialog(Context context, String id, String pwd, String deviceId, Handler handler, int focusTo) {
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View loginInfoView = factory.inflate(R.layout.order_login_dialog, null);
		final TextView loginIdView = (TextView) loginInfoView.findViewById(R.id.login_id);
		final TextView loginPwdView = (TextView) loginInfoView.findViewById(R.id.login_pwd);
		final TextView deviceNameView = (TextView) loginInfoView.findViewById(R.id.device_name);

		// id and pwd must be non-null because trim() is called on them.
		loginIdView.setText(id.trim());
		loginPwdView.setText(pwd.trim());
		
		String deviceAliasName = AppPrefs.getDeviceAliasName(context);
		
		// With no stored alias the user must type a device name. With one, the field is hidden but
		// still set to the alias, because LoginClickListener rejects an empty device name.
		if (deviceAliasName.equals("")) {
			deviceNameView.setVisibility(View.VISIBLE);
			deviceNameView.setText(deviceId);
		} else {
			deviceNameView.setVisibility(View.GONE);
			deviceNameView.setText(deviceAliasName);
		}

		if( focusTo == 1 ){
			loginIdView.requestFocus();
		} else if( focusTo == 2 ){
			loginPwdView.requestFocus();
		} else if( focusTo == 3 ){
			// Focus 3 can target the hidden device-name field; a GONE view does not take focus, so
			// the request then has no effect.
			deviceNameView.requestFocus();
		}

		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setTitle(context.getString(R.string.login_title))
				.setView(loginInfoView)
				.setPositiveButton(context.getString(R.string.login_button_login),
						new LoginClickListener(loginIdView, loginPwdView, deviceNameView, context, handler))
				.setNegativeButton(context.getString(R.string.login_button_cancel),
					new LoginCancelListener());

		ab.show();
	}
	
	/**
	 * Same field setup as showLoginDialog, but the dialog has no title and loginToken goes to
	 * every listener. Log in sends 131011 with StoreParams; no sends 131012; don't ask stores a
	 * preference and then sends 131012; cancelling also sends 131012.
	 */
	public static void showLoginForBookOpenDialog(Context context, String id, String pwd, String deviceId, Handler handler, int focusTo, String loginToken) {
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View loginInfoView = factory.inflate(R.layout.order_login_for_book_open_dialog, null);
		final TextView loginIdView = (TextView) loginInfoView.findViewById(R.id.login_id);
		final TextView loginPwdView = (TextView) loginInfoView.findViewById(R.id.login_pwd);
		final TextView deviceNameView = (TextView) loginInfoView.findViewById(R.id.device_name);

		loginIdView.setText(id.trim());
		loginPwdView.setText(pwd.trim());
		
		String deviceAliasName = AppPrefs.getDeviceAliasName(context);
		
		// As in showLoginDialog, the hidden field still holds the alias so BookOpenLoginListener's
		// device-name check passes.
		if (deviceAliasName.equals("")) {
			deviceNameView.setVisibility(View.VISIBLE);
			deviceNameView.setText(deviceId);
		} else {
			deviceNameView.setVisibility(View.GONE);
			deviceNameView.setText(deviceAliasName);
		}

		if( focusTo == 1 ){
			loginIdView.requestFocus();
		} else if( focusTo == 2 ){
			loginPwdView.requestFocus();
		} else if( focusTo == 3 ){
			deviceNameView.requestFocus();
		}

		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setView(loginInfoView)
				.setPositiveButton(context.getString(R.string.login_for_book_open_yes),
						new BookOpenLoginListener(loginIdView, loginPwdView, deviceNameView, context, handler, loginToken))
				.setNeutralButton(context.getString(R.string.login_for_book_open_no),
					new BookOpenNoListener(handler, loginToken))
				.setNegativeButton(context.getString(R.string.login_for_book_open_dont_ask), 
					new BookOpenDontAskListener(context, handler, loginToken))
				.setOnCancelListener(
					new BookOpenCancelListener(handler, loginToken));

		ab.show();
	}

}
