package com.calrovio.epub.reader.adapter;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 목차 리스트 뷰.
 * 
 */
class TocViewHolder {
	/**
	 * 컨테츠 레이아웃.
	 */
	public LinearLayout contentsLayout;
	
	/**
	 * 뎁스 텍스트.
	 */
	public TextView depthText;
	
	/**
	 * 텍스트.
	 */
	public TextView text;
	
	/**
	 * 페이지 텍스트.
	 */
	public TextView pageText;
	
	/**
	 * 프로그래스.
	 */
	public ProgressBar progressBar;
	
	/**
	 * This holds one table-of-contents row's views, looked up once at inflation and kept in the
	 * row's tag.
	 */
	final TocAdapter adapter;
	
	TocViewHolder(TocAdapter adapter) { 
		this.adapter = adapter; 
	}
}
