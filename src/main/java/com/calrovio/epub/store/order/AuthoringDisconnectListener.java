/*
 * Neutral-button handler of the authoring dialog: it saves the trimmed nickname and sends message
 * 130708 with arg1 2, without checking either field.
 */
package com.calrovio.epub.store.order;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.calrovio.epub.reader.database.AppPrefs;

class AuthoringDisconnectListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final Handler handler;
    private final TextView nameView;

    AuthoringDisconnectListener(TextView deviceNicknameView, Context context, Handler handler) {
        this.nameView = deviceNicknameView;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String deviceNickname = nameView.getText().toString();

        // The nickname is saved here too, so the next authoring dialog, which reads it from
        // AppPrefs, shows it.
        AppPrefs.setDeviceAliasName(context, deviceNickname.trim());

        Message msg = handler.obtainMessage(130708);
        // arg1 2 marks disconnect; the connect button sends the same code with arg1 1.
        msg.arg1 = 2;
        handler.sendMessage(msg);
    }
}
