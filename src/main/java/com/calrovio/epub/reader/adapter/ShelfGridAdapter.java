/*
 * Backs a shelf list in which each list row shows up to six book covers side by side. buildRows
 * groups the flat items list into BorderSettings rows, filling the slots left, top, right, bottom,
 * inner and outer in column order; getCount, getItem and getView then work on those rows, not on
 * single books. getView inflates one row layout with six slot groups, caches its views in a
 * ShelfCellHolder, and for each slot sets sizes from the LayoutMetrics and the visibility of
 * title, download, cancel, progress, select, reading-progress and badge views from the book's
 * flags. setLayout must run before buildRows or getView, and buildRows must run again after the
 * items or the column count change. setItemState and setCellState edit the BookItem objects that
 * the rows point at.
 */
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
import com.calrovio.epub.reader.entity.BorderSettings;
import com.calrovio.epub.store.download.BookCoverLoader;

import java.util.ArrayList;

public class ShelfGridAdapter extends BaseAdapter {
	/**
	 * Holds the column count, margins, spacing, thumbnail size and target row count. It is null
	 * until setLayout runs, and toIndex, buildRows, setItemState and getView all dereference it.
	 */
	private LayoutMetrics layout;
	/**
	 * Flat list of books; the constructor replaces this initializer with the caller's list.
	 * buildRows casts each element to BookItem, so any other element type throws
	 * ClassCastException there.
	 */
	private ArrayList items = new ArrayList();
	/**
	 * One BorderSettings per list row, rebuilt from items by buildRows. It is empty until that
	 * first runs, so getCount is 0 before then.
	 */
	private ArrayList rows = new ArrayList();
	public boolean editable = false;
	/**
	 * selectMode and selectionLocked are read in getView only for downloaded books. In select mode
	 * each such slot shows its select button instead of its reading progress, unless
	 * selectionLocked is on and the book's selectable is 0.
	 */
	public boolean selectMode = false;
	public boolean selectionLocked = false;
	ItemSelectionListener listener;
	private Handler handler = new GridRefreshHandler(this);

	private LayoutInflater inflater;
	public BookCoverLoader imageLoader;
	private Context context;

	public ShelfGridAdapter(Context ctx, ArrayList items) {
		this.context = ctx;
		// The context must implement ItemSelectionListener; otherwise this cast throws
		// ClassCastException during construction.
		this.listener = (ItemSelectionListener)ctx;
		// The caller's list itself is kept, not a copy. Later changes to it reach rows only after
		// buildRows runs again.
		this.items = items;
		this.inflater = LayoutInflater.from(ctx);
		// The cover loader receives the handler made in the field initializer, which already holds
		// this adapter.
		imageLoader = new BookCoverLoader(ctx, handler); 
	}
	
	/**
	 * Maps row i and column j to an index in items. With 3 columns, row 2 column 1 gives 3 * 2 + 1
	 * = 7, and setItemState(7) splits it back into 7 / 3 = 2 and 7 % 3 = 1.
	 */
	public int toIndex(int i, int j) {
		return layout.columnCount * i + j;
	}

	/**
	 * Walks items once with a 1-based counter i, so i % columns is 1 for a row's first column and
	 * 0 for its last. Example with 3 columns and 7 items: i = 1, 2 and 3 fill left, top and right
	 * and close row 0; i = 4 to 6 fill row 1 the same way; i = 7 fills only the left slot of row
	 * 2, which is added because i == size. A columnCount of 0 makes the remainder throw
	 * ArithmeticException.
	 */
	public void buildRows() {
		int columns = layout.columnCount;
        int size = items.size();
        BorderSettings bs = null;
        
        // 1 means the next item starts a fresh BorderSettings. It starts at 1 so the first item
        // gets one.
        int newRow = 1;

        // Old rows are dropped before regrouping, so calling this twice yields the same rows
        // rather than doubling them.
        this.rows.clear();

        for(int i = 1; i <= size; i++) {
        	if(newRow == 1) {
        		bs = new BorderSettings();
        		newRow = 0;
        	}
        	
        	int j = i % columns;

        	// The first column goes to the left slot: remainder 1 when there are several columns,
        	// or remainder 0 when there is only one column, in which case every item is a full
        	// row. Either way every row gets a leftBorder, which getView relies on when it reads
        	// leftBorder without a null check.
        	if( j == 0 && columns == 1 || j == 1 && columns > 1 ) {
        		bs.leftWidth = 1;
        		bs.leftBorder = (BookItem)items.get(i-1);

        		if( j == 0 && columns == 1 ) {
        			newRow = 1;
        		}
        	} else if ( j == 0 && columns == 2 || j == 2 && columns > 2 ) {
        		bs.topWidth = 1;
        		bs.topBorder = (BookItem)items.get(i-1);

        		if( j == 0 && columns == 2 ) {
        			newRow = 1;
        		}
        	} else if ( j == 0 && columns == 3 || j == 3 && columns > 3 ) {
        		bs.rightWidth = 1;
        		bs.rightBorder = (BookItem)items.get(i-1);

        		if( j == 0 && columns == 3 ) {
        			newRow = 1;
        		}
        	} else if ( j == 0 && columns == 4 || j == 4 && columns > 4 ) {
        		bs.bottomWidth = 1;
        		bs.bottomBorder = (BookItem)items.get(i-1);

        		if( j == 0 && columns == 4 ) {
        			newRow = 1;
        		}
        	} else if ( j == 0 && columns == 5 || j == 5 && columns > 5 ) {
        		bs.innerWidth = 1;
        		bs.innerBorder = (BookItem)items.get(i-1);

        		if( j == 0 && columns == 5 ) {
        			newRow = 1;
        		}
        	} else if ( j == 0 && columns == 6 || j == 6 && columns > 6 ) {
        		bs.outerWidth = 1;
        		bs.outerBorder = (BookItem)items.get(i-1);

        		if( j == 0 && columns == 6 ) {
        			newRow = 1;
        		}
        	}
        	
        	// A row is stored when it is full or when the list ends, so a short last row keeps
        	// null BookItem references in its unused slots, whose width flags are never set to 1
        	// here. An empty items list adds no row.
        	if (newRow == 1 || i == size) {
        		this.rows.add(bs);
        	}
        }
	}
	
