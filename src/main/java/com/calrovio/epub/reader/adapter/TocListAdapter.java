/*
 * Supplies a list view with one table-of-contents row per TocItem, reusing each row's views
 * through a TocCellHolder stored as the view's tag. Every getView call sets the row's highlight
 * from selected, an indent from depth, a bold title for depth 0 and the page column.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.TocItem;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class TocListAdapter extends BaseAdapter {
	
	/**
	 * Replaced by the constructor's list, which is kept by reference.
	 */
	private ArrayList items = new ArrayList();
	private LayoutInflater inflater;
	
	public TocListAdapter(Context context, ArrayList items) {
		this.items = items;
		inflater = LayoutInflater.from(context);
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

	public View getView(int position, View convertView, ViewGroup parent) {
		
		TocItem item = (TocItem)getItem(position);
		TocCellHolder holder = null;
		
		// Row views are looked up only when a row is first inflated; recycled rows take them from
		// the holder in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_toc_list, null);
			holder = new TocCellHolder(this);
			holder.contentsGroup = (LinearLayout)convertView.findViewById(R.id.cell_contents);
			holder.depthLabel = (TextView)convertView.findViewById(R.id.depth);
			holder.textLabel = (TextView)convertView.findViewById(R.id.text);
			holder.pageLabel = (TextView)convertView.findViewById(R.id.page);
			convertView.setTag(holder);
        }
		else {
			holder = (TocCellHolder)convertView.getTag();
        }
		
		// A background is set in both branches so that a recycled row drops an earlier highlight.
		if (item.selected == true) {
			holder.contentsGroup.setBackgroundResource(R.color.list_view_toc_list_press);
		}
		else {
			holder.contentsGroup.setBackgroundResource(R.color.transparent);
		}
		
		// depth*2 is passed to padLeft as the length argument, so each level adds two to it and
		// depth 0 passes 0.
		String depth = ReaderUtil.padLeft("", (item.depth*2), " ");
		holder.depthLabel.setText(depth);
		// The typeface is set in both cases so a recycled row never keeps bold from a depth 0
		// entry.
		if (item.depth == 0) {
			holder.textLabel.setTypeface(null, Typeface.BOLD);
		}
		else {
			holder.textLabel.setTypeface(null, Typeface.NORMAL);
		}
		holder.textLabel.setText(item.title);
		
		// The page appears only when the flag is exactly "Y", and a null flag throws here. The
		// value shown is page plus distancePage, so 10 and 2 give 12. Otherwise a single space is
		// set, which clears any text left from recycling.
		if(item.completeYn.equals("Y")) {
			holder.pageLabel.setText(ReaderUtil.formatDecimal((item.page + item.distancePage), 0));
		}
		else {
			holder.pageLabel.setText(" ");
		}
		
		return convertView;
	}
	
}
