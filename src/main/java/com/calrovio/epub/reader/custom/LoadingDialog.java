/*
 * Builds and shows a translucent loading dialog with no title and an optional message line,
 * matching whether the host window is fullscreen. Both static factories run the same steps: mask
 * the host window's fullscreen flag, pick a theme, build through the private constructor, set or
 * hide the text, set the cancel behaviour and listener, show, and then set system UI flags on the
 * message view. createWithZoom also stores a FixedZoomView. While that view has not reported a
 * swipe, onTouchEvent forwards touches to it. setMessage can change the text after the dialog is
 * shown.
 */
package com.calrovio.epub.reader.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;

/**
 * 로딩 다이얼로그 생성 클래스
 * 
 */
public class LoadingDialog extends Dialog {
    /**
     * Message view of this dialog; setMessage changes the view of the dialog it is called on.
     */
    private TextView messageView = null;

    /**
     * Set only by createWithZoom. While it is null, onTouchEvent forwards nothing and just
     * consumes the touch.
     */
    FixedZoomView zoomView = null;

    /**
     * Private, so instances come only from the two factories. The transparent window background
     * leaves only the inflated layout visible, and the message view can only be found after
     * setContentView has inflated it.
     */
    private LoadingDialog(final Context context, final int theme) {
        super(context, theme);
        final Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.custom_progressbar_dialog);

        messageView = (TextView) findViewById(R.id.progress_message);
    }

    /**
     * Returns the shown dialog, or null when any step throws, for example on a null window or
     * message, so callers must check the result.
     */
    public static LoadingDialog create(final Context context,
            final Window window, final CharSequence message,
            final boolean cancelable,
            final DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog = null;

        try {
            // The masked value is either 0 or FLAG_FULLSCREEN, and the dialog theme follows the
            // host window.
            final int window_flag = window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
            int themeId = -1;

            if (window_flag == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                themeId = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
            } else {
                themeId = android.R.style.Theme_Translucent_NoTitleBar;
            }

            dialog = new LoadingDialog(context, themeId);

            // An empty message hides the text view completely (GONE); setMessage can make it
            // visible again later.
            if (message.equals("")) {
                dialog.messageView.setVisibility(View.GONE);
            } else {
                dialog.messageView.setVisibility(View.VISIBLE);
                dialog.messageView.setText(message);
            }

            dialog.setTitle("");
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            dialog.show();

            // System UI flags are applied only after show(): low profile under a fullscreen host,
            // visible otherwise.
            if (window_flag == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                dialog.messageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                dialog.messageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        } catch (final Exception e) {
            dialog = null;
        }

        return dialog;
    }

    /**
     * Same steps as create, plus storing the zoom view before show(), so touches reaching the
     * dialog are forwarded from the start.
     */
    public static LoadingDialog createWithZoom(final Context context,
            final Window window, final CharSequence message,
            final boolean cancelable, final FixedZoomView zoomview,
            final DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog = null;

        try {
            final int window_flag = window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
            int themeId = -1;

            if (window_flag == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                themeId = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
            } else {
                themeId = android.R.style.Theme_Translucent_NoTitleBar;
            }

            dialog = new LoadingDialog(context, themeId);

            if (message.equals("")) {
                dialog.messageView.setVisibility(View.GONE);
            } else {
                dialog.messageView.setVisibility(View.VISIBLE);
                dialog.messageView.setText(message);
            }

            dialog.zoomView = zoomview;

            dialog.setTitle("");
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            dialog.show();

            if (window_flag == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                dialog.messageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                dialog.messageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        } catch (final Exception e) {
            dialog = null;
        }

        return dialog;
    }

    public void setMessage(final String msg) {
        if (messageView != null) {
            // Undoes the GONE state that the factories set for an empty message, so the new text
            // can be seen.
            if (messageView.getVisibility() == View.GONE) {
                messageView.setVisibility(View.VISIBLE);
            }

            messageView.setText(msg);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Touches reach the zoom view only until its swipeDetected is set. True is returned in
        // every case and super is not called, so Dialog's own touch handling, such as cancelling
        // on an outside touch, never runs here.
        if (zoomView != null && !zoomView.swipeDetected) {
            zoomView.trackSwipe(event);
            zoomView.handleTouchUp(event);
        }
        return true;
    }
}