	/**
	 * Writes three flags on one slot of one row. The first string is stored in downloadedYn, the
	 * second in downloadingYn and the third in progressYn. cellId 0 to 5 picks the slot in the same
	 * order as buildRows; any other value changes nothing. A rowId outside rows throws
	 * IndexOutOfBoundsException, and an empty slot in a short last row throws
	 * NullPointerException. Nothing here redraws the list, so the change shows on the next getView
	 * for that row.
	 */
	public void setCellState(int rowId, int cellId, String editable, String deletable, String removed) {
		// Each branch fetches the row again for every field. The BookItem it changes is the same
		// object held in items, so the new flags are also seen through that list.
		if(cellId == 0) {
			((BorderSettings)rows.get(rowId)).leftBorder.downloadedYn = editable;
			((BorderSettings)rows.get(rowId)).leftBorder.downloadingYn = deletable;
			((BorderSettings)rows.get(rowId)).leftBorder.progressYn = removed;
		} else if(cellId == 1) {
			((BorderSettings)rows.get(rowId)).topBorder.downloadedYn = editable;
			((BorderSettings)rows.get(rowId)).topBorder.downloadingYn = deletable;
			((BorderSettings)rows.get(rowId)).topBorder.progressYn = removed;
		} else if(cellId == 2) {
			((BorderSettings)rows.get(rowId)).rightBorder.downloadedYn = editable;
			((BorderSettings)rows.get(rowId)).rightBorder.downloadingYn = deletable;
			((BorderSettings)rows.get(rowId)).rightBorder.progressYn = removed;
		} else if(cellId == 3) {
			((BorderSettings)rows.get(rowId)).bottomBorder.downloadedYn = editable;
			((BorderSettings)rows.get(rowId)).bottomBorder.downloadingYn = deletable;
			((BorderSettings)rows.get(rowId)).bottomBorder.progressYn = removed;
		} else if(cellId == 4) {
			((BorderSettings)rows.get(rowId)).innerBorder.downloadedYn = editable;
			((BorderSettings)rows.get(rowId)).innerBorder.downloadingYn = deletable;
			((BorderSettings)rows.get(rowId)).innerBorder.progressYn = removed;
		} else if(cellId == 5) {
			((BorderSettings)rows.get(rowId)).outerBorder.downloadedYn = editable;
			((BorderSettings)rows.get(rowId)).outerBorder.downloadingYn = deletable;
			((BorderSettings)rows.get(rowId)).outerBorder.progressYn = removed;
		}
	}

	/**
	 * Splits a flat item index using the current column count. With 4 columns, index 9 goes to row
	 * 2, slot 1 (top). This matches buildRows, which puts item index k in row k / columns and slot
	 * k % columns.
	 */
	public void setItemState(int index, String editable, String deletable, String removed) {
		setCellState(index / layout.columnCount, index % layout.columnCount, editable, deletable, removed);
	}

	/**
	 * Must be called before buildRows, toIndex, setItemState or getView. A new column count set
	 * here does not regroup the rows until buildRows runs again.
	 */
	public void setLayout(LayoutMetrics layout) {
		this.layout = layout;
	}

	/**
	 * Counts list rows, not books; for example, 7 books in 3 columns give 3.
	 */
	@Override
	public int getCount() {
		return rows.size();
	}

	/**
	 * Returns the row's BorderSettings. The position must be below getCount.
	 */
	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Binds one shelf row. After the views are found, the footer area is set up. Then each of the
	 * six slots is either sized and bound from its BookItem or, when its width flag is not 1,
	 * hidden. Last, the right-margin spacer is sized. A recycled view still shows whatever its
	 * previous row left, so the branches below set visibility explicitly on both the shown and the
	 * hidden side.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShelfCellHolder cell;
		BorderSettings bs = (BorderSettings)getItem(position);
		View snippetView = null;

