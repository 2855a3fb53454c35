/*
 * Stored as the tag of a one-image row, so ImageListAdapter's single-column binding looks up these
 * child views only when the row is first inflated.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class ImageViewHolder {
    //각 아이템 레이아웃에 대한 참조 값을 가진다.
    public TextView tocText;
    public TextView pageNumber;
    public ImageView image;
    public TextView altText;
    public CheckBox checkBox;

    final ImageListAdapter adapter;

    ImageViewHolder(ImageListAdapter adapter) {
        this.adapter = adapter;
    }
}
