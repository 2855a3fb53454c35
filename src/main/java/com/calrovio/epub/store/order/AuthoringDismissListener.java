/*
 * Runs when the authoring dialog is cancelled without a button, for example by the back key: like
 * the cancel button it stores the trimmed nickname and sends message 130707.
 */
package com.calrovio.epub.store.order;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.calrovio.epub.reader.database.AppPrefs;

class AuthoringDismissListener implements DialogInterface.OnCancelListener {
    private final Context context;
    private final Handler handler;
    private final TextView nameView;

    AuthoringDismissListener(TextView deviceNicknameView, Context context, Handler handler) {
        this.nameView = deviceNicknameView;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        String deviceNickname = nameView.getText().toString();
        AppPrefs.setDeviceAliasName(context, deviceNickname.trim());

        // No dismiss call is needed, since a cancelled dialog is already closing.
        Message msg = handler.obtainMessage(130707);
        handler.sendMessage(msg);
    }
}
