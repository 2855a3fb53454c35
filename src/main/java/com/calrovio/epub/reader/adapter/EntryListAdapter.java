/*
 * Shows the entries of an Atom feed as list rows and pages through the feed while the user
 * scrolls. setFeed turns the feed into entries, adding one entry at each end for a previous or
 * next link, and keeps their indices in previousPos and nextPos, or -1 when absent. When such an
 * index scrolls into view, onScroll starts a FeedLoader request and sets loading. EntryPageHandler
 * later splices pendingEntries into entries and clears the flag. CoverLoader fills thumbnails
 * during getView and reports through EntryUpdateHandler, and both handlers work on this adapter's
 * package-visible fields.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.mime.RelationType;
import com.calrovio.atom.AtomDocument;
import com.calrovio.atom.EntryElement;
import com.calrovio.atom.FeedElement;
import com.calrovio.atom.LinkElement;
import com.calrovio.opds.AtomLinkRel;
import com.calrovio.opds.OpdsFeedType;
import com.calrovio.epub.opds.download.CoverLoader;
import com.calrovio.epub.opds.download.FeedLoader;
import com.calrovio.epub.reader.entity.EntityOpdsCatalogEntryInfo;
import com.calrovio.epub.reader.entity.LayoutMetrics;

import java.util.ArrayList;

public class EntryListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	/* Fields */
	EntryListAdapter self = null;	//used for internal classes

	private LayoutInflater inflater;
	private LayoutMetrics listener;
	PagingListener pagingListener;
	/**
	 * Default-constructed handlers bind to the Looper of the thread that builds the adapter, so
	 * their messages are handled there.
	 */
	private Handler pageHandler = new EntryPageHandler(this);
	private Handler updateHandler = new EntryUpdateHandler(this);
	private AtomDocument currentFeed = null;
	FeedLoader loader;
	private CoverLoader imageLoader;
	/**
	 * Set by loadPrevious and loadNext and cleared by EntryPageHandler. onScroll requests nothing
	 * while it is true.
	 */
	boolean loading = false;
	ArrayList<EntityOpdsCatalogEntryInfo> pendingEntries = new ArrayList<EntityOpdsCatalogEntryInfo>();
	/**
	 * Index of the previous-link entry, or -1. Whenever it is not -1, it is 0.
	 */
	int previousPos = 0;
	/**
	 * Index of the next-link entry, or -1. Whenever it is not -1, it is the last index of entries.
	 */
	int nextPos = 0;
	ArrayList<EntityOpdsCatalogEntryInfo> entries = new ArrayList<EntityOpdsCatalogEntryInfo>();
	
	/* Ctors and Dtor */	
	public EntryListAdapter(Context context, AtomDocument feed) {
		if (context instanceof PagingListener == false) {
			throw new ClassCastException("Context must implement " + PagingListener.class.getSimpleName());
		}
		
		self = this;
		pagingListener = (PagingListener)context;
		// setFeed runs before inflater, loader and imageLoader are assigned. With notify false it
		// uses none of them.
		setFeed(feed, false);
		inflater = LayoutInflater.from(context);
		loader = new FeedLoader(pageHandler);
		imageLoader = new CoverLoader(context, updateHandler);
	}
	
	/* Methods */
	private EntityOpdsCatalogEntryInfo createEntryInfo(String feedId, LinkElement link) {
		EntityOpdsCatalogEntryInfo	entry = null;
		
		if(link != null) {
			RelationType	relation = link.getRelation();
			if((relation == AtomLinkRel.PREVIOUS) || (relation == AtomLinkRel.NEXT)) {
				entry = new EntityOpdsCatalogEntryInfo(feedId, link.getHref(), link.getType(), relation);
			}
		}
		
		return entry;
	}
	
	/**
	 * Bitmaps are recycled before the entries are dropped, so nothing else may still draw them
	 * afterwards.
	 */
	private void recycleEntries() {
		for (EntityOpdsCatalogEntryInfo entry : entries) {
			if (entry.coverBitmap != null) {
				entry.coverBitmap.recycle();
				entry.coverBitmap = null;
			}
		}
		entries.clear();
	}
	
	private void loadPrevious() {
		// Index 0 holds the previous-link entry, since onScroll calls this only while previousPos
		// is 0. The loader gets that entry along with pendingEntries.
		EntityOpdsCatalogEntryInfo	entry = entries.get(0);
		loader.loadAdjacentFeed(entry, pendingEntries);
		loading = true;
	}
	
	private void loadNext() {
		int size = entries.size();
		EntityOpdsCatalogEntryInfo	entry = entries.get(size - 1);
		loader.loadAdjacentFeed(entry, pendingEntries);
		loading = true;
	}

	public void setFeed(AtomDocument feed, boolean notify) {
		// A null feed, or a root that is not a FeedElement, only recycles and clears entries.
		// previousPos and nextPos keep their old values in that case.
		if ((feed != null) && (feed.element instanceof FeedElement)) {
			FeedElement	feedElement = (FeedElement)feed.element;
			ArrayList<EntryElement>	temp = feedElement.entries;
			previousPos = 0;
			nextPos = 0;
			// Matching is by equal coverUrl, and the last match wins. The new list is built apart
			// because the loop still reads the old one. No bitmap is recycled on this path.
			if (currentFeed != null && currentFeed.url.equals(feed.url)) {
				// Same feed: keep the cover bitmaps already loaded for matching entries
				ArrayList<EntityOpdsCatalogEntryInfo>	entruies = new ArrayList<EntityOpdsCatalogEntryInfo>();
				EntityOpdsCatalogEntryInfo	entry = createEntryInfo(feed.url, feedElement.getPreviousLink());
				if(entry != null) {
					entruies.add(entry);
				}
				else {
					previousPos = -1;
				}
				for (EntryElement entryElement : temp) {
					EntityOpdsCatalogEntryInfo	newEntry = new EntityOpdsCatalogEntryInfo(feed.url, entryElement);
					for (EntityOpdsCatalogEntryInfo oldEntry : entries) {
						if (newEntry.coverUrl.equals(oldEntry.coverUrl)) {
							newEntry.coverBitmap = oldEntry.coverBitmap;
						}
					}
					entruies.add(newEntry);
				}
				entry = createEntryInfo(feed.url, feedElement.getNextLink());
				if(entry != null) {
					entruies.add(entry);
				}
				else {
					nextPos = -1;
				}
				entries.clear();
				entries.addAll(entruies);
			}
			else {
				recycleEntries();
				EntityOpdsCatalogEntryInfo	entry = createEntryInfo(feed.url, feedElement.getPreviousLink());
				if(entry != null) {
					entries.add(entry);
				}
				else {
					previousPos = -1;
				}
				for (EntryElement entryElement : temp) {
					EntityOpdsCatalogEntryInfo	newEntry = new EntityOpdsCatalogEntryInfo(feed.url, entryElement);
					entries.add(newEntry);
				}
				entry = createEntryInfo(feed.url, feedElement.getNextLink());
				if(entry != null) {
					entries.add(entry);
				}
				else {
					nextPos = -1;
				}
			}
			// Example: a feed with both links and three entries gives [previous, e1, e2, e3,
			// next], so previousPos is 0 and nextPos is 4. Without a previous link it gives [e1,
			// e2, e3, next], with previousPos -1 and nextPos 3.
			int size = entries.size();
			if (size > 0) {
				if (previousPos != -1) {
					previousPos = 0;
				}
				if (nextPos != -1) {
					nextPos = size - 1;
				}
			} else {
				previousPos = -1;
				nextPos = -1;
			}
			
		} else {
			recycleEntries();
		}
		if (notify) {
			notifyDataSetChanged();
		}
	}
	
	public void setListener(LayoutMetrics listener) {
		this.listener = listener;
	}
	
	/* Overrides */
	// (non-Javadoc)
	// @see android.widget.Adapter#getCount()
	@Override
	public int getCount() {
		return entries.size();
	}

	// (non-Javadoc)
	// @see android.widget.Adapter#getItem(int)
	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	// (non-Javadoc)
	// @see android.widget.Adapter#getItemId(int)
	@Override
	public long getItemId(int position) {
		return position;
	}

	// (non-Javadoc)
	// @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		EntityOpdsCatalogEntryInfo entry = entries.get(position);
		EntryViewHolder viewHolder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_opds_catalog_entry_list, null);
			viewHolder = new EntryViewHolder(this);
			viewHolder.icon = (ImageView)convertView.findViewById(R.id.icon_subsection);
			viewHolder.thumbnailFrame = (FrameLayout)convertView.findViewById(R.id.thumbnail_frame);
			viewHolder.thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
			viewHolder.title = (TextView)convertView.findViewById(R.id.entry_title);
			viewHolder.authors = (TextView)convertView.findViewById(R.id.entry_authors);
			viewHolder.summary = (TextView)convertView.findViewById(R.id.entry_summary);
			viewHolder.contentsLayout = (LinearLayout)convertView.findViewById(R.id.list_contents);
			viewHolder.loadingLayout = (LinearLayout)convertView.findViewById(R.id.entry_loading_progress);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (EntryViewHolder)convertView.getTag();
		}
		
		// Entries with isNew set show only the loading layout, and their contents are not bound.
		if(entry.isNew == true) {
			viewHolder.contentsLayout.setVisibility(View.GONE);
			viewHolder.loadingLayout.setVisibility(View.VISIBLE);
			convertView.setFocusable(true);
		}
		else
		{
			viewHolder.contentsLayout.setVisibility(View.VISIBLE);
			viewHolder.loadingLayout.setVisibility(View.GONE);
			convertView.setFocusable(false);
			
			// A subsection row needs a non-empty extra and a kind other than ENTRY. Only such rows
			// hide authors and may fall back to the icon.
			boolean isSubsection = !entry.extra.isEmpty() && (entry.kind != OpdsFeedType.ENTRY);
			
			viewHolder.title.setText(Html.fromHtml(entry.title));
			viewHolder.authors.setText(Html.fromHtml(entry.authors));
			viewHolder.summary.setText(Html.fromHtml(entry.summary));
	
			if (isSubsection) {
				viewHolder.authors.setVisibility(View.GONE);
				
				// coverUrl becomes empty once EntryUpdateHandler reports a failed cover, so the
				// next bind shows the icon.
				if ((entry.coverBitmap == null) && (entry.coverUrl.isEmpty())) {	// No thumbnail
					viewHolder.icon.setVisibility(View.VISIBLE);
					viewHolder.thumbnailFrame.setVisibility(View.GONE);
				} else {
					viewHolder.icon.setVisibility(View.GONE);
					viewHolder.thumbnailFrame.setVisibility(View.VISIBLE);
					imageLoader.loadThumbnail(entry, viewHolder.thumbnail, listener);
				}
				
			} else {
				viewHolder.authors.setVisibility(View.VISIBLE);
				
				viewHolder.thumbnailFrame.setVisibility(View.VISIBLE);
				viewHolder.icon.setVisibility(View.GONE);
				imageLoader.loadThumbnail(entry, viewHolder.thumbnail, listener);
			}
		}
		
		return convertView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// visibleLast is one past the last visible index. Example: firstVisibleItem 10 and
		// visibleItemCount 5 give 15, so a next entry at index 15, just below the screen, already
		// starts loadNext.
		int	visibleLast = firstVisibleItem + visibleItemCount;
		if(loading == false) {
			if(previousPos != -1) {
		        if ((firstVisibleItem <= previousPos) && (visibleLast >=previousPos)) {
		        	loadPrevious();
		        }
			}
			if(nextPos != -1) {
		        if ((firstVisibleItem <= nextPos) && (visibleLast >= nextPos)) {
		        	loadNext();
		        }
			}
		}
	}
}
