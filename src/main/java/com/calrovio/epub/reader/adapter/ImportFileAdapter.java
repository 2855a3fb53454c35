/*
 * Shows a list of BookFile entries, distinguishing folders from files that may be imported. Each
 * row is inflated once, with a holder cached in its tag and one ImportFileSelectListener attached
 * to its select button. Later binds only update the button's visibility, enabled and selected
 * state, and its position tag. The item's isDirectory, alreadyImported and selected flags decide
 * each row's look. A click reaches the hosting Context through the listener field, which the
 * constructor fills by casting the Context to PageDrawListener.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.PageDrawListener;
import com.calrovio.epub.reader.entity.BookFile;

import java.util.ArrayList;

public class ImportFileAdapter extends BaseAdapter {

    private Context context;
	private LayoutInflater inflater;
	private ArrayList items = new ArrayList();

    /**
     * Read directly by ImportFileSelectListener. The Context passed in must implement
     * PageDrawListener, or construction fails with ClassCastException.
     */
    PageDrawListener listener;


	public ImportFileAdapter(Context context, ArrayList  item_list) {

        this.context = context;
        this.listener = (PageDrawListener) context;

		this.items = item_list;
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

		// Elements must be BookFile; the cast fails for anything else.
		BookFile item = (BookFile) getItem(position);

		ImportFileViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_cell_import_file_list, null);
            holder = new ImportFileViewHolder(this);

            holder.folderIcon = (ImageView) convertView.findViewById(R.id.icon_import_folder);
            holder.epubIcon = (ImageView) convertView.findViewById(R.id.icon_import_epub);
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
            holder.fileDate = (TextView) convertView.findViewById(R.id.file_date);
            holder.selectButton = (ImageView)convertView.findViewById(R.id.select_button);
            // Attached once per inflated row, not on every bind. The listener reads the position
            // from the button's tag at click time, so that tag must be kept current by the binding
            // below.
            holder.selectButton.setOnClickListener(new ImportFileSelectListener(this));
            convertView.setTag(holder);

        } else {
            holder = (ImportFileViewHolder) convertView.getTag();
        }

        // folder entry
        if ( item.isDirectory == 1 ) {
            holder.folderIcon.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the hidden icon's space in the layout, unlike the GONE used for the
            // size and the button.
            holder.epubIcon.setVisibility(View.INVISIBLE);
            // Folder names and dates are re-enabled because a recycled row may have held a
            // greyed-out file.
            holder.fileName.setEnabled(true);
            holder.fileSize.setVisibility(View.GONE);
            holder.fileDate.setEnabled(true);
            // Folders hide the select button, so a folder row offers nothing to select.
            holder.selectButton.setVisibility(View.GONE);
        } else {
            holder.folderIcon.setVisibility(View.INVISIBLE);
            holder.epubIcon.setVisibility(View.VISIBLE);
            holder.fileSize.setVisibility(View.VISIBLE);
            holder.selectButton.setVisibility(View.VISIBLE);
            // Already imported files and files with selected 2 are greyed out and cannot be
            // selected. Their select button tag is not updated.
            if ( item.alreadyImported == 1 ) {
                holder.epubIcon.setSelected(false);
                holder.epubIcon.setEnabled(false);
                holder.fileName.setEnabled(false);
                holder.fileSize.setEnabled(false);
                holder.fileDate.setEnabled(false);
                holder.selectButton.setSelected(false);
                holder.selectButton.setEnabled(false);
            }
            else if ( item.selected == 2 ) {
                holder.epubIcon.setSelected(false);
                holder.epubIcon.setEnabled(false);
                holder.fileName.setEnabled(false);
                holder.fileSize.setEnabled(false);
                holder.fileDate.setEnabled(false);
                holder.selectButton.setSelected(false);
                holder.selectButton.setEnabled(false);
            } else {
                // Selectable file: selected 0 shows the icon and button unselected, 1 selected.
                holder.epubIcon.setEnabled(true);
                holder.fileName.setEnabled(true);
                holder.fileSize.setEnabled(true);
                holder.fileDate.setEnabled(true);
                holder.selectButton.setEnabled(true);
                // Only selectable files get a fresh tag, and ImportFileSelectListener reports this
                // position on click.
                holder.selectButton.setTag(position);
                // Other selected values keep whatever selection state the recycled row had.
                if (item.selected == 0) {
                    holder.epubIcon.setSelected(false);
                    holder.selectButton.setSelected(false);
                }
                else if (item.selected == 1) {
                    holder.epubIcon.setSelected(true);
                    holder.selectButton.setSelected(true);
                }
            }
        }


        holder.fileName.setText(item.fileName);
        holder.fileSize.setText(item.fileSize);

        // fileDate must not be null. An empty date is shown as-is, so no bare "()" appears.
        // Otherwise it is wrapped, e.g. "abc" becomes "(abc)".
        if(item.fileDate.isEmpty()) {
            holder.fileDate.setText(item.fileDate);
        }else {
            holder.fileDate.setText("(" + item.fileDate + ")");
        }

		return convertView;
	}
}
