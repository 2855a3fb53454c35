package com.calrovio.epub.reader.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This holds one bookshelf cell's views, so a recycled cell skips findViewById; it keeps the
 * BookCollectionAdapter it was created for.
 */
class BookShelfHolder {
	/** 루트 레이아웃. */
	public LinearLayout rootLayout;
	
	/** 썸네일 이미지 뷰. */
	public ImageView thumbImage;
	
	/** 제목. */
	public TextView titleText;
	
	/** 저자. */
	public TextView authorText;
	
	/** 프로그래스 레이아웃. */
	public LinearLayout progressLayout;
	
	/** 다운로드 이미지 뷰. */
	public ImageView downloadImage;
	
	/** 취소 이미지 뷰. */
	public ImageView cancelImage;
	
	/** 선택 이미지 뷰. */
	public ImageView selectImage;

	final BookCollectionAdapter adapter;
	
	BookShelfHolder(BookCollectionAdapter adapter) { 
		this.adapter = adapter; 
	}
}