		// The layout is inflated and its views looked up only when no view is offered for reuse;
		// recycled views skip all of this through their tag.
		if(convertView == null) {
			snippetView = inflater.inflate(R.layout.item_cell_book_buy_thumbnail, null);

			// The holder receives this adapter and caches every view of the six slots, plus the
			// spacers, the shelf contents and the footer container.
			cell = new ShelfCellHolder(this);
            cell.rowGroup09 = (LinearLayout)snippetView.findViewById(R.id.cover_distance_1);
            cell.rowGroup21 = (LinearLayout)snippetView.findViewById(R.id.cover_1);
            cell.rowLabel13 = (TextView)snippetView.findViewById(R.id.title_1);
            cell.rowImage21 = (ImageView)snippetView.findViewById(R.id.bookthumb_1_shadow);
            cell.rowImage22 = (ImageView)snippetView.findViewById(R.id.bookthumb_1_book);
            // Listeners are attached once per inflated view and stay with it across reuse. Each
            // slot has its own listener classes, numbered 1 to 6, and what changes between binds
            // is the tag that getView sets to the row position on the cover and the buttons.
            cell.rowImage22.setOnClickListener(new GridCoverClick1Listener(this));
            cell.rowImage22.setOnLongClickListener(new GridCoverLongClick1Listener(this));
            cell.rowGroup22 = (LinearLayout)snippetView.findViewById(R.id.bookthumb_1_bottom);
            cell.rowImage23 = (ImageView)snippetView.findViewById(R.id.download_button_1);
            // Unlike the other listeners, the download listeners also receive the holder of this
            // row.
            cell.rowImage23.setOnClickListener(new GridDownloadClick1Listener(this, cell));
            cell.rowImage24 = (ImageView)snippetView.findViewById(R.id.download_cancel_button_1);
            cell.rowImage24.setOnClickListener(new GridDownloadCancel1Listener(this));
            cell.rowGroup23 = (LinearLayout)snippetView.findViewById(R.id.download_progress_1);
            cell.rowImage25 = (ImageView)snippetView.findViewById(R.id.select_button_1);
            cell.rowImage25.setOnClickListener(new GridSelectClick1Listener(this));
            cell.rowFrame05 = (FrameLayout)snippetView.findViewById(R.id.reading_progress_1);
            cell.rowLabel14 = (TextView)snippetView.findViewById(R.id.reading_progress_text_1);
            cell.rowLabel15 = (TextView)snippetView.findViewById(R.id.badge_1);
            cell.rowGroup24 = (LinearLayout)snippetView.findViewById(R.id.cover_distance_2);
            cell.rowGroup25 = (LinearLayout)snippetView.findViewById(R.id.cover_2);
            cell.rowLabel16 = (TextView)snippetView.findViewById(R.id.title_2);
            cell.rowImage26 = (ImageView)snippetView.findViewById(R.id.bookthumb_2_shadow);
            cell.rowImage27 = (ImageView)snippetView.findViewById(R.id.bookthumb_2_book);
            cell.rowImage27.setOnClickListener(new GridCoverClick2Listener(this));
            cell.rowImage27.setOnLongClickListener(new GridCoverLongClick2Listener(this));
            cell.rowGroup26 = (LinearLayout)snippetView.findViewById(R.id.bookthumb_2_bottom);
            cell.rowImage28 = (ImageView)snippetView.findViewById(R.id.download_button_2);
            cell.rowImage28.setOnClickListener(new GridDownloadClick2Listener(this, cell));
            cell.rowImage29 = (ImageView)snippetView.findViewById(R.id.download_cancel_button_2);
            cell.rowImage29.setOnClickListener(new GridDownloadCancel2Listener(this));
            cell.rowGroup27 = (LinearLayout)snippetView.findViewById(R.id.download_progress_2);
            cell.rowImage30 = (ImageView)snippetView.findViewById(R.id.select_button_2);
            cell.rowImage30.setOnClickListener(new GridSelectClick2Listener(this));
            cell.rowFrame06 = (FrameLayout)snippetView.findViewById(R.id.reading_progress_2);
            cell.rowLabel17 = (TextView)snippetView.findViewById(R.id.reading_progress_text_2);
            cell.rowLabel18 = (TextView)snippetView.findViewById(R.id.badge_2);
            cell.rowGroup01 = (LinearLayout)snippetView.findViewById(R.id.cover_distance_3);
            cell.rowGroup02 = (LinearLayout)snippetView.findViewById(R.id.cover_3);
            cell.rowLabel01 = (TextView)snippetView.findViewById(R.id.title_3);
            cell.rowImage01 = (ImageView)snippetView.findViewById(R.id.bookthumb_3_shadow);
            cell.rowImage02 = (ImageView)snippetView.findViewById(R.id.bookthumb_3_book);
            cell.rowImage02.setOnClickListener(new GridCoverClick3Listener(this));
            cell.rowImage02.setOnLongClickListener(new GridCoverLongClick3Listener(this));
            cell.rowGroup03 = (LinearLayout)snippetView.findViewById(R.id.bookthumb_3_bottom);
            cell.rowImage03 = (ImageView)snippetView.findViewById(R.id.download_button_3);
            cell.rowImage03.setOnClickListener(new GridDownloadClick3Listener(this, cell));
            cell.rowImage04 = (ImageView)snippetView.findViewById(R.id.download_cancel_button_3);
            cell.rowImage04.setOnClickListener(new GridDownloadCancel3Listener(this));
            cell.rowGroup04 = (LinearLayout)snippetView.findViewById(R.id.download_progress_3);
            cell.rowImage05 = (ImageView)snippetView.findViewById(R.id.select_button_3);
            cell.rowImage05.setOnClickListener(new GridSelectClick3Listener(this));
            cell.rowFrame01 = (FrameLayout)snippetView.findViewById(R.id.reading_progress_3);
            cell.rowLabel02 = (TextView)snippetView.findViewById(R.id.reading_progress_text_3);
            cell.rowLabel03 = (TextView)snippetView.findViewById(R.id.badge_3);
            cell.rowGroup05 = (LinearLayout)snippetView.findViewById(R.id.cover_distance_4);
            cell.rowGroup06 = (LinearLayout)snippetView.findViewById(R.id.cover_4);
            cell.rowLabel04 = (TextView)snippetView.findViewById(R.id.title_4);
            cell.rowImage06 = (ImageView)snippetView.findViewById(R.id.bookthumb_4_shadow);
            cell.rowImage07 = (ImageView)snippetView.findViewById(R.id.bookthumb_4_book);
            cell.rowImage07.setOnClickListener(new GridCoverClick4Listener(this));
            cell.rowImage07.setOnLongClickListener(new GridCoverLongClick4Listener(this));
            cell.rowGroup07 = (LinearLayout)snippetView.findViewById(R.id.bookthumb_4_bottom);
            cell.rowImage08 = (ImageView)snippetView.findViewById(R.id.download_button_4);
            cell.rowImage08.setOnClickListener(new GridDownloadClick4Listener(this, cell));
            cell.rowImage09 = (ImageView)snippetView.findViewById(R.id.download_cancel_button_4);
            cell.rowImage09.setOnClickListener(new GridDownloadCancel4Listener(this));
            cell.rowGroup08 = (LinearLayout)snippetView.findViewById(R.id.download_progress_4);
            cell.rowImage10 = (ImageView)snippetView.findViewById(R.id.select_button_4);
            cell.rowImage10.setOnClickListener(new GridSelectClick4Listener(this));
            cell.rowFrame02 = (FrameLayout)snippetView.findViewById(R.id.reading_progress_4);
            cell.rowLabel05 = (TextView)snippetView.findViewById(R.id.reading_progress_text_4);
            cell.rowLabel06 = (TextView)snippetView.findViewById(R.id.badge_4);
            cell.rowGroup13 = (LinearLayout)snippetView.findViewById(R.id.cover_distance_5);
            cell.rowGroup14 = (LinearLayout)snippetView.findViewById(R.id.cover_5);
            cell.rowLabel07 = (TextView)snippetView.findViewById(R.id.title_5);
            cell.rowImage11 = (ImageView)snippetView.findViewById(R.id.bookthumb_5_shadow);
            cell.rowImage12 = (ImageView)snippetView.findViewById(R.id.bookthumb_5_book);
            cell.rowImage12.setOnClickListener(new GridCoverClick5Listener(this));
            cell.rowImage12.setOnLongClickListener(new GridCoverLongClick5Listener(this));
            cell.rowGroup15 = (LinearLayout)snippetView.findViewById(R.id.bookthumb_5_bottom);
            cell.rowImage13 = (ImageView)snippetView.findViewById(R.id.download_button_5);
            cell.rowImage13.setOnClickListener(new GridDownloadClick5Listener(this, cell));
            cell.rowImage14 = (ImageView)snippetView.findViewById(R.id.download_cancel_button_5);
            cell.rowImage14.setOnClickListener(new GridDownloadCancel5Listener(this));
            cell.rowGroup16 = (LinearLayout)snippetView.findViewById(R.id.download_progress_5);
            cell.rowImage15 = (ImageView)snippetView.findViewById(R.id.select_button_5);
            cell.rowImage15.setOnClickListener(new GridSelectClick5Listener(this));
            cell.rowFrame03 = (FrameLayout)snippetView.findViewById(R.id.reading_progress_5);
            cell.rowLabel08 = (TextView)snippetView.findViewById(R.id.reading_progress_text_5);
            cell.rowLabel09 = (TextView)snippetView.findViewById(R.id.badge_5);
            cell.rowGroup17 = (LinearLayout)snippetView.findViewById(R.id.cover_distance_6);
            cell.rowGroup18 = (LinearLayout)snippetView.findViewById(R.id.cover_6);
            cell.rowLabel10 = (TextView)snippetView.findViewById(R.id.title_6);
            cell.rowImage16 = (ImageView)snippetView.findViewById(R.id.bookthumb_6_shadow);
            cell.rowImage17 = (ImageView)snippetView.findViewById(R.id.bookthumb_6_book);
            cell.rowImage17.setOnClickListener(new GridCoverClick6Listener(this));
            cell.rowImage17.setOnLongClickListener(new GridCoverLongClick6Listener(this));
            cell.rowGroup19 = (LinearLayout)snippetView.findViewById(R.id.bookthumb_6_bottom);
            cell.rowImage18 = (ImageView)snippetView.findViewById(R.id.download_button_6);
            cell.rowImage18.setOnClickListener(new GridDownloadClick6Listener(this, cell));
            cell.rowImage19 = (ImageView)snippetView.findViewById(R.id.download_cancel_button_6);
            cell.rowImage19.setOnClickListener(new GridDownloadCancel6Listener(this));
            cell.rowGroup20 = (LinearLayout)snippetView.findViewById(R.id.download_progress_6);
            cell.rowImage20 = (ImageView)snippetView.findViewById(R.id.select_button_6);
            cell.rowImage20.setOnClickListener(new GridSelectClick6Listener(this));
            cell.rowFrame04 = (FrameLayout)snippetView.findViewById(R.id.reading_progress_6);
            cell.rowLabel11 = (TextView)snippetView.findViewById(R.id.reading_progress_text_6);
            cell.rowLabel12 = (TextView)snippetView.findViewById(R.id.badge_6);
            cell.rowGroup10 = (LinearLayout)snippetView.findViewById(R.id.cover_distance_7);
            cell.rowGroup11 = (LinearLayout)snippetView.findViewById(R.id.shelf_contents);
            // rowGroup10 is the trailing spacer after the last slot, rowGroup11 the row of covers,
            // and rowGroup12 the container that footers are added to.
            cell.rowGroup12 = (LinearLayout)snippetView.findViewById(R.id.shelf_footer);

			// The holder is stored as the tag so that a recycled view can skip every findViewById
			// above.
			snippetView.setTag(cell);
		} else {
			cell = (ShelfCellHolder)convertView.getTag();
			snippetView = convertView;
		}
		
