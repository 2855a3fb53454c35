package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.TocItem;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 목차 Adapter.
 * 
 */
public class TocAdapter extends BaseAdapter {
	/**
	 * 컨텍스트.
	 */
	private Context context = null;
	
	/**
	 * 레이아웃 인플레이터.
	 */
	private LayoutInflater inflater;
	
	/**
	 * 아이템 모음.
	 */
	private ArrayList items = new ArrayList();
	
	/**
	 * 리스팅 모드.
	 */
	private int listMode = 1;
	
	/**
	 * 라인 레이아웃.
	 */
	private LinearLayout tocLine; 

	/**
	 * 선택 활성화 여부.
	 */
	public boolean selectionEnabled = false;
	
	/**
	 * 목차 들여쓰기 여부.
	 */
	public boolean indentEnabled = false;
	
	/**
	 * 진척도 표시 여부.
	 */
	private boolean showProgress = true;
	
	/**
	 * 처음으로 읽지 않은 콘텐츠의 인덱스를 찾는다.
	 * 
	 * @return 처음으로 읽지 않은 콘텐츠의 인덱스
	 */
	public int findFirstUnfinishedIndex() {
		// Returns the first index whose completeYn is not "Y" and whose spineIndex is not -1, or -1 when there is
		// none or the list is empty. getView calls it once per row, so each bind scans the list.
		TocItem tocInfo;
		int idx = -1;
		int ll = getCount();
		
		for(int i = 0; i < ll; i++) {
			tocInfo = (TocItem)getItem(i);
			if(!tocInfo.completeYn.equals("Y") && tocInfo.spineIndex != -1) {
				idx = i;
				break;
			}
		}
		
		return idx;
	}

