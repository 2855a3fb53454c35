/*
 * Shows a popup menu of seven buttons for a pen selection and reports each press to a
 * PenMenuActionListener as a numeric code. The menu is inflated in the constructor. showAt
 * converts the target rectangle to screen coordinates, measures the menu, and places it aligned
 * with the target, above or below it, within limits taken from touchPoint. Dismissal is forwarded
 * to an optional PenMenuDismissListener.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.compassmedia.epub.reader.app.R;

public class PenMenuPopup extends PopupBase implements View.OnClickListener, PopupWindow.OnDismissListener {
	
	private LayoutInflater inflater;
	private PenMenuActionListener actionListener;
	private PenMenuDismissListener dismissListener;
	
	private View contentView2;
	private int menuWidth = 0;
	
	private Button insertButton = null;
	private Button deleteButton = null;
	private Button memoButton = null;
	private Button searchButton = null;
	private Button dictionaryButton = null;
	private Button snsButton = null;
	private Button copyButton = null;
	
	public PenMenuPopup(Context context) {
		super(context);
		
		inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflateMenu(R.layout.highlight_pen_menu_action);
		
	}
	
	/**
	 * Codes are insert 1, delete 2, memo 3, search 4, dictionary 5, SNS 6 and copy 7; with no
	 * action listener set, a press throws NullPointerException.
	 */
	private void onInsert() {
		this.actionListener.onAction(1);
	}
	
	private void onDelete() {
		this.actionListener.onAction(2);
	}
	
	private void onMemo() {
		this.actionListener.onAction(3);
	}
	
	private void onSearch() {
		this.actionListener.onAction(4);
	}
	
	private void onDictionary() {
		this.actionListener.onAction(5);
	}
	
	private void onSns() {
		this.actionListener.onAction(6);
	}
	private void onCopy() {
		this.actionListener.onAction(7);
	}
	
	/**
	 * Replaces the content and rebinds all seven buttons. The layout must hold every one of their
	 * ids, or findViewById returns null and setting the click listener throws.
	 */
	public void inflateMenu(int layoutResId) {
		contentView2 = (ViewGroup) inflater.inflate(layoutResId,
				null);
		
		contentView2.setLayoutParams(new ViewGroup.LayoutParams(
	              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		insertButton = (Button) contentView2.findViewById(R.id.pen_menu_highlight_insert);
		insertButton.setOnClickListener(this);

		deleteButton = (Button) contentView2.findViewById(R.id.pen_menu_highlight_delete);
		deleteButton.setOnClickListener(this);
		
		memoButton = (Button) contentView2.findViewById(R.id.pen_menu_memo);
		memoButton.setOnClickListener(this);
		
		searchButton = (Button) contentView2.findViewById(R.id.pen_menu_search_text);
		searchButton.setOnClickListener(this);
		
		dictionaryButton = (Button) contentView2.findViewById(R.id.pen_menu_dictionary);
		dictionaryButton.setOnClickListener(this);
		
		snsButton = (Button) contentView2.findViewById(R.id.pen_menu_sns);
		snsButton.setOnClickListener(this);

		copyButton = (Button) contentView2.findViewById(R.id.pen_menu_copy);
		copyButton.setOnClickListener(this);
		
		setContentView(contentView2);
	}
	
	/**
	 * targetPos is relative to parentView. touchPoint.x acts as the right-hand limit and
	 * touchPoint.y as the bottom limit for placing the menu.
	 */
	public void showAt(View parentView, Rect targetPos, Point touchPoint, int margin, boolean showDeleted) {
		if( showDeleted ) deleteButton.setVisibility(View.VISIBLE);
		else deleteButton.setVisibility(View.GONE);
		
		configurePopup();
		
		int[] locationOnScreen = new int[2];
		parentView.getLocationOnScreen(locationOnScreen);
		int offsetX = locationOnScreen[0];
        int offsetY = locationOnScreen[1];
        Rect bounds = new Rect(targetPos.left+offsetX, targetPos.top+offsetY, 
        		targetPos.left+offsetX+targetPos.width(), offsetY+targetPos.top+targetPos.height());

		int viewWidth = bounds.width();
		
		contentView2.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int contentHeight = contentView2.getMeasuredHeight();
		// menuWidth is measured on every show, so a change in the delete button's visibility
		// updates it.
		menuWidth = contentView2.getMeasuredWidth();
		
		int x = 0;
		int y = 0;
		int screenHalf = touchPoint.x;
		int touchY = touchPoint.y;
		
		// Past the limit the menu is right-aligned with the target; e.g. left 400, a target 100
		// wide, a menu 300 wide and a limit of 600 give x 200, and a negative x becomes 5. A
		// target wider than the menu centres it, and otherwise the menu is left-aligned.
		if( bounds.left + menuWidth > screenHalf) {
			x = bounds.left - (menuWidth - viewWidth);
			if( x < 0 ) x = 5;
		}
		else if( viewWidth > menuWidth)
			x = bounds.centerX() - menuWidth/2;
		else
			x = bounds.left;
		
		// show above the target when there is more room above than below
		boolean arrowUp = bounds.top > touchY - bounds.bottom;
		int shift = margin;
		// Above the target the gap is half the margin. If y would be 20 or less the menu moves
		// below; e.g. top 100, height 90 and margin 20 give 0, so y becomes 210.
		if( arrowUp == true) {
			y = bounds.top - contentHeight - shift/2;
			if( y <= 20 ) y = bounds.top + shift + contentHeight;
		}
		else{
			// If the menu's bottom would come within 10 px of touchY or past it, the menu is drawn
			// over the target instead, at bottom minus height minus margin.
			y = bounds.bottom + shift;
			if( y > (touchY - contentHeight - 10)) {
				y = bounds.bottom - contentHeight - shift;
			}
		}
		
		// With NO_GRAVITY, x and y are offsets from the top left.
		popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, x, y);
	}
	
	public void setActionListener(PenMenuActionListener listener) {
		this.actionListener = listener;
	}
	
	public void setDismissListener(PenMenuDismissListener listener) {
		// Registers this popup as its own dismiss listener so that onDismiss can forward the
		// event.
		setOnDismissListener(this);
		this.dismissListener = listener; 
	}
	
	public boolean isShowing() {
		return popupWindow.isShowing();
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		
		if (viewId == R.id.pen_menu_highlight_insert) {
			onInsert();
		}
		else if (viewId == R.id.pen_menu_highlight_delete) {
			onDelete();
		}
		else if (viewId == R.id.pen_menu_memo) {
			onMemo();
		}
		else if (viewId == R.id.pen_menu_search_text) {
			onSearch();
		}
		else if (viewId == R.id.pen_menu_dictionary) {
			onDictionary();
		}
		else if (viewId == R.id.pen_menu_sns) {
			onSns();
		}
		else if (viewId == R.id.pen_menu_copy) {
			onCopy();
		}
	}

	@Override
	public void onDismiss() {
		// Without a dismiss listener, dismissal does nothing further.
		if( this.dismissListener != null) {
			this.dismissListener.onDismissed();
		}
		
	}
	
}
