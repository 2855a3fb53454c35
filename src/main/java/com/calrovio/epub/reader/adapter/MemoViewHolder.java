/*
 * Stored as a memo row's tag, so MemoListAdapter.getView finds the row's text views and checkbox
 * once at inflation and reuses them afterwards.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.CheckBox;
import android.widget.TextView;

class MemoViewHolder {
    //각 아이템 레이아웃에 대한 참조 값을 가진다.
    public TextView title;
    public TextView date;
    public TextView selectionText;
    public TextView memoText;
    public TextView pageNumber;
    public CheckBox checkBox;

    final MemoListAdapter adapter;
    MemoViewHolder(MemoListAdapter adapter) {
        this.adapter = adapter;
	}
}
