/*
 * Negative-button handler of the authoring dialog: it saves the trimmed nickname text to AppPrefs,
 * posts message 130707 to the handler and closes the dialog.
 */
package com.calrovio.epub.store.order;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.calrovio.epub.reader.database.AppPrefs;

class AuthoringCancelListener implements DialogInterface.OnClickListener {
    private final TextView nameView;
    private final Context context;
    private final Handler handler;

    AuthoringCancelListener(TextView deviceNicknameView, Context context, Handler handler) {
        this.nameView = deviceNicknameView;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String deviceNickname = nameView.getText().toString();
        // Trimming means a nickname of only spaces is stored as an empty string.
        AppPrefs.setDeviceAliasName(context, deviceNickname.trim());
        // ShelfMessageHandler maps 130707 to shelf.startAuthoring(); AuthoringDismissListener
        // sends the same code.
        Message msg = handler.obtainMessage(130707);
        handler.sendMessage(msg);
        dialog.dismiss();
    }
}