	/**
	 * 진척도 표시 여부 설정.
	 * 
	 * @param showProgress 진척도 표시 여부
	 * */
	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}
	
	/**
	 * 생성자.
	 * 
	 * @param c 컨텍스트
	 * @param items 목차 아이템 리스트
	 * @param listMode 리스팅 모드
	 */
	public TocAdapter(Context c, ArrayList items, int listMode) {
		this.context = c;
		this.listMode = listMode;
		this.items = items;
		
		inflater = LayoutInflater.from(c);
	}

	/**
	 * 목차 리스트 아이템 갯수.
	 * 
	 * @return 목차 리스트 아이템 갯수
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
	 * 특정 아이템의 뷰.
	 * 
	 * @param position 포지션
	 * @param convertView 이전 컨버트 뷰
	 * @param parent 부모
	 * */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TocViewHolder holder;

		TocItem tocInfo = (TocItem)getItem(position);

		if (convertView == null) {
			if(listMode == 2 || listMode == 5) {
				convertView = inflater.inflate(R.layout.item_cell_toc_list, null);
			} else {
				convertView = inflater.inflate(R.layout.item_cell_toc_list, null);
			}
			
			holder = new TocViewHolder(this);
			
			holder.contentsLayout = (LinearLayout) convertView.findViewById(R.id.cell_contents);
			holder.depthText = (TextView) convertView.findViewById(R.id.depth);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.pageText = (TextView) convertView.findViewById(R.id.page);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
			
			tocLine = (LinearLayout) convertView.findViewById(R.id.toc_line);
			
			convertView.setTag(holder);
		}
		else {
			holder = (TocViewHolder) convertView.getTag();
		}
		
		// A theme of 2 selects the black-theme colors and any other value the default ones. Colors
		// are set on every bind because recycled rows keep their old colors.
		int bookTheme = AppPrefs.getBookBackground(context);
		if(bookTheme == 2) {
			holder.depthText.setTextColor(context.getResources().getColor(R.color.pen_toc_text_color_black_theme));
			holder.text.setTextColor(context.getResources().getColor(R.color.pen_toc_text_color_black_theme));
			holder.pageText.setTextColor(context.getResources().getColor(R.color.pen_toc_text_color_black_theme));
			tocLine.setBackgroundColor(context.getResources().getColor(R.color.list_view_toc_list_line_black_theme));
		} else {
			holder.depthText.setTextColor(context.getResources().getColor(R.color.pen_toc_text_color));
			holder.text.setTextColor(context.getResources().getColor(R.color.pen_toc_text_color));
			holder.pageText.setTextColor(context.getResources().getColor(R.color.pen_toc_text_color));
			tocLine.setBackgroundColor(context.getResources().getColor(R.color.list_view_toc_list_line));
		}
		
		// With indenting on, "88" items get the title background. Otherwise the press background
		// shows when selected is true.
		if (indentEnabled == true && tocInfo.tocType.equals("88")) {
			if(bookTheme == 2) {
				holder.contentsLayout.setBackgroundResource(R.color.list_view_toc_list_title_black_theme);
			} else {
				holder.contentsLayout.setBackgroundResource(R.color.list_view_toc_list_title);
			}
		} else if (tocInfo.selected) {
			holder.contentsLayout.setBackgroundResource(R.color.list_view_toc_list_press);
		} else {
			holder.contentsLayout.setBackgroundResource(R.color.transparent);
		}
		
		String depthStr = "";
		if(indentEnabled == true && !tocInfo.tocType.equals("88")) {
			// Indenting asks padLeft for two spaces per level, plus two extra levels for non-"88"
			// items: depth 1 gives width 6 with indenting and 2 without.
			depthStr = ReaderUtil.padLeft(depthStr, ((tocInfo.depth+2)*2), " ");
		} else {
			depthStr = ReaderUtil.padLeft(depthStr, (tocInfo.depth*2), " ");
		}
		holder.depthText.setText(depthStr);
		
		// "88" items and items with depth 0 are bold; the rest are set back to normal for recycled
		// rows.
		if(tocInfo.tocType.equals("88")) {
			holder.text.setTypeface(null, Typeface.BOLD);
		} else if (tocInfo.depth == 0) {
			holder.text.setTypeface(null, Typeface.BOLD);
		} else {
			holder.text.setTypeface(null, Typeface.NORMAL);
		}
		
		holder.text.setText(tocInfo.title);
		
		// For completeYn "Y" the page is page + distancePage, left blank when page is -1 or tocType
		// is "88".
		if(tocInfo.completeYn.equals("Y")) {
			if(tocInfo.page == -1) {
				holder.pageText.setText("");
			} else if (tocInfo.tocType.equals("88")) {
				holder.pageText.setText("");
			} else {
				holder.pageText.setText(ReaderUtil.formatDecimal((tocInfo.page + tocInfo.distancePage), 0));
			}
			
			holder.progressBar.setVisibility(View.INVISIBLE);
		} else if(tocInfo.completeYn.equals("MathML") && !tocInfo.tocType.equals("88") && tocInfo.spineIndex != -1) {
			// The percent is page out of distancePage, e.g. 3 and 8 give 37.5, shown as "37". Above
			// 500 one decimal is kept: 123 and 1000 give "12.3".
			float percent = tocInfo.page * 100.0f / tocInfo.distancePage;
			String percentStr = "";
			
			if(tocInfo.distancePage > 500) {
				percentStr = new DecimalFormat("##0.0").format(percent); 
			} else {
				percentStr += (int)percent;
			}			
			
			// This uses the same theme rule as above, with 2 selecting the black-theme color.
			if(AppPrefs.getBookBackground(context) == 2) {
				holder.pageText.setTextColor(context.getResources().getColor(R.color.pen_toc_mathml_text_color_black_theme));
			} else {
				holder.pageText.setTextColor(context.getResources().getColor(R.color.pen_toc_mathml_text_color));
			}
			
			holder.pageText.setText("[ " + percentStr + "% ]");
			
			holder.progressBar.setVisibility(View.INVISIBLE);
		} else if(tocInfo.spineIndex == -1) {
			holder.pageText.setText("-");
			
			holder.progressBar.setVisibility(View.INVISIBLE);
		} else {
			holder.pageText.setText(" ");
			
			// The spinner shows only on the first unfinished row, and only if it is not "88",
			// showProgress is on and src is non-empty.
			if((findFirstUnfinishedIndex() == position) && !tocInfo.tocType.equals("88") && showProgress && !tocInfo.src.equals("")) {
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.progressBar.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}
}
