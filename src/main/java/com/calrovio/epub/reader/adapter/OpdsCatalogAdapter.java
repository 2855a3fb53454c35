/*
 * Binds CatalogEntry items to rows showing the catalog name and URL, reusing inflated rows through
 * an OpdsCatalogViewHolder kept as the view tag. Edit and delete taps go to the hosting context,
 * which must implement DimensionListener, as the row position plus 0 for edit or 1 for delete.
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
import com.calrovio.epub.reader.entity.CatalogEntry;

import java.util.ArrayList;

public class OpdsCatalogAdapter extends BaseAdapter implements View.OnClickListener, DimensionListener {
	/* Fields */
	private Context context;
	private DimensionListener listener;
	private LayoutInflater inflater;
	private	ArrayList	items;
	
	/* Ctors and Dtor */
	public OpdsCatalogAdapter(Context context, ArrayList items) {		
		this.context = context;
		this.items = items;
		// Direct cast: a context without DimensionListener makes the constructor throw
		// ClassCastException.
		listener = (DimensionListener)context;
		inflater = (LayoutInflater)LayoutInflater.from(context);
	}

	/**
	 * Receives this adapter's own onClick results and passes them on to the context unchanged.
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
		// IDs are plain positions, so they change whenever items are reordered or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CatalogEntry catalogEntry = (CatalogEntry) getItem(position);
		OpdsCatalogViewHolder viewHolder = null;		
		
		// Lookups and click listeners are set up only on inflation. Recycled rows get their holder
		// back from the tag and are rebound below.
		if (convertView == null) {
			convertView	= inflater.inflate(R.layout.item_cell_opds_catalog_list, null);			
			
			viewHolder = new OpdsCatalogViewHolder(this);
			viewHolder.layout = (LinearLayout)convertView.findViewById(R.id.opds_catalog_item_layout);
			viewHolder.icon = (ImageView)convertView.findViewById(R.id.icon_opds_catalog);
			viewHolder.name = (TextView)convertView.findViewById(R.id.opds_catalog_name);
			viewHolder.url = (TextView)convertView.findViewById(R.id.opds_catalog_url);
			viewHolder.editButton = (ImageView)convertView.findViewById(R.id.opds_catalog_edit_button);
			viewHolder.editButton.setOnClickListener(this);
			viewHolder.deleteButton = (ImageView)convertView.findViewById(R.id.opds_catalog_delete_button);
			viewHolder.deleteButton.setOnClickListener(this);
			viewHolder.reorderHandle = (ImageView)convertView.findViewById(R.id.opds_catalog_reorder_handle);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (OpdsCatalogViewHolder)convertView.getTag();				
		}
		viewHolder.name.setText(catalogEntry.catalogName);
		viewHolder.url.setText(catalogEntry.catalogUrl);
		
		// Edit, delete and reorder controls appear only when selected is set and defaultYn is
		// exactly "N". Otherwise all three are hidden.
		if (catalogEntry.selected && catalogEntry.defaultYn.equals("N")) {
			viewHolder.editButton.setVisibility(View.VISIBLE);
			// Positions are tagged only on shown buttons. Hidden buttons may keep an older tag,
			// but GONE views take no taps.
			viewHolder.editButton.setTag(position);
			viewHolder.deleteButton.setVisibility(View.VISIBLE);
			viewHolder.deleteButton.setTag(position);
			viewHolder.reorderHandle.setVisibility(View.VISIBLE);
		} else {
			viewHolder.editButton.setVisibility(View.GONE);
			viewHolder.deleteButton.setVisibility(View.GONE);
			viewHolder.reorderHandle.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	@Override
	public void onClick(View v) {
		int buttonId = v.getId();
		// Reads back the Integer position set in getView. Unboxing fails if no tag was ever set.
		int position = (Integer) v.getTag();
		switch (buttonId) {
		case R.id.opds_catalog_edit_button:
			onDimensionsChanged(position, 0);
			break;
		case R.id.opds_catalog_delete_button:
			onDimensionsChanged(position, 1);
			break;
		default:
			break;
		}
	}
}
