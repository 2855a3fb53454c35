/*
 * Supplies a list view with one PageImageEntry per row, shown as a left pair of thumbnails for
 * pages 1 and 2 and a right pair for pages 3 and 4. getView decodes each page image through
 * ReaderUtil.decodeLargeThumbnail once and caches it on the entry. Each pair has one tap area and
 * at most one bookmark mark. Taps reach the ShelfClick listeners, which call onPagePositioned with
 * the row position and a page number, and that call is passed on to the Context given to the
 * constructor. setShelfWidth should be called before rows are drawn, since thumbnail size depends
 * on it.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.PageDrawListener;
import com.calrovio.epub.reader.entity.PageImageEntry;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class ThumbnailShelfAdapter extends BaseAdapter implements PageDrawListener {
	
	/**
	 * Replaced by the constructor's list, which is kept by reference; cached bitmaps are written
	 * into its entries.
	 */
	private ArrayList items = new ArrayList();
	private LayoutInflater inflater;
	private PageDrawListener listener;
	/**
	 * Base for thumbnail width; while it stays 0, every thumbnail is laid out 0 wide.
	 */
	private int shelfWidth = 0;
	
	/**
	 * The context must implement PageDrawListener, or the cast throws ClassCastException.
	 */
	public ThumbnailShelfAdapter(Context context, ArrayList items) {
		listener = (PageDrawListener) context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	public void setShelfWidth(int shelfWidth) {
		this.shelfWidth = shelfWidth;
	}

	/**
	 * Reached from the ShelfClick listeners with pageNo 1 to 4 and the row position read from the
	 * tapped view's tag.
	 */
	public void onPagePositioned(View view, int pageIndex, int pageNo) {
		listener.onPagePositioned(view, pageIndex, pageNo);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Fills one row. Every slot, mark and tap area is set again on each call, because a recycled
	 * view keeps the earlier row's state.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		PageImageEntry item = (PageImageEntry)getItem(position);
		ThumbnailShelfHolder holder = null;
		Bitmap bitmap = null;
		int onePageWidth = 0;
		int onePageHeight = 0;
		
		// On first inflation the two tap groups, four thumbnails and four marks are looked up and
		// kept in a holder stored as the view's tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_fixed_toc_shelf_list, null);
			holder = new ThumbnailShelfHolder(this);
			holder.leftGroup = (LinearLayout)convertView.findViewById(R.id.thumbnail_left_group);
			holder.rightGroup = (LinearLayout)convertView.findViewById(R.id.thumbnail_right_group);
			holder.thumbnail1 = (ImageView)convertView.findViewById(R.id.thumbnail_1);
			holder.thumbnail2 = (ImageView)convertView.findViewById(R.id.thumbnail_2);
			holder.thumbnail3 = (ImageView)convertView.findViewById(R.id.thumbnail_3);
			holder.thumbnail4 = (ImageView)convertView.findViewById(R.id.thumbnail_4);
			holder.bookMark1 = (ImageView)convertView.findViewById(R.id.book_mark_1);
			holder.bookMark2 = (ImageView)convertView.findViewById(R.id.book_mark_2);
			holder.bookMark3 = (ImageView)convertView.findViewById(R.id.book_mark_3);
			holder.bookMark4 = (ImageView)convertView.findViewById(R.id.book_mark_4);
			convertView.setTag(holder);
        }
		else {
			holder = (ThumbnailShelfHolder)convertView.getTag();
        }
		
		// 1ページ目の処理
		if (!item.imagePath1.equals("")) {
			// 1ページ目の画像を取得
			if (item.bitmap1 == null) {
				bitmap = ReaderUtil.decodeLargeThumbnail(item.imagePath1);
			}
			else {
				bitmap = item.bitmap1;
			}
			
			// When the bitmap is null, getWidth throws and the empty catch leaves the size at 0.
			try {
				onePageWidth = bitmap.getWidth();
				onePageHeight = bitmap.getHeight();
			}
			catch (Exception e) {
			}
			
			holder.thumbnail1.setImageBitmap(bitmap);
			// The bitmap is cached on the entry so later calls skip decoding; a null result is not
			// stored, so decoding is tried again next time.
			if (item.bitmap1 == null && bitmap != null) {
				item.bitmap1 = bitmap;
			}
			
			if (item.visible1 == true) {
				holder.thumbnail1.setVisibility(View.VISIBLE);
			}
			else {
				holder.thumbnail1.setVisibility(View.INVISIBLE);
			}
		}
		else {
			// An empty path hides the slot and clears its image so nothing from a recycled row
			// remains.
			holder.thumbnail1.setVisibility(View.INVISIBLE);
			holder.thumbnail1.setImageBitmap(null);
		}
		
		// 2ページ目の処理
		if (!item.imagePath2.equals("")) {
			// 2ページ目の画像を取得
			if (item.bitmap2 == null) {
				bitmap = ReaderUtil.decodeLargeThumbnail(item.imagePath2);
			}
			else {
				bitmap = item.bitmap2;
			}
			
			// Page 2 supplies the size only when page 1 gave none. Pages 3 and 4 supply it only when
			// pages 1 and 2 gave none.
			if (onePageWidth == 0) {
				try {
					onePageWidth = bitmap.getWidth();
					onePageHeight = bitmap.getHeight();
				}
				catch (Exception e) {
				}
			}
			
			holder.thumbnail2.setImageBitmap(bitmap);
			if (item.bitmap2 == null && bitmap != null) {
				item.bitmap2 = bitmap;
			}
			
			if (item.visible2 == true) {
				holder.thumbnail2.setVisibility(View.VISIBLE);
			}
			else {
				holder.thumbnail2.setVisibility(View.INVISIBLE);
			}
		}
		else {
			holder.thumbnail2.setVisibility(View.INVISIBLE);
			holder.thumbnail2.setImageBitmap(null);
		}
		
		// 画像のないページには隣のページの画像を設定
		if (item.imagePath1.equals("")) {
			// The slot stays INVISIBLE from above but holds page 2's bitmap, which is usually
			// already cached by the page 2 branch.
			Bitmap image1 = null;
			if (item.bitmap2 == null) {
				image1 = ReaderUtil.decodeLargeThumbnail(item.imagePath2);
			}
			else {
				image1 = item.bitmap2;
			}
			holder.thumbnail1.setImageBitmap(image1);
		}
		if (item.imagePath2.equals("")) {
			Bitmap image2 = null;
			if (item.bitmap1 == null) {
				image2 = ReaderUtil.decodeLargeThumbnail(item.imagePath1);
			}
			else {
				image2 = item.bitmap1;
			}
			holder.thumbnail2.setImageBitmap(image2);
		}
		
		// 3ページ目の処理
		if (!item.imagePath3.equals("")) {
			// 3ページ目の画像を取得
			if (item.bitmap3 == null) {
				bitmap = ReaderUtil.decodeLargeThumbnail(item.imagePath3);
			}
			else {
				bitmap = item.bitmap3;
			}
			
			if (onePageWidth == 0) {
				try {
					onePageWidth = bitmap.getWidth();
					onePageHeight = bitmap.getHeight();
				}
				catch (Exception e) {
				}
			}
			
			holder.thumbnail3.setImageBitmap(bitmap);
			if (item.bitmap3 == null && bitmap != null) {
				item.bitmap3 = bitmap;
			}
			
			if (item.visible3 == true) {
				holder.thumbnail3.setVisibility(View.VISIBLE);
			}
			else {
				holder.thumbnail3.setVisibility(View.INVISIBLE);
			}
		}
		else {
			holder.thumbnail3.setVisibility(View.INVISIBLE);
			holder.thumbnail3.setImageBitmap(null);
		}
		
		// 4ページ目の処理
		if (!item.imagePath4.equals("")) {
			// 4ページ目の画像を取得
			if (item.bitmap4 == null) {
				bitmap = ReaderUtil.decodeLargeThumbnail(item.imagePath4);
			}
			else {
				bitmap = item.bitmap4;
			}
			
			if (onePageWidth == 0) {
				try {
					onePageWidth = bitmap.getWidth();
					onePageHeight = bitmap.getHeight();
				}
				catch (Exception e) {
				}
			}
			
			holder.thumbnail4.setImageBitmap(bitmap);
			if (item.bitmap4 == null && bitmap != null) {
				item.bitmap4 = bitmap;
			}
			
			if (item.visible4 == true) {
				holder.thumbnail4.setVisibility(View.VISIBLE);
				holder.thumbnail4.setTag(position);
			}
			else {
				holder.thumbnail4.setVisibility(View.INVISIBLE);
			}
		}
		else {
			holder.thumbnail4.setVisibility(View.INVISIBLE);
			holder.thumbnail4.setImageBitmap(null);
		}
		
		// 画像のないページには隣のページの画像を設定
		if (item.imagePath3.equals("")) {
			// Same fallback for the right pair, reusing the bitmap cached for page 4 or page 3.
			Bitmap image3 = null;
			if (item.bitmap4 == null) {
				image3 = ReaderUtil.decodeLargeThumbnail(item.imagePath4);
			}
			else {
				image3 = item.bitmap4;
			}
			holder.thumbnail3.setImageBitmap(image3);
		}
		if (item.imagePath4.equals("")) {
			Bitmap image4 = null;
			if (item.bitmap3 == null) {
				image4 = ReaderUtil.decodeLargeThumbnail(item.imagePath3);
			}
			else {
				image4 = item.bitmap3;
			}
			holder.thumbnail4.setImageBitmap(image4);
		}
		
		// しおり処理(1・2項目)
		holder.bookMark1.setVisibility(View.INVISIBLE);
		holder.bookMark2.setVisibility(View.INVISIBLE);
		// A pair gets one mark. If either of its pages is bookmarked, the mark goes on page 2 when
		// page 2 is visible, else on page 1 when page 1 is visible. Example: bookmark1 is 1 and
		// both pages are visible, so the mark shows on slot 2 rather than on the bookmarked page
		// 1.
		if (item.bookmark1 == 1 || item.bookmark2 == 1) {
			// 2ページ目が表示されている場合
			if (item.visible2 == true) {
				holder.bookMark2.setVisibility(View.VISIBLE);
			}
			// 1ページ目が表示されている場合
			else if (item.visible1 == true) {
				holder.bookMark1.setVisibility(View.VISIBLE);
			}
			
		}
		
		// しおり処理(3・4項目)
		holder.bookMark3.setVisibility(View.INVISIBLE);
		holder.bookMark4.setVisibility(View.INVISIBLE);
		// The same rule for the right pair: page 4 takes the mark before page 3, and with neither
		// visible no mark shows.
		if (item.bookmark3 == 1 || item.bookmark4 == 1) {
			// 4ページ目が表示されている場合
			if (item.visible4 == true) {
				holder.bookMark4.setVisibility(View.VISIBLE);
			}
			// 3ページ目が表示されている場合
			else if (item.visible3 == true) {
				holder.bookMark3.setVisibility(View.VISIBLE);
			}
		}
		
		// ページ送りリスナー処理(1・2項目)
		holder.leftGroup.setVisibility(View.INVISIBLE);
		// The left area opens page 1 when it is visible, else page 2, and stays hidden when
		// neither is. A hidden group keeps the listener and tag of an earlier row.
		if (item.visible1 == true) {
			holder.leftGroup.setVisibility(View.VISIBLE);
			holder.leftGroup.setTag(position);
			holder.leftGroup.setOnClickListener(new ShelfClick1Listener(this));
		}
		else if (item.visible2 == true) {
			holder.leftGroup.setVisibility(View.VISIBLE);
			holder.leftGroup.setTag(position);
			holder.leftGroup.setOnClickListener(new ShelfClick2Listener(this));
		}
		
		// ページ送りリスナー処理(3・4項目)
		holder.rightGroup.setVisibility(View.INVISIBLE);
		// Page 3 is chosen first here, while the mark above prefers page 4, so with both visible
		// the right area opens page 3.
		if (item.visible3 == true) {
			holder.rightGroup.setVisibility(View.VISIBLE);
			holder.rightGroup.setTag(position);
			holder.rightGroup.setOnClickListener(new ShelfClick3Listener(this));
		}
		else if (item.visible4 == true) {
			holder.rightGroup.setVisibility(View.VISIBLE);
			holder.rightGroup.setTag(position);
			holder.rightGroup.setOnClickListener(new ShelfClick4Listener(this));
		}
		
		// Width is shelfWidth / 4.5 and height keeps the measured aspect ratio: 900 gives 200
		// wide, and a 600 by 800 page gives 266 high. With nothing measured, the float 0 / 0 is
		// NaN and casts to 0.
		int shelfPageWidth = (int)(shelfWidth / 4.5f);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)holder.thumbnail1.getLayoutParams();
		param.width = shelfPageWidth;
		param.height = (int)(((float)shelfPageWidth * (float)onePageHeight / (float)onePageWidth));
		
		// The four slots share slot 1's LayoutParams instance, so all four get the same size.
		holder.thumbnail1.setLayoutParams(param);
		holder.thumbnail2.setLayoutParams(param);
		holder.thumbnail3.setLayoutParams(param);
		holder.thumbnail4.setLayoutParams(param);
		
		return convertView;
	}
	
}
