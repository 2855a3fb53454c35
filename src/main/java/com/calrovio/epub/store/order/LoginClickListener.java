/*
 * Positive-button handler of the plain login dialog. It checks the id, password and device name in
 * that order. The first one that is blank after trimming triggers a toast and a new dialog from
 * OrderDialogs.showLoginDialog, with the raw texts and focus index 1, 2 or 3. With all three
 * present it sends message 130530 whose obj is a StoreParams holding the trimmed values.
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

class LoginClickListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final Handler handler;
    private final TextView idView;
    private final TextView pwdView;
    private final TextView deviceView;

    LoginClickListener(TextView loginIdView, TextView loginPwdView, TextView deviceNameView, Context context, Handler handler) {
        this.idView = loginIdView;
        this.pwdView = loginPwdView;
        this.deviceView = deviceNameView;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	String loginId = this.idView.getText().toString();
        String loginPwd = this.pwdView.getText().toString();
        String deviceName = this.deviceView.getText().toString();

        // Reopening is needed because a button press closes the AlertDialog; passing the untrimmed
        // texts back refills the fields as typed.
        if( loginId.trim().equals("") ){
            DialogUtil.showShortToastText(context, context.getString(R.string.login_input_id_msg));
            OrderDialogs.showLoginDialog(context, loginId, loginPwd, deviceName, this.handler, 1 );
        } else if( loginPwd.trim().equals("") ){
            DialogUtil.showShortToastText(context, context.getString(R.string.login_input_pwd_msg));
            OrderDialogs.showLoginDialog(context, loginId, loginPwd, deviceName, this.handler, 2 );
        } else if( deviceName.trim().equals("") ) {
        	DialogUtil.showShortToastText(context, context.getString(R.string.login_input_device_name_msg));
        	OrderDialogs.showLoginDialog(context, loginId, loginPwd, deviceName, this.handler, 3 );
        } else{
            StoreParams storeParams = new StoreParams();
            storeParams.userId = loginId.trim();
            storeParams.password = loginPwd.trim();
            // deviceId is filled from the device-name field, whether typed or taken from the
            // stored alias.
            storeParams.deviceId = deviceName.trim();
            
            Message msg = this.handler.obtainMessage(130530);
            msg.obj = storeParams;
            this.handler.sendMessage(msg);
        }
        	
    }
}
