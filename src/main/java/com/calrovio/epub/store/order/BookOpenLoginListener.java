/*
 * Positive-button handler of the book-open login prompt. It reads the id, password and device-name
 * fields. For the first one that is blank after trimming, it shows a toast and reopens the prompt
 * through OrderDialogs.showLoginForBookOpenDialog with focus index 1, 2 or 3 and the untrimmed
 * text, so nothing typed is lost. When all three are filled it sends message 131011 carrying a
 * StoreParams with the trimmed values and the login token.
 */
package com.calrovio.epub.store.order;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.store.StoreParams;

class BookOpenLoginListener implements DialogInterface.OnClickListener {
    private final Context context;	
    private final Handler handler;
    private final TextView idView;
    private final TextView pwdView;
    private final TextView deviceView;
	/**
	 * Token from the caller; it is handed to every reopened prompt and copied into StoreParams on
	 * success, so retries keep it.
	 */
	private final String loginToken;

    BookOpenLoginListener(TextView loginIdView, TextView loginPwdView, TextView deviceNameView, Context context, Handler handler, String loginToken) {
        this.idView = loginIdView;
        this.pwdView = loginPwdView;
        this.deviceView = deviceNameView;
        this.context = context;
        this.handler = handler;
        this.loginToken = loginToken;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	String loginId = this.idView.getText().toString();
        String loginPwd = this.pwdView.getText().toString();
        String deviceName = this.deviceView.getText().toString();

        // Checks run in field order, so with both id and password blank only the id toast shows
        // and focus goes to the id field.
        if( loginId.trim().equals("") ){
            DialogUtil.showShortToastText(context, context.getString(R.string.login_input_id_msg));
            OrderDialogs.showLoginForBookOpenDialog(context, loginId, loginPwd, deviceName, this.handler, 1, loginToken );
        } else if( loginPwd.trim().equals("") ){
            DialogUtil.showShortToastText(context, context.getString(R.string.login_input_pwd_msg));
            OrderDialogs.showLoginForBookOpenDialog(context, loginId, loginPwd, deviceName, this.handler, 2, loginToken );
        } else if( deviceName.trim().equals("") ) {
        	DialogUtil.showShortToastText(context, context.getString(R.string.login_input_device_name_msg));
        	OrderDialogs.showLoginForBookOpenDialog(context, loginId, loginPwd, deviceName, this.handler, 3, loginToken );
        } else{
            StoreParams storeParams = new StoreParams();
            storeParams.userId = loginId.trim();
            storeParams.password = loginPwd.trim();
            storeParams.deviceId = deviceName.trim();
            // Unlike LoginClickListener, the token travels with the credentials.
            storeParams.loginToken = loginToken;
            
            Message msg = this.handler.obtainMessage(131011);
            msg.obj = storeParams;
            this.handler.sendMessage(msg);
        }
        	
    }
}