		// add empty footers below the last row when the shelf has fewer rows than it should show.
		int emptyFooters = this.layout.thumbRowCount - this.rows.size();
		// A row whose left slot is a header (itemType 0 with headerYn Y) counts as one more
		// footer. Example: thumbRowCount 5 and 3 rows give 2 footers, or 3 if the last row is such
		// a header; with thumbRowCount 3 and 3 rows, a header last row is replaced by 1 footer.
		if(bs.leftBorder.itemType == 0 && bs.leftBorder.headerYn.equals("Y")) emptyFooters += 1;
		// Footers go only on the last row, and only when the count is positive. With more rows
		// than thumbRowCount the count is negative and no footer is added.
		if(emptyFooters > 0 && position == this.rows.size() - 1) {
			// Cleared first because a recycled last row may already hold footers from an earlier
			// bind, which would otherwise stack up.
			cell.rowGroup12.removeAllViews();
			LinearLayout footer;

			for(int i = 0; i < emptyFooters; i++) {
				footer = (LinearLayout)inflater.inflate(R.layout.item_cell_book_buy_thumbnail_footer, null);
				cell.rowGroup12.addView(footer);
			}
			
			cell.rowGroup12.setVisibility(View.VISIBLE);

			// A header last row shows only footers. Its covers are hidden and its slots are not
			// bound at all, so their views keep any earlier state until the next full bind.
			if(bs.leftBorder.itemType == 0 && bs.leftBorder.headerYn.equals("Y")) {
				cell.rowGroup11.setVisibility(View.GONE);
				return snippetView;
			} else {
				cell.rowGroup11.setVisibility(View.VISIBLE);
			}
		} else {
			// Any other row hides and empties the footer area, because this view may have been the
			// last row before it was recycled.
			cell.rowGroup11.setVisibility(View.VISIBLE);
			cell.rowGroup12.setVisibility(View.GONE);
			cell.rowGroup12.removeAllViews();
		}
		
		// All slots share one height. Example: 3 columns with thumbShadowWidth 100, coverSpacing 10 and
		// both margins 20 take 20 + 100 + 10 + 100 + 10 + 100 + 20 = 360.
		int width = this.layout.thumbShadowWidth;
		int height = this.layout.thumbShadowHeight;
		int cw = this.layout.coverSpacing;
		// leftMargin sizes only the spacer before slot 0, coverSpacing sizes the spacers before
		// slots 1 to 5, and rightMargin sizes the trailing spacer. thumbShadowWidth and
		// thumbShadowHeight size each cover group.
		int lw = this.layout.leftMargin;
		int rw = this.layout.rightMargin;

		LinearLayout.LayoutParams params;
		// Slot 0 holds the row's first book. Its views are: rowGroup09 spacer, rowGroup21 cover
		// group, rowLabel13 title, rowImage21 shadow, rowImage22 cover, rowGroup22 bottom strip,
		// rowImage23 download, rowImage24 cancel, rowGroup23 download progress, rowImage25 select,
		// rowFrame05 with rowLabel14 for reading progress, and rowLabel15 badge.
		if (bs.leftWidth == 1) {
			/* Start : First layout segment */
			params = (LinearLayout.LayoutParams)cell.rowGroup09.getLayoutParams();
			params.width = lw;
			params.height = height;
			cell.rowGroup09.setLayoutParams(params);

			params = (LinearLayout.LayoutParams)cell.rowGroup21.getLayoutParams();
			params.width = width;
			params.height = height;
			cell.rowGroup21.setLayoutParams(params);

			cell.rowGroup09.setVisibility(View.VISIBLE);
			// headerYn, downloadingYn, progressYn and downloadedYn are compared by calling equals on
			// the field, so none may be null for a filled slot. Only "Y" counts as set.
			cell.rowGroup21.setVisibility(View.VISIBLE);

			// Add title
			if(bs.leftBorder.headerYn.equals("Y")) {
				// Only header items show a title above the cover.
				cell.rowLabel13.setText(bs.leftBorder.title);
				cell.rowLabel13.setVisibility(View.VISIBLE);
			} else {
				cell.rowLabel13.setVisibility(View.GONE);
			}

			// download cancel button
			if(bs.leftBorder.downloadingYn.equals("Y")) {
				cell.rowImage24.setVisibility(View.VISIBLE);
				// The cancel button is tagged with the row position only when it is shown. The
				// slot is given by which cancel listener this view carries.
				cell.rowImage24.setTag(position);
			} else {
				cell.rowImage24.setVisibility(View.GONE);
			}

			// download progress
			if(bs.leftBorder.progressYn.equals("Y")) {
				cell.rowGroup23.setVisibility(View.VISIBLE);
			} else {
				cell.rowGroup23.setVisibility(View.GONE);
			}

			// This check comes after the cancel and progress flags and overrides them. A
			// downloaded book never shows the download, cancel or progress views or the badge,
			// whatever downloadingYn and progressYn say.
			if(bs.leftBorder.downloadedYn.equals("Y")) {
				cell.rowImage23.setVisibility(View.GONE);
				cell.rowImage24.setVisibility(View.GONE);
				cell.rowGroup23.setVisibility(View.GONE);
				cell.rowLabel15.setVisibility(View.GONE);
				
				// Select mode shows the select button for a downloaded book unless selection is
				// locked and the book's selectable is 0; in that case the book falls through to
				// the reading progress below.
				if(selectMode && 
						!(selectionLocked	&& bs.leftBorder.selectable == 0)) {
		    	   	// selected == 1 sets the button's selected state, and any other value clears
		    	   	// it, which also resets the state left on a recycled view.
		    	   	if (bs.leftBorder.selected == 1)
		        		cell.rowImage25.setSelected(true);
		        	else
		        		cell.rowImage25.setSelected(false);

					// The select button takes the place of the reading-progress frame while it is
					// shown.
					cell.rowImage25.setVisibility(View.VISIBLE);
					cell.rowImage25.setTag(position);
					cell.rowFrame05.setVisibility(View.GONE);
				} else {
					cell.rowImage25.setVisibility(View.GONE);
					
					// Float division, rounded to a whole percent. Example: nowPage 45 of
					// nowTotalPage 120 gives 37.5, shown as 38. A nowTotalPage of 0 throws nothing:
					// 0/0 is NaN and rounds to 0, which hides the frame, while a positive position
					// gives Infinity and rounds to Integer.MAX_VALUE.
					int p = Math.round(((float)bs.leftBorder.nowPage / bs.leftBorder.nowTotalPage) * 100);
					// Only a positive percent shows the frame. A book at page 0, or at a page
					// under half a percent of its total, shows nothing.
					if(p > 0) {
						cell.rowFrame05.setVisibility(View.VISIBLE);
						cell.rowLabel14.setText("" + p);
					} else {
						cell.rowFrame05.setVisibility(View.GONE);
					}
				}
			} else {
				// In slot 0, a book that is not downloaded never shows the select button or the
				// reading progress.
				cell.rowImage25.setVisibility(View.GONE);
				cell.rowFrame05.setVisibility(View.GONE);
				if(bs.leftBorder.headerYn.equals("Y")) {
					// A header shows its bookCount in the badge instead of a download button. A
					// count of 0 or less hides the badge.
					cell.rowImage23.setVisibility(View.GONE);

	    			int n = bs.leftBorder.bookCount;
	    			if(n > 0) {
	    				cell.rowLabel15.setText("" + n);
	    				cell.rowLabel15.setVisibility(View.VISIBLE);
	    			} else {
	    				cell.rowLabel15.setVisibility(View.GONE);
	    			}
				} else if(bs.leftBorder.progressYn.equals("Y")) {
    				// While progressYn is Y, neither the badge nor the download button is shown;
    				// the progress group set above stays visible.
    				cell.rowLabel15.setVisibility(View.GONE);
    				cell.rowImage23.setVisibility(View.GONE);
				} else {
					cell.rowLabel15.setVisibility(View.GONE);
					// Otherwise the download button is shown and tagged with the row position for
					// its listener.
					cell.rowImage23.setVisibility(View.VISIBLE);
					cell.rowImage23.setTag(position);
				}
			}
			// Book cover
			cell.rowImage22.setTag(position);
			// Runs on every bind, recycled views included. The cover, shadow, bottom strip and
			// current layout go to the cover loader for the book now in this slot.
			imageLoader.bindCoverWithLayout(bs.leftBorder, cell.rowImage22, cell.rowImage21, cell.rowGroup22, this.layout);
		} else {
			// An empty slot, whether past the last book of a short row or beyond columnCount,
			// hides its spacer, its cover group and all its controls. Example: 3 columns and 7
			// books leave slots 1 and 2 of the third row empty, and slots 3 to 5 empty in every
			// row.
			cell.rowGroup09.setVisibility(View.GONE);
			cell.rowGroup21.setVisibility(View.GONE);
			cell.rowLabel13.setVisibility(View.GONE);
			cell.rowImage23.setVisibility(View.GONE);
			cell.rowImage24.setVisibility(View.GONE);
			cell.rowGroup23.setVisibility(View.GONE);
			cell.rowImage25.setVisibility(View.GONE);
			cell.rowFrame05.setVisibility(View.GONE);
			cell.rowLabel15.setVisibility(View.GONE);
		}

