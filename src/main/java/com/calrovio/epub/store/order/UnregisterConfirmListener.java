/*
 * Positive-button handler of the device-unregister dialog. It requires a non-blank id and
 * password, and on the first blank one it reopens the dialog through
 * OrderDialogs.showUnregisterDialog with focus 1 or 2. Otherwise it sends message 130709 whose obj
 * is a StoreParams with the trimmed id and password.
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

class UnregisterConfirmListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final Handler handler;
    private final TextView idView;
    private final TextView pwdView;

    UnregisterConfirmListener(TextView loginIdView, TextView loginPwdView, Context context, Handler handler) {
        this.idView = loginIdView;
        this.pwdView = loginPwdView;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	// When the dialog locked the id field to the stored id, this reads that id, not the one
    	// passed to the dialog.
    	String loginId = this.idView.getText().toString();
        String loginPwd = this.pwdView.getText().toString();

        if( loginId.trim().equals("") ){
            DialogUtil.showShortToastText(context, context.getString(R.string.login_input_id_msg));
            // Reopening with the raw texts refills the fields, but showUnregisterDialog again
            // replaces the id with the stored one when the stored id is not the reserved value.
            OrderDialogs.showUnregisterDialog(context, loginId, loginPwd, this.handler, 1 );
        } else if( loginPwd.trim().equals("") ){
            DialogUtil.showShortToastText(context, context.getString(R.string.login_input_pwd_msg));
            OrderDialogs.showUnregisterDialog(context, loginId, loginPwd, this.handler, 2 );
        } else{
            StoreParams storeParams = new StoreParams();
            storeParams.userId = loginId.trim();
            // No device name is set on StoreParams; the dialog's device-name field is not read.
            storeParams.password = loginPwd.trim();
            
            Message msg = this.handler.obtainMessage(130709);
            msg.obj = storeParams;
            this.handler.sendMessage(msg);
        }
        	
    }
}
