/*
 * Applies a page from FeedLoader to the adapter: the paging entry at the front or the end is
 * replaced with pendingEntries, and previousPos and nextPos are recomputed.
 */
package com.calrovio.epub.reader.adapter;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.entity.EntityOpdsCatalogEntryInfo;

class EntryPageHandler extends Handler {
	final EntryListAdapter $;

	EntryPageHandler(EntryListAdapter $) {
		this.$ = $;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		//previous paging
		case 1369:
		{
			$.entries.remove(0);
			$.entries.addAll(0, $.pendingEntries);
			// previousPos is 0 here, so this is the last inserted index: four pending entries give
			// 3, which onPageRequested receives after the refresh.
			int	nextBasePos = $.previousPos + $.pendingEntries.size() - 1;
			int	basePos = $.entries.size();
			if($.pendingEntries.get(0).isNew == true) {
				$.previousPos = 0;
			}
			else {
				$.previousPos = -1;
			}
			if ($.nextPos != -1) {
				$.nextPos = basePos - 1;
			}
			$.loader.renewExecutor();
			$.notifyDataSetChanged();
			$.pagingListener.onPageRequested(nextBasePos);
			break;
		}
		//next paging
		case 9631:
		{
			int	pageOffset = $.entries.size() - 1;
			$.entries.remove(pageOffset);
			$.entries.addAll(pageOffset, $.pendingEntries);
			// Example: [P, a, b, N] with pending [c, d, N2] becomes [P, a, b, c, d, N2]. With
			// isNew set on N2, nextPos becomes 5.
			int basePos = $.entries.size();
			if ($.previousPos != -1) {
				$.previousPos = 0;
			}
			{
				int size = $.pendingEntries.size();
				if (size <= 0) {
					$.nextPos = -1;
				} else {
					EntityOpdsCatalogEntryInfo entry = $.pendingEntries.get(size - 1);
					if (entry.isNew == true) {
						if (size == 1) {
							// Only the paging placeholder came back: drop it
							$.entries.remove(entry);
							$.nextPos = -1;
						} else {
							$.nextPos = basePos - 1;
						}
					} else {
						$.nextPos = -1;
					}
				}
			}
			$.notifyDataSetChanged();
			$.loader.renewExecutor();
			break;
		}
		default:
			break;
		}
		// Runs for every message, so a later scroll can request again.
		$.pendingEntries.clear();
		$.loading = false;
	}
}