		/* Middle layout segments */
		if (bs.topWidth == 1) {
			/* Start : Second layout segment */
			params = (LinearLayout.LayoutParams)cell.rowGroup24.getLayoutParams();
			// Slot 1, the second column: rowGroup24 spacer, rowGroup25 cover group, rowLabel16
			// title, rowImage26 shadow, rowImage27 cover, rowGroup26 bottom strip, rowImage28
			// download, rowImage29 cancel, rowGroup27 progress, rowImage30 select, rowFrame06 with
			// rowLabel17 for reading progress, and rowLabel18 badge. Its spacer uses coverSpacing
			// instead of the left margin.
			params.width = cw;
			params.height = height;
			cell.rowGroup24.setLayoutParams(params);

			params = (LinearLayout.LayoutParams)cell.rowGroup25.getLayoutParams();
			params.width = width;
			params.height = height;
			cell.rowGroup25.setLayoutParams(params);

			cell.rowGroup24.setVisibility(View.VISIBLE);
			cell.rowGroup25.setVisibility(View.VISIBLE);

			// Add title
			if(bs.topBorder.headerYn.equals("Y")) {
				cell.rowLabel16.setText(bs.topBorder.title);
				cell.rowLabel16.setVisibility(View.VISIBLE);
			} else {
				cell.rowLabel16.setVisibility(View.GONE);
			}

			// download cancel button
			if(bs.topBorder.downloadingYn.equals("Y")) {
				cell.rowImage29.setVisibility(View.VISIBLE);
				cell.rowImage29.setTag(position);
			} else {
				cell.rowImage29.setVisibility(View.GONE);
			}

			// download progress
			if(bs.topBorder.progressYn.equals("Y")) {
				cell.rowGroup27.setVisibility(View.VISIBLE);
			} else {
				cell.rowGroup27.setVisibility(View.GONE);
			}

			// A downloaded book in slots 1 to 5 follows slot 0: the same select-mode test and the
			// same percent rounding.
			if(bs.topBorder.downloadedYn.equals("Y")) {
				cell.rowImage28.setVisibility(View.GONE);
				cell.rowImage29.setVisibility(View.GONE);
				cell.rowGroup27.setVisibility(View.GONE);
				cell.rowLabel18.setVisibility(View.GONE);
				
				if(selectMode && !(selectionLocked && bs.topBorder.selectable == 0)) {
		    	   	if (bs.topBorder.selected == 1)
		        		cell.rowImage30.setSelected(true);
		        	else
		        		cell.rowImage30.setSelected(false);

					cell.rowImage30.setVisibility(View.VISIBLE);
					cell.rowImage30.setTag(position);
					cell.rowFrame06.setVisibility(View.GONE);
				} else {
					cell.rowImage30.setVisibility(View.GONE);
					
					int p = Math.round(((float)bs.topBorder.nowPage / bs.topBorder.nowTotalPage) * 100);
					if(p > 0) {
						cell.rowFrame06.setVisibility(View.VISIBLE);
						cell.rowLabel17.setText("" + p);
					} else {
						cell.rowFrame06.setVisibility(View.GONE);
					}
				}
			} else {
				cell.rowImage30.setVisibility(View.GONE);

				// Here a header's bookCount goes into the reading-progress frame and label, not
				// into the badge as in slot 0. The badge's visibility is not set on this path.
				if(bs.topBorder.headerYn.equals("Y")) {
					cell.rowImage28.setVisibility(View.GONE);

	    			int n = bs.topBorder.bookCount;
	    			if(n > 0) {
	    				cell.rowFrame06.setVisibility(View.VISIBLE);
	    				cell.rowLabel17.setText("" + n);
	    			} else {
	    				cell.rowFrame06.setVisibility(View.GONE);
	    			}
	    			
				} else {
					// headerYn is not Y on this path, so the result is: the download button is
					// shown and tagged when progressYn is not Y; otherwise the download button and
					// the badge are both hidden.
					cell.rowImage30.setVisibility(View.GONE);
					cell.rowFrame06.setVisibility(View.GONE);

	    			if(!bs.topBorder.headerYn.equals("Y") && !bs.topBorder.progressYn.equals("Y")) {
	    				cell.rowLabel18.setVisibility(View.GONE);
	    				cell.rowImage28.setVisibility(View.VISIBLE);
	    				cell.rowImage28.setTag(position);
	    			} else {
	    				cell.rowImage28.setVisibility(View.GONE);
	    				if(bs.topBorder.headerYn.equals("Y")) {
			    			int n = bs.topBorder.bookCount;
			    			if(n > 0) {
			    				cell.rowLabel18.setText("" + n);
			    				cell.rowLabel18.setVisibility(View.VISIBLE);
			    			} else {
			    				cell.rowLabel18.setVisibility(View.GONE);
			    			}
	    				} else {
	    					cell.rowLabel18.setVisibility(View.GONE);
	    				}
	    			}
				}
			}
			// Book cover
			cell.rowImage27.setTag(position);
			// The cover is bound the same way as in slot 0, with this slot's cover, shadow and
			// bottom strip.
			imageLoader.bindCoverWithLayout(bs.topBorder, cell.rowImage27, cell.rowImage26, cell.rowGroup26, this.layout);
		} else {
			// Hides every view of slot 1 when it has no book, as slot 0 does.
			cell.rowGroup24.setVisibility(View.GONE);
			cell.rowGroup25.setVisibility(View.GONE);
			cell.rowLabel16.setVisibility(View.GONE);
			cell.rowImage28.setVisibility(View.GONE);
			cell.rowImage29.setVisibility(View.GONE);
			cell.rowGroup27.setVisibility(View.GONE);
			cell.rowImage30.setVisibility(View.GONE);
			cell.rowFrame06.setVisibility(View.GONE);
			cell.rowLabel18.setVisibility(View.GONE);
		}

