/*
 * Inflates a layout into itself and compares the bottom edge of each later layout with the one
 * from the first layout, less heightOffset. Only layouts that report a change post a message to
 * KeyBoardHandler: arg1 2 with the top edge when the bottom sits higher, otherwise arg1 1.
 * heightOffset takes effect only if it is set before the first layout.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.compassmedia.epub.reader.app.R;

public class KeyBoardListenerWidget extends LinearLayout {
    ProgressListener keyboardListener;
    View inflatedView;
    int baseHeight = 0;
    boolean firstLayout = true;
    public int heightOffset = 0;
    Handler layoutHandler = new KeyBoardHandler(this);

    public KeyBoardListenerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public KeyBoardListenerWidget(Context context) {
        super(context);
        inflateLayout();
    }

    void inflateLayout() {
        LayoutInflater inflater;
        inflater = (LayoutInflater) this.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflatedView = inflater.inflate(
                R.layout.custom_keyboard_listener_widget, this, true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (firstLayout) {
            firstLayout = false;
            // For example, b = 1800 with heightOffset = 100 gives 1700; a later bottom of 1000
            // sends arg1 2, while 1750 sends arg1 1.
            this.baseHeight = b - this.heightOffset;
        } else if (changed) {
            // A bottom above the initial one means the soft keyboard is shown
            if (b < this.baseHeight) {
                Message msg = this.layoutHandler.obtainMessage();
                msg.arg1 = 2;
                msg.arg2 = t;
                this.layoutHandler.sendMessage(msg);
            } else {
                Message msg = this.layoutHandler.obtainMessage();
                msg.arg1 = 1;
                this.layoutHandler.sendMessage(msg);
            }
        }
    }

    public void setOnKeyboardListener(ProgressListener listener) {
        this.keyboardListener = listener;
    }
}
