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
import com.calrovio.epub.reader.entity.ContentItem;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * 테이블 목차 리스트 Adapter.
 * 
 *
 */
public class TableListAdapter extends BaseAdapter implements PageDrawListener {
	/**
	 * Rows render the ContentItem entries of this list, and each entry's checkbox change is passed
	 * on to the listener.
	 */
	private Context context = null;
	private LayoutInflater inflater;
	private ArrayList items = new ArrayList();
	
	/**
	 * The constructor fills this by casting the context, so the context passed in must implement
	 * PageDrawListener or construction throws ClassCastException.
	 */
	private PageDrawListener listener;
	
	/**
	 * 생성자.
	 */
	public TableListAdapter(Context c, ArrayList items) {
		context = c;
		listener = (PageDrawListener) context;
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
		// Passes the change on unchanged, so the context sees the same view, position and 1 or 0
		// flag.
		listener.onPagePositioned(view, position, checked);
	}
	
	/**
	 * 테이블 목차의 항목 갯수.
	 * 
	 * @return 테이블 목차의 항목 갯수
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
		// The id is just the position, so ids shift when items are added or removed.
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
		TableViewHolder holder;

		ContentItem bItem = (ContentItem)getItem(position);

		// A view is inflated only when none is recycled; the holder in the tag saves the
		// findViewById lookups on reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_table_list, null);
			holder = new TableViewHolder(this);
			
			holder.tocText = (TextView) convertView.findViewById(R.id.toc_text);
			holder.pageText = (TextView) convertView.findViewById(R.id.page);
			holder.headText = (TextView) convertView.findViewById(R.id.table_head_hori);
			holder.captionText = (TextView) convertView.findViewById(R.id.caption);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.memo_sel_chk);
			
			convertView.setTag(holder);
		}
		else {
			holder = (TableViewHolder) convertView.getTag();
		}

		holder.tocText.setText(bItem.tocText);
		// The page label is "p" plus the sum of page and distancePage, e.g. 10 and 2 are summed to
		// 12 before formatting.
		holder.pageText.setText("p" + ReaderUtil.formatDecimal((bItem.page + bItem.distancePage), 0));
		holder.headText.setText(bItem.htmlHead);
		holder.captionText.setText(bItem.tableCaption);
		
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
			
			// The position goes in the tag on every bind, because a recycled checkbox may belong
			// to another row.
			holder.checkBox.setTag(position);
			holder.checkBox.setOnClickListener(new TableCheckListener(this));
		}
		
		return convertView;
	}
}