		// Slot 2, the third column, uses rowGroup01 spacer, rowGroup02 cover group, rowLabel01
		// title, rowImage03 download, rowImage04 cancel, rowGroup04 progress, rowImage05 select,
		// rowFrame01 with rowLabel02, and rowLabel03 badge. Its branching matches slot 1.
		if (bs.rightWidth == 1) {
			/* Start : Third layout segment */
			params = (LinearLayout.LayoutParams)cell.rowGroup01.getLayoutParams();
			params.width = cw;
			params.height = height;
			cell.rowGroup01.setLayoutParams(params);

			params = (LinearLayout.LayoutParams)cell.rowGroup02.getLayoutParams();
			params.width = width;
			params.height = height;
			cell.rowGroup02.setLayoutParams(params);

			cell.rowGroup01.setVisibility(View.VISIBLE);
			cell.rowGroup02.setVisibility(View.VISIBLE);

			// Add title
			if(bs.rightBorder.headerYn.equals("Y")) {
				cell.rowLabel01.setText(bs.rightBorder.title);
				cell.rowLabel01.setVisibility(View.VISIBLE);
			} else {
				cell.rowLabel01.setVisibility(View.GONE);
			}

			// download cancel button
			if(bs.rightBorder.downloadingYn.equals("Y")) {
				cell.rowImage04.setVisibility(View.VISIBLE);
				cell.rowImage04.setTag(position);
			} else {
				cell.rowImage04.setVisibility(View.GONE);
			}

			// download progress
			if(bs.rightBorder.progressYn.equals("Y")) {
				cell.rowGroup04.setVisibility(View.VISIBLE);
			} else {
				cell.rowGroup04.setVisibility(View.GONE);
			}

			if(bs.rightBorder.downloadedYn.equals("Y")) {
				cell.rowImage03.setVisibility(View.GONE);
				cell.rowImage04.setVisibility(View.GONE);
				cell.rowGroup04.setVisibility(View.GONE);
				cell.rowLabel03.setVisibility(View.GONE);
				
				// With selectMode off, the select button is hidden and the reading progress is
				// shown instead. With selectionLocked on, only books whose selectable is not 0 get
				// the button.
				if(selectMode && !(selectionLocked && bs.rightBorder.selectable == 0)) {
		    	   	if (bs.rightBorder.selected == 1)
		        		cell.rowImage05.setSelected(true);
		        	else
		        		cell.rowImage05.setSelected(false);

					cell.rowImage05.setVisibility(View.VISIBLE);
					cell.rowImage05.setTag(position);
					cell.rowFrame01.setVisibility(View.GONE);
				} else {
					cell.rowImage05.setVisibility(View.GONE);

					// Example: nowPage 3 of 400 gives 0.75, shown as 1, while nowPage 1 of 400
					// gives 0.25, which rounds to 0 and hides the frame.
					int p = Math.round(((float)bs.rightBorder.nowPage / bs.rightBorder.nowTotalPage) * 100);
					if(p > 0) {
						cell.rowFrame01.setVisibility(View.VISIBLE);
						cell.rowLabel02.setText("" + p);
					} else {
						cell.rowFrame01.setVisibility(View.GONE);
					}
				}
			} else {
				cell.rowImage05.setVisibility(View.GONE);

				if(bs.rightBorder.headerYn.equals("Y")) {
					cell.rowImage03.setVisibility(View.GONE);

	    			int n = bs.rightBorder.bookCount;
	    			if(n > 0) {
	    				// As in slot 1, a header's count goes into the reading-progress label
	    				// rowLabel02, not the badge.
	    				cell.rowFrame01.setVisibility(View.VISIBLE);
	    				cell.rowLabel02.setText("" + n);
	    			} else {
	    				cell.rowFrame01.setVisibility(View.GONE);
	    			}
				} else {
					cell.rowImage05.setVisibility(View.GONE);
					cell.rowFrame01.setVisibility(View.GONE);

	    			if(!bs.rightBorder.headerYn.equals("Y") && !bs.rightBorder.progressYn.equals("Y")) {
	    				cell.rowLabel03.setVisibility(View.GONE);
	    				cell.rowImage03.setVisibility(View.VISIBLE);
	    				cell.rowImage03.setTag(position);
	    			} else {
	    				cell.rowImage03.setVisibility(View.GONE);
	    				if(bs.rightBorder.headerYn.equals("Y")) {
			    			int n = bs.rightBorder.bookCount;
			    			if(n > 0) {
			    				cell.rowLabel03.setText("" + n);
			    				cell.rowLabel03.setVisibility(View.VISIBLE);
			    			} else {
			    				cell.rowLabel03.setVisibility(View.GONE);
			    			}
	    				} else {
	    					cell.rowLabel03.setVisibility(View.GONE);
	    				}
	    			}
				}
			}
			// Book cover
			cell.rowImage02.setTag(position);

			imageLoader.bindCoverWithLayout(bs.rightBorder, cell.rowImage02, cell.rowImage01, cell.rowGroup03, this.layout);
		} else {
			// Hides every view of slot 2, which stays empty whenever columnCount is below 3.
			cell.rowGroup01.setVisibility(View.GONE);
			cell.rowGroup02.setVisibility(View.GONE);
			cell.rowLabel01.setVisibility(View.GONE);
			cell.rowImage03.setVisibility(View.GONE);
			cell.rowImage04.setVisibility(View.GONE);
			cell.rowGroup04.setVisibility(View.GONE);
			cell.rowImage05.setVisibility(View.GONE);
			cell.rowFrame01.setVisibility(View.GONE);
			cell.rowLabel03.setVisibility(View.GONE);
		}

