package com.calrovio.epub.reader.adapter;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * 테이블 목차 뷰.
 * 
 *
 */
class TableViewHolder {
	/**
	 * 텍스트.
	 */
	public TextView tocText;
	
	/**
	 * 페이지 텍스트.
	 */
	public TextView pageText;
	
	/**
	 * 제목.
	 */
	public TextView headText;
	
	/**
	 * 캡션.
	 */
	public TextView captionText;
	
	/**
	 * 체크 박스.
	 */
	public CheckBox checkBox;
	/**
	 * This holds the views of one table row, looked up once at inflation and kept in the row's
	 * tag.
	 */
	final TableListAdapter adapter;
	
	TableViewHolder(TableListAdapter adapter) { 
		this.adapter = adapter; 
	}
}
