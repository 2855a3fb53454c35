/*
 * Binds BookSummary items to rows of the book collection layout, reusing inflated rows through a
 * BookShelfHolder kept as the view tag. Each row shows the item's author and progress. When
 * isFavorite is set and coverPath is "N", the progress text is swapped for two tappable images and
 * a handle. Taps on those images reach the hosting context, which must implement
 * DimensionListener, as the row position plus 0 or 1.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.DimensionListener;
import com.calrovio.epub.reader.entity.BookSummary;

import java.util.ArrayList;

public class BookCollectionAdapter extends BaseAdapter implements View.OnClickListener, DimensionListener {
	/* Fields */
	private Context context;
	private DimensionListener listener;
	private LayoutInflater inflater;
	private ArrayList items;
	
	/* Ctors and Dtor */
	public BookCollectionAdapter(Context context, ArrayList items) {		
		this.context = context;
		this.items = items;
		// The context is cast directly, so a context that does not implement DimensionListener
		// makes the constructor throw ClassCastException.
		listener = (DimensionListener)context;
		inflater = (LayoutInflater)LayoutInflater.from(context);
	}

	/**
	 * Target of onClick: coordX carries the row position and coordY the button code, passed to the
	 * context unchanged.
	 */
	@Override
	public void onDimensionsChanged(int coordX, int coordY) {
		listener.onDimensionsChanged(coordX, coordY);
	}
	
	/* Overrides */
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookSummary bookSummary = (BookSummary) getItem(position);
		BookShelfHolder viewHolder = null;		
		
		// Only freshly inflated rows look up their views and attach this adapter as click
		// listener. Recycled rows get the holder back from the tag.
		if (convertView == null) {
			convertView	= inflater.inflate(R.layout.item_cell_book_collection_list, null);			
			
			viewHolder = new BookShelfHolder(this);
			viewHolder.rootLayout = (LinearLayout)convertView.findViewById(R.id.book_collection_item_layout);
			viewHolder.thumbImage = (ImageView)convertView.findViewById(R.id.icon_book_collection_user);
			viewHolder.titleText = (TextView)convertView.findViewById(R.id.book_collection_name);
			viewHolder.authorText = (TextView)convertView.findViewById(R.id.book_collection_book_count);
			viewHolder.selectImage = (ImageView)convertView.findViewById(R.id.book_collection_rename_button);
			viewHolder.selectImage.setOnClickListener(this);
			viewHolder.cancelImage = (ImageView)convertView.findViewById(R.id.book_collection_delete_button);
			viewHolder.cancelImage.setOnClickListener(this);
			viewHolder.downloadImage = (ImageView)convertView.findViewById(R.id.book_collection_reorder_handle);
			viewHolder.progressLayout = (LinearLayout)convertView.findViewById(R.id.dummy_container);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (BookShelfHolder)convertView.getTag();				
		}
		// titleText gets the author. authorText gets the progress, concatenated into a String so
		// setText treats it as text and not as a resource id.
		viewHolder.titleText.setText(bookSummary.author);
		viewHolder.authorText.setText(""+bookSummary.progress);
		if (bookSummary.isFavorite && bookSummary.coverPath.equals("N")) {			
			viewHolder.authorText.setVisibility(View.GONE);
			viewHolder.selectImage.setVisibility(View.VISIBLE);
			// Position tags are set only where the buttons are shown. onClick reads them back, and
			// GONE buttons take no taps.
			viewHolder.selectImage.setTag(position);
			viewHolder.cancelImage.setVisibility(View.VISIBLE);
			viewHolder.cancelImage.setTag(position);
			viewHolder.downloadImage.setVisibility(View.VISIBLE);
		} else {
			viewHolder.authorText.setVisibility(View.VISIBLE);
			viewHolder.selectImage.setVisibility(View.GONE);
			viewHolder.cancelImage.setVisibility(View.GONE);
			viewHolder.downloadImage.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		int buttonId = v.getId();
		// The tag must be the Integer set in getView, or the unboxing cast fails.
		int position = (Integer) v.getTag();
		switch (buttonId) {
		case R.id.book_collection_rename_button:
			onDimensionsChanged(position, 0);
			break;
		case R.id.book_collection_delete_button:
			onDimensionsChanged(position, 1);
			break;
		default:
			break;
		}
	}
	
}