		// Slot 3, the fourth column, uses rowGroup05 spacer, rowGroup06 cover group, rowLabel04
		// title, rowImage08 download, rowImage09 cancel, rowGroup08 progress, rowImage10 select,
		// rowFrame02 with rowLabel05, and rowLabel06 badge.
		if (bs.bottomWidth == 1) {
			/* Start : Forth layout segment */
			params = (LinearLayout.LayoutParams)cell.rowGroup05.getLayoutParams();
			params.width = cw;
			params.height = height;
			cell.rowGroup05.setLayoutParams(params);

			params = (LinearLayout.LayoutParams)cell.rowGroup06.getLayoutParams();
			params.width = width;
			params.height = height;
			cell.rowGroup06.setLayoutParams(params);

			cell.rowGroup05.setVisibility(View.VISIBLE);
			cell.rowGroup06.setVisibility(View.VISIBLE);

			// Add title
			if(bs.bottomBorder.headerYn.equals("Y")) {
				cell.rowLabel04.setText(bs.bottomBorder.title);
				cell.rowLabel04.setVisibility(View.VISIBLE);
			} else {
				cell.rowLabel04.setVisibility(View.GONE);
			}

			// download cancel button
			if(bs.bottomBorder.downloadingYn.equals("Y")) {
				cell.rowImage09.setVisibility(View.VISIBLE);
				cell.rowImage09.setTag(position);
			} else {
				cell.rowImage09.setVisibility(View.GONE);
			}

			// download progress
			if(bs.bottomBorder.progressYn.equals("Y")) {
				cell.rowGroup08.setVisibility(View.VISIBLE);
			} else {
				cell.rowGroup08.setVisibility(View.GONE);
			}

			if(bs.bottomBorder.downloadedYn.equals("Y")) {
				cell.rowImage08.setVisibility(View.GONE);
				cell.rowImage09.setVisibility(View.GONE);
				cell.rowGroup08.setVisibility(View.GONE);
				cell.rowLabel06.setVisibility(View.GONE);
				
				if(selectMode && !(selectionLocked && bs.bottomBorder.selectable == 0)) {
		    	   	if (bs.bottomBorder.selected == 1)
		        		cell.rowImage10.setSelected(true);
		        	else
		        		cell.rowImage10.setSelected(false);

					cell.rowImage10.setVisibility(View.VISIBLE);
					cell.rowImage10.setTag(position);
					cell.rowFrame02.setVisibility(View.GONE);
				} else {
					cell.rowImage10.setVisibility(View.GONE);
					
					// Example: nowPage 120 of 120 gives 100. A nowPage above nowTotalPage shows a
					// value over 100, since nothing caps it here.
					int p = Math.round(((float)bs.bottomBorder.nowPage / bs.bottomBorder.nowTotalPage) * 100);
					if(p > 0) {
						cell.rowFrame02.setVisibility(View.VISIBLE);
						cell.rowLabel05.setText("" + p);
					} else {
						cell.rowFrame02.setVisibility(View.GONE);
					}
				}
			} else {
				cell.rowImage10.setVisibility(View.GONE);

				if(bs.bottomBorder.headerYn.equals("Y")) {
					cell.rowImage08.setVisibility(View.GONE);
	    			int n = bs.bottomBorder.bookCount;
	    			if(n > 0) {
	    				cell.rowFrame02.setVisibility(View.VISIBLE);
	    				cell.rowLabel05.setText("" + n);
	    			} else {
	    				cell.rowFrame02.setVisibility(View.GONE);
	    			}
				} else {
					cell.rowImage10.setVisibility(View.GONE);
					cell.rowFrame02.setVisibility(View.GONE);

	    			// headerYn is known not to be Y here, so only progressYn decides between the
	    			// tagged download button and hiding both the button and the badge.
	    			if(!bs.bottomBorder.headerYn.equals("Y") && !bs.bottomBorder.progressYn.equals("Y")) {
	    				cell.rowLabel06.setVisibility(View.GONE);
	    				cell.rowImage08.setVisibility(View.VISIBLE);
	    				cell.rowImage08.setTag(position);
	    			} else {
	    				cell.rowImage08.setVisibility(View.GONE);
	    				if(bs.bottomBorder.headerYn.equals("Y")) {
			    			int n = bs.bottomBorder.bookCount;
			    			if(n > 0) {
			    				cell.rowLabel06.setText("" + n);
			    				cell.rowLabel06.setVisibility(View.VISIBLE);
			    			} else {
			    				cell.rowLabel06.setVisibility(View.GONE);
			    			}
	    				} else {
	    					cell.rowLabel06.setVisibility(View.GONE);
	    				}
	    			}
				}
			}
			// Book cover
			cell.rowImage07.setTag(position);
			imageLoader.bindCoverWithLayout(bs.bottomBorder, cell.rowImage07, cell.rowImage06, cell.rowGroup07, this.layout);
		} else {
			// Hides every view of slot 3, which stays empty whenever columnCount is below 4.
			cell.rowGroup05.setVisibility(View.GONE);
			cell.rowGroup06.setVisibility(View.GONE);
			cell.rowLabel04.setVisibility(View.GONE);
			cell.rowImage08.setVisibility(View.GONE);
			cell.rowImage09.setVisibility(View.GONE);
			cell.rowGroup08.setVisibility(View.GONE);
			cell.rowImage10.setVisibility(View.GONE);
			cell.rowFrame02.setVisibility(View.GONE);
			cell.rowLabel06.setVisibility(View.GONE);
		}

		// Slot 4, the fifth column, uses rowGroup13 spacer, rowGroup14 cover group, rowLabel07
		// title, rowImage13 download, rowImage14 cancel, rowGroup16 progress, rowImage15 select,
		// rowFrame03 with rowLabel08, and rowLabel09 badge.
		if (bs.innerWidth == 1) {
			/* Start : Fifth layout segment */
			params = (LinearLayout.LayoutParams)cell.rowGroup13.getLayoutParams();
			params.width = cw;
			params.height = height;
			cell.rowGroup13.setLayoutParams(params);

			params = (LinearLayout.LayoutParams)cell.rowGroup14.getLayoutParams();
			params.width = width;
			params.height = height;
			cell.rowGroup14.setLayoutParams(params);

			cell.rowGroup13.setVisibility(View.VISIBLE);
			cell.rowGroup14.setVisibility(View.VISIBLE);

			// Add title
			if(bs.innerBorder.headerYn.equals("Y")) {
				cell.rowLabel07.setText(bs.innerBorder.title);
				cell.rowLabel07.setVisibility(View.VISIBLE);
			} else {
				cell.rowLabel07.setVisibility(View.GONE);
			}

			// download cancel button
			if(bs.innerBorder.downloadingYn.equals("Y")) {
				cell.rowImage14.setVisibility(View.VISIBLE);
				cell.rowImage14.setTag(position);
			} else {
				cell.rowImage14.setVisibility(View.GONE);
			}

			// download progress
			if(bs.innerBorder.progressYn.equals("Y")) {
				cell.rowGroup16.setVisibility(View.VISIBLE);
			} else {
				cell.rowGroup16.setVisibility(View.GONE);
			}

			if(bs.innerBorder.downloadedYn.equals("Y")) {
				cell.rowImage13.setVisibility(View.GONE);
				cell.rowImage14.setVisibility(View.GONE);
				cell.rowGroup16.setVisibility(View.GONE);
				cell.rowLabel09.setVisibility(View.GONE);
				
				if(selectMode && 
						!(selectionLocked && bs.innerBorder.selectable == 0)) {
					
		    	   	if (bs.innerBorder.selected == 1)
		        		cell.rowImage15.setSelected(true);
		        	else
		        		cell.rowImage15.setSelected(false);

					cell.rowImage15.setVisibility(View.VISIBLE);
					cell.rowImage15.setTag(position);
					cell.rowFrame03.setVisibility(View.GONE);
				} else {
					cell.rowImage15.setVisibility(View.GONE);
					
					// nowPage and nowTotalPage are cast to float before dividing; without the
					// cast, integer division would give 0 for any page short of the total and hide
					// the frame.
					int p = Math.round(((float)bs.innerBorder.nowPage / bs.innerBorder.nowTotalPage) * 100);
					if(p > 0) {
						cell.rowFrame03.setVisibility(View.VISIBLE);
						cell.rowLabel08.setText("" + p);
					} else {
						cell.rowFrame03.setVisibility(View.GONE);
					}
				}
			} else {
				cell.rowImage15.setVisibility(View.GONE);

				if(bs.innerBorder.headerYn.equals("Y")) {
					cell.rowImage13.setVisibility(View.GONE);

	    			int n = bs.innerBorder.bookCount;
	    			if(n > 0) {
	    				cell.rowFrame03.setVisibility(View.VISIBLE);
	    				// The header count reuses the reading-progress label, so the same frame
	    				// shows either a percent or a book count, depending on downloadedYn and
	    				// headerYn.
	    				cell.rowLabel08.setText("" + n);
	    			} else {
	    				cell.rowFrame03.setVisibility(View.GONE);
	    			}
				} else {
					cell.rowImage15.setVisibility(View.GONE);
					cell.rowFrame03.setVisibility(View.GONE);

	    			if(!bs.innerBorder.headerYn.equals("Y") && !bs.innerBorder.progressYn.equals("Y")) {
	    				cell.rowLabel09.setVisibility(View.GONE);
	    				cell.rowImage13.setVisibility(View.VISIBLE);
	    				cell.rowImage13.setTag(position);
	    			} else {
	    				cell.rowImage13.setVisibility(View.GONE);
	    				if(bs.innerBorder.headerYn.equals("Y")) {
			    			int n = bs.innerBorder.bookCount;
			    			if(n > 0) {
			    				cell.rowLabel09.setText("" + n);
			    				cell.rowLabel09.setVisibility(View.VISIBLE);
			    			} else {
			    				cell.rowLabel09.setVisibility(View.GONE);
			    			}
	    				} else {
	    					cell.rowLabel09.setVisibility(View.GONE);
	    				}
	    			}
				}
			}
			
			// Book cover
			cell.rowImage12.setTag(position);
			
			/* End : Fifth layout segment */
			imageLoader.bindCoverWithLayout(bs.innerBorder, cell.rowImage12, cell.rowImage11, cell.rowGroup15, this.layout);
		} else {
			// Hides every view of slot 4, which stays empty whenever columnCount is below 5.
			cell.rowGroup13.setVisibility(View.GONE);
			cell.rowGroup14.setVisibility(View.GONE);
			cell.rowLabel07.setVisibility(View.GONE);
			cell.rowImage13.setVisibility(View.GONE);
			cell.rowImage14.setVisibility(View.GONE);
			cell.rowGroup16.setVisibility(View.GONE);
			cell.rowImage15.setVisibility(View.GONE);
			cell.rowFrame03.setVisibility(View.GONE);
			cell.rowLabel09.setVisibility(View.GONE);
		}

