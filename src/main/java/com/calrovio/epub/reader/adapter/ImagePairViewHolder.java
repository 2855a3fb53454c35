/*
 * Caches the views of a two-image row, with separate text, page, image, alt text and checkbox
 * fields for each side. ImageListAdapter's double-column binding finds them once per inflated row.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class ImagePairViewHolder {
    //각 아이템 레이아웃에 대한 참조 값을 가진다.

    public TextView tocTextLeft;
    public TextView pageLeft;
    public ImageView imageLeft;
    public TextView altTextLeft;
    public CheckBox checkBoxLeft;

    public TextView tocTextRight;
    public TextView pageRight;
    public ImageView imageRight;
    public TextView altTextRight;
    public CheckBox checkBoxRight;

    final ImageListAdapter adapter;

    ImagePairViewHolder(ImageListAdapter adapter) {
        this.adapter = adapter;
    }
}
