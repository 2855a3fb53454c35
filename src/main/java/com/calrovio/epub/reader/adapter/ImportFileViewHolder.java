/*
 * Caches a file row's icons, texts and select button, so ImportFileAdapter.getView looks them up
 * once and reuses them through the row's tag.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class ImportFileViewHolder {

	public ImageView folderIcon;
    public ImageView epubIcon;
	public TextView fileName;
    public TextView fileSize;
	public TextView fileDate;
    public ImageView selectButton;

    final ImportFileAdapter adapter;
	
	ImportFileViewHolder(ImportFileAdapter adapter) {
        this.adapter = adapter;
	}
}
