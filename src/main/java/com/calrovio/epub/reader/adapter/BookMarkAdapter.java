package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.PageDrawListener;
import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * 책갈피 리스트 Adapter.
 * 
 *
 */
public class BookMarkAdapter extends BaseAdapter implements PageDrawListener {
	private LayoutInflater inflater;
	private ArrayList items = new ArrayList();
	
	private PageDrawListener listener;
	
	/**
	 * 생성자.
	 * 
	 * @param c 액티비티
	 * @param items 책갈피 아이템
	 */
	public BookMarkAdapter(Context c, ArrayList items) {
		// The context must implement PageDrawListener, or this cast throws ClassCastException.
		listener = (PageDrawListener) c;
		this.items = items;
		
		inflater = LayoutInflater.from(c);
	}

	/**
	 * 체크 박스 상태가 바뀔 때 호출.
	 * 
	 * @param view 체크 박스
	 * @param position 포지션
	 * @param checked 체크 여부 (1: 체크, 0: 해제)
	 */
	@Override
	public void onPagePositioned(View view, int position, int checked) {
		// Passes the change on unchanged, with 1 for checked and 0 for cleared.
		listener.onPagePositioned(view, position, checked);
	}
	
	/**
	 * 아이템 갯수.
	 * 
	 * @return 아이템 갯수
	 * */
	@Override
	public int getCount() {
		return items.size();
	}
	
	/**
	 * 특정 아이템 정보.
	 * 
	 * @param position 포지션
	 * @return 아이템 정보
	 * */
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	/**
	 * 특정 아이템 아이디.
	 * 
	 * @param position 포지션
	 * @return 아이템 아이디
	 * */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 특정 아이템의 뷰
	 * 
	 * @param position 포지션
	 * @param convertView 이전 컨버트 뷰
	 * @param parent 부모
	 * */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookMarkViewHolder holder;

		AnnotationEntity bItem = (AnnotationEntity)getItem(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_book_mark_list, null);
			holder = new BookMarkViewHolder(this);
			
			holder.titleText = (TextView) convertView.findViewById(R.id.toc_text);
			holder.dateText = (TextView) convertView.findViewById(R.id.book_mark_date);
            holder.bodyText = (TextView) convertView.findViewById(R.id.book_mark_text);
			holder.pageText = (TextView) convertView.findViewById(R.id.page);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.book_mark_sel_chk);
			
			convertView.setTag(holder);
		}
		else {
			holder = (BookMarkViewHolder) convertView.getTag();
		}

		holder.titleText.setText(bItem.tocText);
		// bookmarkDate is turned into display text by ReaderUtil.formatTimestampDisplay.
		holder.dateText.setText(ReaderUtil.formatTimestampDisplay(bItem.bookmarkDate));
		holder.bodyText.setText(bItem.bookmarkText);
		
		// Only a completeYn of "Y" shows a page, "p" plus the sum of page and distancePage.
		// Otherwise a blank space replaces any recycled label.
		if(bItem.completeYn.equals("Y")) {
			holder.pageText.setText("p" + ReaderUtil.formatDecimal((bItem.page + bItem.distancePage), 0));
		} else {
			holder.pageText.setText(" ");
		}
		
		// A checked of 0 clears the box and 1 checks it.
		if(bItem.checked == 0) {
			holder.checkBox.setChecked(false);
		} else if(bItem.checked == 1) {
			holder.checkBox.setChecked(true);
		}
		
		// A checkMode of 0 hides and disables the checkbox; any other value shows and enables it.
		if(bItem.checkMode == 0){
			holder.checkBox.setVisibility(View.GONE);
			holder.checkBox.setEnabled(false);
		} else {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setEnabled(true);
			
			// The position is stored on every bind so a recycled checkbox reports its current row.
			holder.checkBox.setTag(position);
			holder.checkBox.setOnClickListener(new BookMarkCheckListener(this));
		}
		
		return convertView;
	}
}
