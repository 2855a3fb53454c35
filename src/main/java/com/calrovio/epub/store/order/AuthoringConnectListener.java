/*
 * Positive-button handler of the authoring dialog that checks the IP and then the nickname before
 * asking for a connection. A blank field clears its stored value, shows a toast and reopens the
 * dialog through OrderDialogs.showAuthoringDialog with a focus index. Only when both fields are
 * filled does it send message 130708 with arg1 1.
 */
package com.calrovio.epub.store.order;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.util.DialogUtil;

class AuthoringConnectListener implements DialogInterface.OnClickListener {
    private final TextView nameView;
    private final TextView ipView;
    private final Context context;
    private final Handler handler;

    AuthoringConnectListener(TextView deviceNameView, TextView deviceIpView, Context context, Handler handler) {
        nameView = deviceNameView;
        ipView = deviceIpView;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String deviceName = nameView.getText().toString();
        String deviceIp = ipView.getText().toString();

        // Text of only spaces counts as empty, since it is trimmed before the check.
        if( deviceIp.trim().equals("") ){
            DialogUtil.showShortToastText(context, context.getString(R.string.epub_authoring_device_ip_msg));
            AppPrefs.setEpubAuthoringIp(context, "");
            OrderDialogs.showAuthoringDialog(context, this.handler, 2);
        }
        else {
        	// The IP is stored before the nickname is checked because the reopened dialog fills
        	// both fields from AppPrefs, so a retry for a blank nickname keeps the typed IP.
        	AppPrefs.setEpubAuthoringIp(context, deviceIp.trim());
        	
        	if ( deviceName.trim().equals("") ) {
        		DialogUtil.showShortToastText(context, context.getString(R.string.epub_authoring_device_name_msg));
        		AppPrefs.setDeviceAliasName(context, "");
        		OrderDialogs.showAuthoringDialog(context, this.handler, 1);    		
        	}
        	else {
        		AppPrefs.setDeviceAliasName(context, deviceName.trim());

        		// ShelfMessageHandler passes arg1 to shelf.handleAuthoringAction; the disconnect
        		// button sends the same code with arg1 2.
        		Message msg = this.handler.obtainMessage(130708);
        		msg.arg1 = 1;
        		this.handler.sendMessage(msg);
        	}
        }        
    }
}
