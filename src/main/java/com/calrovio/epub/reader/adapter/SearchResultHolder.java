package com.calrovio.epub.reader.adapter;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 검색 결과 뷰.
 * 
 *
 */
class SearchResultHolder {
	/**
	 * 컨텐츠 레이아웃.
	 */
	public LinearLayout contentsLayout;
	
	/**
	 * 텍스트.
	 */
	public TextView tocText;

	/**
	 * 검색된 텍스트.
	 */
	public TextView searchedText;

	/**
	 * 페이지 텍스트.
	 */
	public TextView pageText;

	/**
	 * This holds one search row's views, looked up once at inflation and kept in the row's tag.
	 */
	final SearchResultAdapter adapter;
	
	SearchResultHolder(SearchResultAdapter adapter) { 
		this.adapter = adapter; 
	}
}
