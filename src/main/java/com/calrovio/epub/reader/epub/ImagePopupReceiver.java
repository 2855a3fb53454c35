/*
 * Broadcast receiver that closes its ImagePopup viewer when it gets the "image_popup_finish"
 * action and ignores every other action.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ImagePopupReceiver extends BroadcastReceiver {

    final ImagePopup concern;

    ImagePopupReceiver(ImagePopup popup){
        concern = popup;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("image_popup_finish")) {
            concern.finishViewer();
        }
    }
}
