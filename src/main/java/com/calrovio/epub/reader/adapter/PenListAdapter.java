/*
 * Binds AnnotationEntity items to pen list rows. Each row shows tocText, a formatted date, the
 * selection text styled in its highlight color, a page number and an optional checkbox. Rows are
 * reused through a PenViewHolder kept as the view tag. Checkbox taps go through PenCheckListener,
 * which reads the position tag, to onPagePositioned, which this adapter forwards to the hosting
 * context.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.PageDrawListener;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.util.HighlightColorUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class PenListAdapter extends BaseAdapter implements PageDrawListener {
	/* Fields */	
	private Context context = null;
	private PageDrawListener listener;
	/**
	 * Replaced by the constructor argument; this empty list is only the field's initial value.
	 */
	private ArrayList items = new ArrayList();
	private LayoutInflater inflater;
    
	/* Ctors and Dtors */
	public PenListAdapter(Context context, ArrayList items) {
		this.context = context;
		// Direct cast: a context without PageDrawListener makes the constructor throw
		// ClassCastException.
		listener = (PageDrawListener)context;
		this.items = items;		
		inflater = (LayoutInflater)LayoutInflater.from(context);
	}

	/**
	 * Called by PenCheckListener with the checkbox, its row position, and 1 for checked or 0 for
	 * unchecked. Passed on to the context unchanged.
	 */
	@Override
	public void onPagePositioned(View tView, int index, int pageToGo) {
		listener.onPagePositioned(tView, index, pageToGo);
	}
	
	/* Overrides */
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// IDs are plain positions, so they change when items shift.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AnnotationEntity entry = (AnnotationEntity) getItem(position);
		PenViewHolder viewHolder = null;
		
		if (convertView == null) {
			convertView	= inflater.inflate(R.layout.item_cell_pen_list, null);			
			
			viewHolder = new PenViewHolder(this);
			viewHolder.title = (TextView) convertView.findViewById(R.id.toc_text);
			viewHolder.date = (TextView) convertView.findViewById(R.id.pen_date);
			viewHolder.selectionText = (TextView) convertView.findViewById(R.id.selection_text);
			viewHolder.page = (TextView) convertView.findViewById(R.id.page);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.memo_sel_chk);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (PenViewHolder)convertView.getTag();				
		}
		viewHolder.title.setText(entry.tocText);
		viewHolder.date.setText(ReaderUtil.formatTimestampDisplay(entry.penDate));
		// Clears any view background so only the span set below colors the text.
		viewHolder.selectionText.setBackgroundColor(Color.TRANSPARENT);
		int color = HighlightColorUtil.getHighlightMenuColor(context, entry.color);
		
		// A book background setting of 2 gets light gray text; any other value gets black.
		if (AppPrefs.getBookBackground(context) == 2) {
			viewHolder.selectionText.setTextColor(Color.LTGRAY);
		} else {
			viewHolder.selectionText.setTextColor(Color.BLACK);
		}
		// color 100 is drawn as an underline in the highlight color
		if (color != -1) {			
			if (entry.color == 100) {
				SpannableString animationBtnString =
					new SpannableString(entry.selectionText);
				// PenUnderlineStyleSpan covers the whole text and draws the underline in the
				// highlight color instead of a background.
				animationBtnString.setSpan(new PenUnderlineStyleSpan(this, color), 0, animationBtnString.length(), 0);
				viewHolder.selectionText.setText(animationBtnString);
			}
			else {
				Spannable text = new SpannableString(entry.selectionText);
				text.setSpan(new BackgroundColorSpan(color), 0, entry.selectionText.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.selectionText.setText(text);
			}
		}
		else
		{
			viewHolder.selectionText.setText(entry.selectionText);			
		}

		// completeYn must be exactly "Y". The number shown is page + distancePage.
		if (entry.completeYn.equals("Y"))
			viewHolder.page.setText("p" + ReaderUtil.formatDecimal(Integer.valueOf(entry.page + entry.distancePage), 0));
		else
			viewHolder.page.setText(" ");
		// A checked other than 0 or 1 leaves the checkbox as the recycled row had it.
		if (entry.checked == 0) {
			viewHolder.checkBox.setChecked(false);
		} else if (entry.checked == 1) {
			viewHolder.checkBox.setChecked(true);
		}
		
		// checkMode 0 hides and disables the checkbox; any other value shows and enables it.
		if (entry.checkMode == 0) {
			viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.checkBox.setEnabled(false);
		} else {
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			viewHolder.checkBox.setEnabled(true);
			// The tag and a new PenCheckListener are set on every bind, so a recycled checkbox
			// reports the row it now shows.
			viewHolder.checkBox.setTag(position);
			viewHolder.checkBox.setOnClickListener(new PenCheckListener(this));
		}
		return convertView;
	}
}
