/*
 * Lists AnnotationEntity items; each row shows a section title, a date, memo text, a page and the
 * selected passage. getView reuses recycled rows through MemoViewHolder, then rebinds the text,
 * the checkbox and the passage styling. Checkbox clicks go through MemoCheckListener back to
 * onPagePositioned, which forwards them to the hosting Context cast to PageDrawListener in the
 * constructor. The passage gets an underline, a background highlight or no styling, depending on
 * the color resolved by HighlightColorUtil.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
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

public class MemoListAdapter extends BaseAdapter implements PageDrawListener {

	private LayoutInflater inflater;
	private Context context = null;
	private ArrayList items = new ArrayList();
    private PageDrawListener listener;


	public MemoListAdapter(Context context, ArrayList  memolist) {
        this.context=context;
        // The Context must implement PageDrawListener, or the constructor throws
        // ClassCastException.
        this.listener = (PageDrawListener) context;
		this.items = memolist;
		this.inflater = LayoutInflater.from(context);
	}

    @Override
    public void onPagePositioned(View pageScroller, int contentType, int contentId) {
        listener.onPagePositioned(pageScroller, contentType, contentId);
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

        AnnotationEntity item = (AnnotationEntity) getItem(position);

		MemoViewHolder holder=null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_memo_list, null);
			holder = new MemoViewHolder(this);

            holder.title = (TextView)convertView.findViewById(R.id.toc_text);
			holder.date = (TextView)convertView.findViewById(R.id.memo_date);
            holder.selectionText = (TextView)convertView.findViewById(R.id.selection_text);
			holder.memoText = (TextView)convertView.findViewById(R.id.memo_text);
            holder.pageNumber = (TextView)convertView.findViewById(R.id.page);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.memo_sel_chk);
			convertView.setTag(holder);

		} else {
			holder = (MemoViewHolder) convertView.getTag();
		}

        holder.title.setText( item.tocText );
        // A memo with text shows memoDate; a null or empty memoText falls back to penDate.
        if(item.memoText != null && item.memoText.length() > 0) {
            holder.date.setText(ReaderUtil.formatTimestampDisplay(item.memoDate));
        }
        else {
            holder.date.setText(ReaderUtil.formatTimestampDisplay(item.penDate));
        }
        holder.memoText.setText(item.memoText);
        // completeYn must not be null. Only "Y" shows a page, e.g. page 40 plus distancePage 2
        // gives "p42".
        if ( item.completeYn.equals("Y") ) {
            holder.pageNumber.setText("p" + ReaderUtil.formatDecimal(item.page + item.distancePage, 0));
        } else {
            holder.pageNumber.setText(" ");
        }
        if ( item.checked == 0 ) {
            holder.checkBox.setChecked(false);
        } else if ( item.checked == 1 ) {
            holder.checkBox.setChecked(true);
        }
        // checkMode 0 hides and disables the box. Otherwise the row position is stored as its tag
        // for MemoCheckListener, and a new listener is attached on every bind.
        if ( item.checkMode == 0 ) {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setEnabled(false);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setEnabled(true);
            holder.checkBox.setTag(position);
            holder.checkBox.setOnClickListener(new MemoCheckListener(this));
        }


        // Cleared on each bind so a view background from a recycled row does not remain; any
        // highlight is applied as a span below.
        holder.selectionText.setBackgroundColor(Color.TRANSPARENT);

        // A result of -1 means no highlight color, and the passage is then shown as plain text.
        int bgColor = HighlightColorUtil.getHighlightMenuColor(context, item.color);

        // text color follows the reading background setting
        if (AppPrefs.getBookBackground(context) == 2) {
            // Background setting 2 uses light grey passage text; every other value uses black.
            holder.selectionText.setTextColor(Color.LTGRAY);
        }
        else {
            holder.selectionText.setTextColor(Color.BLACK);
        }


        if(bgColor != -1) {
            if ( item.color == 100) {  // underline
                // Color 100 draws the whole passage underlined in bgColor through
                // UnderlineStyleSpan, instead of filling its background.
                SpannableString spanStr = new SpannableString(item.selectionText);
                spanStr.setSpan(new UnderlineStyleSpan(this, bgColor), 0,
                        spanStr.length(), 0);

                // set selected text to Textview
                holder.selectionText.setText(spanStr);
            }else{
                // Any other color fills the background of the whole passage, so selectionText must
                // be non-null here because its length is read. EXCLUSIVE_EXCLUSIVE keeps text
                // inserted at either end outside the span.
                Spannable sp =    new SpannableString(item.selectionText);
                sp.setSpan(new BackgroundColorSpan(bgColor), 0, item.selectionText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.selectionText.setText(sp);
            }
        } else { // not colored
            holder.selectionText.setText(item.selectionText);
        }


		return convertView;

	}
}
