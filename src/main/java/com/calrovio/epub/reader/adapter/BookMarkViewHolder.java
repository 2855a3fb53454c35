package com.calrovio.epub.reader.adapter;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * 책갈피 리스트 뷰.
 * 
 *
 */
class BookMarkViewHolder {
	/**
	 * 텍스트.
	 */
	public TextView titleText;
	
	/**
	 * 날짜 텍스트.
	 */
	public TextView dateText;
	
	/**
	 * 북마크 텍스트.
	 */
	public TextView bodyText;
	
	/**
	 * 페이지 텍스트.
	 */
	public TextView pageText;
	
	/**
	 * 체크 박스.
	 */
	public CheckBox checkBox;
	/**
	 * This holds one bookmark row's views, looked up once at inflation and kept in the row's tag.
	 */
	final BookMarkAdapter adapter;
	
	BookMarkViewHolder(BookMarkAdapter adapter) { 
		this.adapter = adapter; 
	}
}
