/*
 * Supplies the rows of a home menu list from a list of IconInfo entries. getView inflates a row
 * only when no recycled view is given and caches its child views in a HomeMenuViewHolder stored as
 * the view's tag. On each call it then rebinds the title, icon, divider and top spacing from the
 * item at that position.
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
import com.calrovio.epub.reader.entity.IconInfo;

import java.util.ArrayList;

public class HomeMenuAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Holds IconInfo objects; getView casts each element, so any other type fails with
	 * ClassCastException.
	 */
	private ArrayList items;

	public HomeMenuAdapter(Context context, ArrayList menu_items) {
		this.items = menu_items;
		inflater = LayoutInflater.from(context);
	}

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
		IconInfo menu_item = (IconInfo) getItem(position);

		HomeMenuViewHolder holder = null;

		if (convertView == null) {

			// Inflated without a parent, so inflation does not apply layout params from the row's
			// root element.
			convertView = inflater.inflate(R.layout.item_cell_home_menu_list, null);
			holder = new HomeMenuViewHolder(this);

			holder.extraTopMargin = (LinearLayout) convertView
					.findViewById(R.id.home_menu_item_extra_top_margin);

			holder.mainMenuName = (TextView) convertView
					.findViewById(R.id.home_main_menu_item_name);

			holder.sideMenuName = (TextView) convertView
					.findViewById(R.id.home_side_menu_item_name);

			holder.icon = (ImageView) convertView
					.findViewById(R.id.home_menu_item_icon);

			holder.divider = (LinearLayout) convertView
					.findViewById(R.id.home_menu_item_divider);

			convertView.setTag(holder);

		} else {
			// For a recycled row, reuse the holder saved by setTag above instead of searching the
			// view tree again.
			holder = (HomeMenuViewHolder) convertView.getTag();
		}

		// Menu type 1 puts the label in the main text view and shows the divider. Type 2 puts it in
		// the side text view and hides the divider.
		switch (menu_item.menuType) {
		case 1:
			holder.mainMenuName.setText(menu_item.title);
			holder.mainMenuName.setVisibility(View.VISIBLE);
			holder.sideMenuName.setVisibility(View.GONE);
			holder.divider.setVisibility(View.VISIBLE);
			break;
		case 2:
			holder.sideMenuName.setText(menu_item.title);
			holder.sideMenuName.setVisibility(View.VISIBLE);
			holder.mainMenuName.setVisibility(View.GONE);
			holder.divider.setVisibility(View.GONE);
			break;
		// Any other menuType leaves both text views and the divider as the recycled row had them.
		default:
			break;
		}

		if (menu_item.icon != null) {
			holder.icon.setBackgroundDrawable(menu_item.icon);
			holder.icon.setVisibility(View.VISIBLE);
		} else {
			// A null icon hides the image view, so no drawable from a previous item stays visible.
			holder.icon.setVisibility(View.GONE);
		}

		// Only items with showDivider set show the extra top spacing view.
		if (menu_item.showDivider == true) {
			holder.extraTopMargin.setVisibility(View.VISIBLE);
		} else {
			holder.extraTopMargin.setVisibility(View.GONE);
		}

		return convertView;
	}

}
