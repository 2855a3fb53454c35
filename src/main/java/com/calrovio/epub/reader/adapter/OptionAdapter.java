package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrovio.epub.reader.entity.SpinnerItem;

import java.util.ArrayList;

/**
 * Spinner adapter over SpinnerItem items. Every element must be a SpinnerItem, or the casts in
 * getView, getDropDownView and getItemId throw ClassCastException.
 */
public class OptionAdapter extends BaseAdapter {

	private ArrayList items;
	private Context context;
	private LayoutInflater inflater;

	public OptionAdapter(Context context, ArrayList items) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {

		// Recycled rows reuse the holder from the tag. Label, color and background are set on
		// every call, so nothing carries over from the previous item.
		SpinnerItem item = (SpinnerItem) getItem(position);
		LabelHolder holder;

		if (convertView == null) {
			// inflate the layout
			convertView = inflater.inflate(
					android.R.layout.simple_spinner_dropdown_item, null);

			// set up the ViewHolder
			holder = new LabelHolder(this);
			holder.label = (TextView) convertView.findViewById(android.R.id.text1);
			holder.label.setGravity(Gravity.CENTER);

			// store the holder with the view.
			convertView.setTag(holder);
		} else {
			// we've just avoided calling findViewById() on resource lots!
			holder = (LabelHolder) convertView.getTag();
		}

		holder.label.setText(item.label);

		// textColor is a color resource id that is resolved here, not an ARGB value.
		holder.label.setTextColor(context.getResources().getColor(
				item.textColor));
		// Drop-down rows use dropdownBackgroundResId, while the closed spinner uses
		// backgroundResId.
		holder.label.setBackgroundResource(item.dropdownBackgroundResId);

		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is selectedIndex rather than the position, so items sharing a selectedIndex
		// report the same id.
		return ((SpinnerItem) items.get(position)).selectedIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SpinnerItem item = (SpinnerItem) getItem(position);
		LabelHolder holder;

		if (convertView == null) {
			// inflate the layout
			convertView = inflater.inflate(
					android.R.layout.simple_spinner_item, null);

			// set up the ViewHolder
			holder = new LabelHolder(this);
			holder.label = (TextView) convertView.findViewById(android.R.id.text1);
			holder.label.setGravity(Gravity.CENTER);

			// store the holder with the view.
			convertView.setTag(holder);
		} else {
			// we've just avoided calling findViewById() on resource lots!
			holder = (LabelHolder) convertView.getTag();
		}

		holder.label.setText(item.label);

		holder.label.setTextColor(context.getResources().getColor(
				item.textColor));
		holder.label.setBackgroundResource(item.backgroundResId);

		return convertView;

	}

}
