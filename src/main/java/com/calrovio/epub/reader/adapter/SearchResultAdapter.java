package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.SearchResult;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * 검색 결과 Adapter.
 * 
 */
public class SearchResultAdapter extends BaseAdapter {
	/**
	 * This is used to resolve the highlight color when each row is bound.
	 */
	private Context context;
	private LayoutInflater inflater;
	private ArrayList results = new ArrayList();
	
	/**
	 * 생성자.
	 * 
	 * @param c 액티비티
	 * @param results 검색 결과 리스트
	 */
	public SearchResultAdapter(Context c, ArrayList results) {
		this.context = c;
		this.results = results;
		
		inflater = LayoutInflater.from(c);
	}

	/**
	 * 아이템 갯수.
	 * 
	 * @return 아이템 갯수
	 * */
	@Override
	public int getCount() {
		return results.size();
	}
	
	/**
	 * 특정 아이템 정보.
	 * 
	 * @param position 포지션
	 * @return 아이템 정보
	 * */
	@Override
	public Object getItem(int position) {
		return results.get(position);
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
		SearchResultHolder holder;

		SearchResult sItem = (SearchResult)getItem(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_text_search_list, null);
			holder = new SearchResultHolder(this);
			
			holder.contentsLayout = (LinearLayout) convertView.findViewById(R.id.cell_contents);
			holder.tocText = (TextView) convertView.findViewById(R.id.toc_text);
			holder.searchedText = (TextView) convertView.findViewById(R.id.searched_text); 
			holder.pageText = (TextView) convertView.findViewById(R.id.page);
			
			convertView.setTag(holder);
		} else {
			holder = (SearchResultHolder) convertView.getTag();
		}
		
		// The background is set on every bind: the press color when current is true, transparent
		// otherwise, so recycled rows drop old highlights.
		if (sItem.current) {
			holder.contentsLayout.setBackgroundResource(R.color.list_view_text_search_list_press);
		} else {
			holder.contentsLayout.setBackgroundResource(R.color.transparent);
		}

		holder.tocText.setText(sItem.tocText);
		
		// The highlight covers length(searchText) characters of fullTextInRange starting at
		// spanStart. spanStart plus that length must not exceed the text's length, or setSpan
		// throws IndexOutOfBoundsException.
		int searchedPosition = sItem.spanStart;
		int searchedLength = sItem.searchText.length();
		
		// For example, text "abcdef", spanStart 2 and searchText "cd" highlight "cd". Exclusive bounds keep the span
		// from growing over inserted text.
		SpannableStringBuilder sp = new SpannableStringBuilder(sItem.fullTextInRange);
		sp.setSpan(new BackgroundColorSpan(this.context.getResources().getColor(R.color.pen_search_text_color_bg)), searchedPosition, searchedPosition + searchedLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.searchedText.setText(sp);

		// A positive spineIndex with page 0 shows a blank page. Otherwise the label is "p" plus the
		// sum of distancePage and page.
		if (sItem.spineIndex > 0 && sItem.page == 0) {
			holder.pageText.setText(" ");
		} else {
			holder.pageText.setText("p" + ReaderUtil.formatDecimal((sItem.distancePage + sItem.page), 0));
		}
		
		return convertView;
	}
}