		// Slot 5, the sixth column, uses rowGroup17 spacer, rowGroup18 cover group, rowLabel10
		// title, rowImage18 download, rowImage19 cancel, rowGroup20 progress, rowImage20 select,
		// rowFrame04 with rowLabel11, and rowLabel12 badge.
		if (bs.outerWidth == 1) {
			/* Start : Sixth layout segment */
			params = (LinearLayout.LayoutParams)cell.rowGroup17.getLayoutParams();
			params.width = cw;
			params.height = height;
			cell.rowGroup17.setLayoutParams(params);

			params = (LinearLayout.LayoutParams)cell.rowGroup18.getLayoutParams();
			params.width = width;
			params.height = height;
			cell.rowGroup18.setLayoutParams(params);

			cell.rowGroup17.setVisibility(View.VISIBLE);
			cell.rowGroup18.setVisibility(View.VISIBLE);

			// Add title
			if(bs.outerBorder.headerYn.equals("Y")) {
				cell.rowLabel10.setText(bs.outerBorder.title);
				cell.rowLabel10.setVisibility(View.VISIBLE);
			} else {
				cell.rowLabel10.setVisibility(View.GONE);
			}

			// download cancel button
			if(bs.outerBorder.downloadingYn.equals("Y")) {
				cell.rowImage19.setVisibility(View.VISIBLE);
				cell.rowImage19.setTag(position);
			} else {
				cell.rowImage19.setVisibility(View.GONE);
			}

			// download progress
			if(bs.outerBorder.progressYn.equals("Y")) {
				cell.rowGroup20.setVisibility(View.VISIBLE);
			} else {
				cell.rowGroup20.setVisibility(View.GONE);
			}

			// Downloaded books hide the download, cancel, progress and badge views here too,
			// whatever downloadingYn and progressYn say.
			if(bs.outerBorder.downloadedYn.equals("Y")) {
				cell.rowImage18.setVisibility(View.GONE);
				cell.rowImage19.setVisibility(View.GONE);
				cell.rowGroup20.setVisibility(View.GONE);
				cell.rowLabel12.setVisibility(View.GONE);
				
				if(selectMode && !(selectionLocked && bs.outerBorder.selectable == 0)) {
					
		    	   	if (bs.outerBorder.selected == 1)
		        		cell.rowImage20.setSelected(true);
		        	else
		        		cell.rowImage20.setSelected(false);
					
					cell.rowImage20.setVisibility(View.VISIBLE);
					cell.rowImage20.setTag(position);
					cell.rowFrame04.setVisibility(View.GONE);
				} else {
					cell.rowImage20.setVisibility(View.GONE);

					int p = Math.round(((float)bs.outerBorder.nowPage / bs.outerBorder.nowTotalPage) * 100);
					if(p > 0) {
						cell.rowFrame04.setVisibility(View.VISIBLE);
						cell.rowLabel11.setText("" + p);
					} else {
						cell.rowFrame04.setVisibility(View.GONE);
					}
				}
			} else {
				cell.rowImage20.setVisibility(View.GONE);
				if(bs.outerBorder.headerYn.equals("Y")) {
					cell.rowImage18.setVisibility(View.GONE);

	    			int n = bs.outerBorder.bookCount;
	    			if(n > 0) {
	    				cell.rowFrame04.setVisibility(View.VISIBLE);
	    				cell.rowLabel11.setText("" + n);
	    			} else {
	    				cell.rowFrame04.setVisibility(View.GONE);
	    			}
				} else {
					cell.rowImage20.setVisibility(View.GONE);
					cell.rowFrame04.setVisibility(View.GONE);

	    			if(!bs.outerBorder.headerYn.equals("Y") && !bs.outerBorder.progressYn.equals("Y")) {
	    				cell.rowLabel12.setVisibility(View.GONE);
	    				cell.rowImage18.setVisibility(View.VISIBLE);
	    				cell.rowImage18.setTag(position);
	    			} else {
	    				cell.rowImage18.setVisibility(View.GONE);
	    				if(bs.outerBorder.headerYn.equals("Y")) {
			    			int n = bs.outerBorder.bookCount;
			    			if(n > 0) {
			    				cell.rowLabel12.setText("" + n);
			    				cell.rowLabel12.setVisibility(View.VISIBLE);
			    			} else {
			    				cell.rowLabel12.setVisibility(View.GONE);
			    			}
	    				} else {
	    					cell.rowLabel12.setVisibility(View.GONE);
	    				}
	    			}
				}
			}
			// Book cover
			cell.rowImage17.setTag(position);
			
			// The cover is tagged with the row position before binding; the listener class on this
			// view tells it apart from the other five slots.
			imageLoader.bindCoverWithLayout(bs.outerBorder, cell.rowImage17, cell.rowImage16, cell.rowGroup19, this.layout);
		} else {
			// Hides every view of slot 5, which stays empty whenever columnCount is below 6.
			cell.rowGroup17.setVisibility(View.GONE);
			cell.rowGroup18.setVisibility(View.GONE);
			cell.rowLabel10.setVisibility(View.GONE);
			cell.rowImage18.setVisibility(View.GONE);
			cell.rowImage19.setVisibility(View.GONE);
			cell.rowGroup20.setVisibility(View.GONE);
			cell.rowImage20.setVisibility(View.GONE);
			cell.rowFrame04.setVisibility(View.GONE);
			cell.rowLabel12.setVisibility(View.GONE);
		}

		/* End : Last layout segment */
		params = (LinearLayout.LayoutParams)cell.rowGroup10.getLayoutParams();
		// The trailing spacer uses rightMargin and is shown on every bound row, however many slots
		// are filled.
		params.width = rw;
		params.height = height;
		cell.rowGroup10.setLayoutParams(params);
		cell.rowGroup10.setVisibility(View.VISIBLE);
		
		return snippetView;

	}
}
