/*
 * Lists a book's image entries (ContentItem objects), either one per row or two per row, chosen by
 * mode. getView dispatches on mode to loadSingleView or loadDoubleView. Both reuse recycled rows
 * through a view holder, load each image on the calling thread through loadBitmap, and attach
 * checkbox listeners. Those listener clicks come back through onPagePositioned and are forwarded
 * to the hosting Context, which the constructor casts to PageDrawListener. Images load only after
 * setBookInfo has supplied the book's paths and DRM fields.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.PageDrawListener;
import com.calrovio.epub.reader.entity.ContentItem;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class ImageListAdapter extends BaseAdapter implements PageDrawListener {

	private LayoutInflater inflater;
	private Context context=null;
	private ArrayList items=new ArrayList();
    private EntityBookInfo bookInfo=null;
    private PageDrawListener listener;
    /**
     * Set to singleColumn in the constructor. getCount and getView both branch on it, and a value
     * matching neither constant gives zero rows.
     */
    private int mode;
    public final int singleColumn = 1;
    public final int doubleColumn = 2;



	public ImageListAdapter(Context context, ArrayList  imglist) {
        this.mode = singleColumn;
        this.context=context;
        // The hosting Context must implement PageDrawListener, or this cast throws
        // ClassCastException at construction.
        this.listener = (PageDrawListener) context;
		this.items = imglist;
		this.inflater = LayoutInflater.from(context);
	}


	/**
	 * Passes the book's OPF directory, EPUB file name and DRM fields from bookInfo, together with
	 * the image path, to ReaderUtil.loadCoverImage and returns the bitmap it produced. Any
	 * exception, including the one thrown when setBookInfo was never called, is swallowed and
	 * yields null, so the row shows no image.
	 */
	private Bitmap loadBitmap(String imagePath){
		//LOAD BITMAP
		Bitmap bitmap=null;

		try{
			bitmap = ReaderUtil.loadCoverImage(context,
					200, "",
					bookInfo.opfDir, 
					imagePath,
					bookInfo.epubFileName, 
					bookInfo.drmId, 
					bookInfo.drmVersion, 
					"default").bitmap;

		}catch(Exception e){
			
		}
		
		return bitmap;
	} 


    private View loadSingleView(int position, View convertView, ViewGroup parent){

        ContentItem item = (ContentItem) getItem(position);

        ImageViewHolder holder=null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_cell_img_list, null);
            holder = new ImageViewHolder(this);

            holder.tocText = (TextView) convertView.findViewById(R.id.toc_text);
            holder.pageNumber = (TextView)convertView.findViewById(R.id.page);
            holder.image = (ImageView)convertView.findViewById(R.id.image_src);

            holder.altText = (TextView)convertView.findViewById(R.id.alt_text);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.memo_sel_chk);

            convertView.setTag(holder);

        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }

        holder.tocText.setText( item.tocText );


        // The page label is "p" followed by page + distancePage, e.g. page 12 and distance 3 give
        // 15, shown as "p15".
        holder.pageNumber.setText("p"+ ReaderUtil.formatDecimal(item.page + item.distancePage,0));

        // Decoded again each time the row is bound; a null result clears any image left from a
        // recycled row.
        Bitmap bmp = loadBitmap(item.imgSrc);
        if(bmp != null) {
            holder.image.setImageBitmap(bmp);
        } else {
            holder.image.setImageDrawable(null);
        }
        holder.altText.setText(item.imgAlt);

        // checked 0 clears the box and 1 ticks it.
        if ( item.checked == 0 ) {
            holder.checkBox.setChecked(false);
        } else if ( item.checked == 1 ) {
            holder.checkBox.setChecked(true);
        }
        // checkMode 0 hides and disables the box. Any other value shows it, stores the position as
        // its tag for SingleImageCheckListener and attaches a new listener on every bind. A
        // checked value other than 0 or 1 leaves the box as the recycled row had it.
        if ( item.checkMode == 0 ) {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setEnabled(false);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setEnabled(true);
            holder.checkBox.setTag(position);
            holder.checkBox.setOnClickListener(new SingleImageCheckListener(this));
        }

        return convertView;
    }


    /**
     * Each row position maps to two items: the left one at index position*2 and the right one at
     * position*2+1. For example, row 2 shows items 4 and 5.
     */
    private View loadDoubleView(int position, View convertView, ViewGroup parent){


        ContentItem itemLeft = (ContentItem) getItem(position*2);

        ImagePairViewHolder holder=null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_cell_img_list_2ea, null);
            holder = new ImagePairViewHolder(this);

            holder.tocTextLeft = (TextView) convertView.findViewById(R.id.toc_text_left);
            holder.pageLeft = (TextView)convertView.findViewById(R.id.page_left);
            holder.imageLeft = (ImageView)convertView.findViewById(R.id.image_src_left);
            holder.altTextLeft = (TextView)convertView.findViewById(R.id.alt_text_left);
            holder.checkBoxLeft = (CheckBox) convertView.findViewById(R.id.memo_sel_chk_left);

            holder.tocTextRight = (TextView) convertView.findViewById(R.id.toc_text_right);
            holder.pageRight = (TextView)convertView.findViewById(R.id.page_right);
            holder.imageRight = (ImageView)convertView.findViewById(R.id.image_src_right);
            holder.altTextRight = (TextView)convertView.findViewById(R.id.alt_text_right);

            holder.checkBoxRight = (CheckBox) convertView.findViewById(R.id.memo_sel_chk_right);


            convertView.setTag(holder);

        } else {
            holder = (ImagePairViewHolder) convertView.getTag();
        }

        holder.tocTextLeft.setText( itemLeft.tocText );


        holder.pageLeft.setText("p"+ ReaderUtil.formatDecimal(itemLeft.page + itemLeft.distancePage,0));

        Bitmap bmpLeft = loadBitmap(itemLeft.imgSrc);
        if(bmpLeft != null) {
            holder.imageLeft.setImageBitmap(bmpLeft);
        } else {
            holder.imageLeft.setImageDrawable(null);
        }
        holder.altTextLeft.setText(itemLeft.imgAlt);

        if ( itemLeft.checked == 0 ) {
            holder.checkBoxLeft.setChecked(false);
        } else if ( itemLeft.checked == 1 ) {
            holder.checkBoxLeft.setChecked(true);
        }
        // Same checkMode handling as the single-image row, with DoubleImageLeftCheckListener as
        // the click handler.
        if ( itemLeft.checkMode == 0 ) {
            holder.checkBoxLeft.setVisibility(View.GONE);
            holder.checkBoxLeft.setEnabled(false);
        } else {
            holder.checkBoxLeft.setVisibility(View.VISIBLE);
            holder.checkBoxLeft.setEnabled(true);
            holder.checkBoxLeft.setTag(position);
            holder.checkBoxLeft.setOnClickListener(new DoubleImageLeftCheckListener(this));
        }

        // The right half is filled only when an item exists at position*2+1. With 5 items, row 2
        // needs index 5, and 5 > 5 is false, so only the left half is bound.
        if(items.size()>position*2+1) {
            ContentItem itemRight = (ContentItem) getItem(position * 2 + 1);




            holder.tocTextRight.setText(itemRight.tocText);


            holder.pageRight.setText("p" + ReaderUtil.formatDecimal(itemRight.page + itemRight.distancePage, 0));

            Bitmap bmpRight = loadBitmap(itemRight.imgSrc);
            if (bmpRight != null) {
                holder.imageRight.setImageBitmap(bmpRight);
            } else {
                holder.imageRight.setImageDrawable(null);
            }
            holder.altTextRight.setText(itemRight.imgAlt);

            if (itemRight.checked == 0) {
                holder.checkBoxRight.setChecked(false);
            } else if (itemRight.checked == 1) {
                holder.checkBoxRight.setChecked(true);
            }
            if (itemRight.checkMode == 0) {
                holder.checkBoxRight.setVisibility(View.GONE);
                holder.checkBoxRight.setEnabled(false);
            } else {
                holder.checkBoxRight.setVisibility(View.VISIBLE);
                holder.checkBoxRight.setEnabled(true);
                holder.checkBoxRight.setTag(position);
                holder.checkBoxRight.setOnClickListener(new DoubleImageRightCheckListener(this));
            }
        }

        return convertView;
    }


    /**
     * Relays a checkbox report to the hosting Context's listener. The check listeners pass the
     * tagged position as contentType and 1 or 0 for the ticked state as contentId.
     */
    @Override
    public void onPagePositioned(View pageScroller, int contentType, int contentId) {
        listener.onPagePositioned(pageScroller, contentType, contentId);
    }

	public void setBookInfo(EntityBookInfo bookInfo){
		this.bookInfo=bookInfo;
	}

    /**
     * Single mode gives one row per item. Double mode rounds up: 5 items give 5/2 = 2, plus 1 for
     * the remainder, so 3 rows.
     */
    @Override
	public int getCount() {

        int cnt = 0;
        if ( mode == singleColumn ) {
            cnt = items.size();
        } else if ( mode == doubleColumn ) {
            cnt = items.size()/2;
            if(( items.size() % 2 ) > 0 ) {cnt++;}

        }

        return cnt;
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

        if ( mode == singleColumn ) {
            convertView = loadSingleView(position,convertView,parent);
        } else if ( mode == doubleColumn ) {
            convertView = loadDoubleView(position,convertView,parent);
        }

		return convertView;

	}
}
