package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.ItemSelectionListener;
import com.calrovio.epub.reader.entity.LayoutMetrics;
import com.calrovio.epub.reader.entity.BookItem;
import com.calrovio.epub.store.download.BookCoverLoader;

import java.util.ArrayList;

/**
 * 책 구매 Adapter.
 * 
 */
public class BookBuyAdapter extends BaseAdapter {
	/**
	 * 컨테스트.
	 */
	private Context context;
	
	/**
	 * 레이아웃 인플레이터.
	 */
	private LayoutInflater inflater;
	
	/**
	 * 표지 이미지 로더.
	 */
	public BookCoverLoader downloader;
	
	/**
	 * 아이템 모음.
	 */
	private ArrayList items = new ArrayList();
	
	/**
	 * 다운로드 여부.
	 */
	public boolean downloading = false;
	
	/**
	 * 선택 모드 여부.
	 */
	public boolean selectionMode = false;
	
	/**
	 * 선택 표시 여부.
	 */
	public boolean selectHidden = false;
	
	/**
	 * 도서 정보.
	 */
	private LayoutMetrics bookInfo;
	
	/**
	 * 크기.
	 */
	private float progressScale = 500;
	
	/**
	 * 핸들러.
	 */
	private Handler refreshHandler = new RefreshHandler(this);
	
	/**
	 * 아이템 선택 리스너.
	 */
	ItemSelectionListener listener;
	
	/**
	 * 도서 정보 지정.
	 * 
	 * @param bookInfo 도서 정보
	 */
	public void setBookInfo(LayoutMetrics bookInfo) {
		this.bookInfo = bookInfo;
	}
	
