/*
 * Wraps a PopupWindow and the view it displays for subclasses. The constructor creates the window
 * and installs a touch interceptor that dismisses it on outside touches. A subclass supplies the
 * view through setContentView and calls configurePopup before each show. configurePopup checks
 * that a view exists, runs the onBeforeShow hook, then sets the background, wrap-content size and
 * touch flags.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupBase {
	protected Drawable background = null;
	
	public Context context;
	protected WindowManager windowManager;
	public PopupWindow popupWindow;
	protected View contentView;
	
	public PopupBase(Context context) {
		this.context = context;
		this.popupWindow = new PopupWindow(context);
		popupWindow.setTouchInterceptor(new DismissOnTouchListener(this));
		this.windowManager = (WindowManager) context
			.getSystemService(Context.WINDOW_SERVICE);
	}
	
	public void setContentView(View contentView) {
		this.contentView = contentView;
		this.popupWindow.setContentView(contentView);
	}
	
	public void setOnDismissListener(PopupWindow.OnDismissListener l) {
		popupWindow.setOnDismissListener(l);
	}

	/**
	 * Empty hook for subclasses.
	 */
	protected void onDismiss() {
	}

	/**
	 * Hook that configurePopup runs after the content check and before the window settings. It
	 * does nothing here.
	 */
	protected void onBeforeShow() {
	}
	
	protected void configurePopup() {
		if (this.contentView == null)
			throw new IllegalStateException(
				"setContentView was not called with a view to display.");

		this.onBeforeShow();

		// Without an assigned background, an empty BitmapDrawable is installed in its place.
		if (this.background == null)
			this.popupWindow
				.setBackgroundDrawable(new BitmapDrawable(
					context.getResources()));
		else
			this.popupWindow
				.setBackgroundDrawable(background);

		this.popupWindow
			.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		this.popupWindow
			.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		this.popupWindow.setTouchable(true);
		// Outside-touchable lets touches outside the window reach the interceptor installed in the
		// constructor as ACTION_OUTSIDE.
		this.popupWindow.setOutsideTouchable(true);
		this.popupWindow.setContentView(this.contentView);
	}
	
	/**
	 * Dismiss the popup window.
	 */
	public void dismissPopup() {
		this.popupWindow.dismiss();
	}
}
