/*
 * Layout that inflates its bottom-bar content and, on each changed layout, tells a
 * TextSearchListBottomHandler whether its bottom edge is above where it started. The message goes
 * out 50 ms later, with arg1 2 when bottom is smaller than the first recorded bottom and 1
 * otherwise.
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

//레이아웃 하단 위치의 변화를 핸들러로 알리는 custom layout
public class TextSearchListBottom extends LinearLayout {

	View rootView;
	LinearLayout.LayoutParams layoutParams;
	int originalHeight = 0;
	boolean firstLayout = true;
	/**
	 * Set only on the first layout, so every later comparison uses that first bottom; a first
	 * bottom of 1200 followed by 800 gives arg1 2.
	 */
	int lastBottom=0;
	Handler handler;
	
	public TextSearchListBottom(Context context) {
		super(context);
		handler = new TextSearchListBottomHandler(this);
		initView();
	} 

	public TextSearchListBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new TextSearchListBottomHandler(this);
		initView();
	}
	
	void initView(){
		LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflate.inflate(R.layout.custom_text_search_list_bottom, this, true);
	}

	@Override
	protected void onLayout (boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if(firstLayout){
			layoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
			// The inflated root's height is read from its layout params once, on the first layout.
			originalHeight = layoutParams.height;
			firstLayout = false;
			
			lastBottom = bottom;
		}
		
		if( changed ){
			Message msg = null;
			
			if(bottom < lastBottom){
				msg = handler.obtainMessage();
				msg.arg1 = 2;
				handler.sendMessageDelayed(msg, 50L);
			}else{
				msg = handler.obtainMessage();
				msg.arg1 = 1;
				handler.sendMessageDelayed(msg, 50L);
			}
		}
	}

}