	/**
	 * 생성자.
	 * 
	 * @param c 컨테스트
	 * @param items 아이템 목록
	 */
	public BookBuyAdapter(Context c, ArrayList items) {
		this.context = c;
		// The context must implement ItemSelectionListener, or this cast throws
		// ClassCastException.
		listener = (ItemSelectionListener) context;
		this.items = items;
		
		inflater = LayoutInflater.from(c);
		// The loader gets refreshHandler, so any message it posts redraws the whole list.
		downloader = new BookCoverLoader(c, refreshHandler);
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
		ItemViewHolder holder;

		BookItem bItem = (BookItem)getItem(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_book_buy_list, null);
			holder = new ItemViewHolder(this);
			
			holder.coverImage = (ImageView) convertView.findViewById(R.id.bookthumb);
			holder.titleText = (TextView) convertView.findViewById(R.id.title);
			holder.authorText = (TextView) convertView.findViewById(R.id.author_publisher);
			holder.progressFrame = (FrameLayout) convertView.findViewById(R.id.reading_bar_area);
			holder.actionRow1 = (LinearLayout) convertView.findViewById(R.id.reading_bar_total_page);
			holder.actionRow2 = (LinearLayout) convertView.findViewById(R.id.reading_bar_current_page);
			holder.actionIcon1 = (ImageView) convertView.findViewById(R.id.download_button);
			holder.actionIcon1.setOnClickListener(new DownloadClickListener(this, holder));
			holder.actionIcon2 = (ImageView) convertView.findViewById(R.id.download_cancel_button);
			holder.actionIcon2.setOnClickListener(new DownloadCancelListener(this));
			holder.actionIcon3 = (ImageView) convertView.findViewById(R.id.select_button);
			holder.actionIcon3.setOnClickListener(new SelectClickListener(this));
			holder.actionBox1 = (LinearLayout) convertView.findViewById(R.id.download_progress);
			holder.actionBox2 = (LinearLayout) convertView.findViewById(R.id.list_contents);
			holder.actionBox3 = (LinearLayout) convertView.findViewById(R.id.listview_footer);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		
		// getView reads bookInfo, so setBookInfo must run before the list draws. For example,
		// listRowCount 10 with 7 items leaves 3 footer placeholders.
		int listExtra = bookInfo.listRowCount - items.size();

		String status = bItem.headerYn;
		// A middle cell has itemType 0 and headerYn "Y"; only on the last row does it add one more
		// placeholder.
		boolean blnMiddleCell = (bItem.itemType == 0 && status.equals("Y") ? true : false);
		if (blnMiddleCell == true) {
			listExtra++;
		}
		
		// Placeholders go only under the last row. Old children are removed first so repeated
		// binds do not stack them.
		if(listExtra > 0 && position == items.size()-1) {
			
			holder.actionBox3.removeAllViews();
			for(int j=0; j < listExtra; j++) {
				LinearLayout llayout = (LinearLayout) inflater.inflate(R.layout.item_cell_book_buy_list_footer, null);
				holder.actionBox3.addView(llayout);					
			}
			holder.actionBox3.setVisibility(View.VISIBLE);
						
			if (blnMiddleCell == true) {
				holder.actionBox2.setVisibility(View.GONE);
				// A middle cell shows just the placeholders and returns early, skipping title,
				// progress, buttons and cover.
				return convertView;
			}
			else {
				holder.actionBox2.setVisibility(View.VISIBLE);
			}
			}
		else {
			// Other rows clear the footer, which a recycled last row may still carry.
			holder.actionBox2.setVisibility(View.VISIBLE);
			holder.actionBox3.setVisibility(View.GONE);
			holder.actionBox3.removeAllViews();
		}
	
		// With headerYn "Y" and a positive bookCount, the count is appended: title "Title" and
		// bookCount 3 give "Title (3)".
		if(bItem.headerYn.equals("Y") && bItem.bookCount > 0) {
			holder.titleText.setText(bItem.title + " (" + bItem.bookCount + ")");
		} else {
			holder.titleText.setText(bItem.title);
		}

		if(bItem.headerYn.equals("Y")){
			holder.authorText.setVisibility(View.GONE);
		} else {
			String authorPublisher = "";
			
			// When author equals publisher it is shown once; a blank author leaves publisher
			// alone; otherwise both are
			// joined by two spaces.
			if(bItem.publisher.equals(bItem.author)){
				authorPublisher = bItem.author;
			} else {
				if(bItem.author.trim().equals("")){
					authorPublisher = bItem.publisher;
				} else {
					authorPublisher = bItem.author + "  " + bItem.publisher;
				}
			}
			
			holder.authorText.setText(authorPublisher);
			holder.authorText.setVisibility(View.VISIBLE);
		}
		
		
		if(bItem.downloadedYn.equals("Y")){
			int totalPage = bItem.nowTotalPage;
			int currPage = bItem.nowPage;
			
			if(totalPage > 0){
				// The bar's full length is screenWidth minus 2.5 times listCoverWidth. The total bar
				// scales with nowTotalPage over 500, capped at full length, and the current bar is
				// nowPage over nowTotalPage of that.
				int rdprgLength = bookInfo.screenWidth - (int)(bookInfo.listCoverWidth * 2.5f);
				
				float pDbl = (float)totalPage/progressScale;
				// For example, 1000 and 40 give 900; nowTotalPage 250 gives 450 wide; nowPage 50 then
				// gives 90.
				int tWidth = (int)(rdprgLength * pDbl);
				if(tWidth > rdprgLength) {
					tWidth = rdprgLength;
				}
				
				pDbl = (float)currPage/(float)totalPage;
				int cWidth = (int)(tWidth * pDbl);
				
				FrameLayout.LayoutParams tparam = (FrameLayout.LayoutParams)holder.actionRow1.getLayoutParams();
				tparam.width = tWidth;
				holder.actionRow1.setLayoutParams(tparam);
				
				FrameLayout.LayoutParams cparam = (FrameLayout.LayoutParams)holder.actionRow2.getLayoutParams();
				cparam.width = cWidth;
				holder.actionRow2.setLayoutParams(cparam);
				
				holder.progressFrame.setVisibility(View.VISIBLE);
			} else {
				holder.progressFrame.setVisibility(View.GONE);
			}
		} else {
			holder.progressFrame.setVisibility(View.GONE);
		}					
		
		// The cancel icon gets the position in its tag for DownloadCancelListener.
		if(bItem.downloadingYn.equals("Y")) {			
			holder.actionIcon2.setVisibility(View.VISIBLE); 
			holder.actionIcon2.setTag(position);
		} else {
			holder.actionIcon2.setVisibility(View.GONE);
		}
			
		if(bItem.progressYn.equals("Y")) {
			holder.actionBox1.setVisibility(View.VISIBLE);
		} else {
			holder.actionBox1.setVisibility(View.GONE);
		}
		 
		holder.actionIcon3.setVisibility(View.GONE);
		// A downloadedYn of "Y" overrides the download controls set above. The select icon shows
		// only in selection mode, hidden when selectHidden is set and selectable is 0.
		if(bItem.downloadedYn.equals("Y")) {
			holder.actionIcon1.setVisibility(View.GONE);
			holder.actionIcon2.setVisibility(View.GONE);
			holder.actionBox1.setVisibility(View.GONE);
			
			if(selectionMode) {
				if(selectHidden && bItem.selectable == 0) {
					holder.actionIcon3.setVisibility(View.GONE);
				} else {
					// A selected of 1 marks the icon selected; it is reset on every bind for recycled
					// rows.
					if(((BookItem)items.get(position)).selected == 1) {
						holder.actionIcon3.setSelected(true);
					} else {
						holder.actionIcon3.setSelected(false);
					}
					holder.actionIcon3.setVisibility(View.VISIBLE);
					holder.actionIcon3.setTag(position);
				}
			} else {
				holder.actionIcon3.setVisibility(View.GONE); 
			}
		} else if(bItem.headerYn.equals("Y") || bItem.progressYn.equals("Y")){
			holder.actionIcon1.setVisibility(View.GONE);
		} else {
			holder.actionIcon1.setVisibility(View.VISIBLE);
			holder.actionIcon1.setTag(position);
		}
		
		downloader.bindCover(bItem, holder.coverImage, bookInfo);
		
		return convertView;
	}
}
