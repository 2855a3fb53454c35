/*
 * Keeps the table of contents screen in step with pagination and closing broadcasts. A "page" or
 * "spine_pagenation_completed" broadcast reloads all six tabs: table of contents, bookmarks, pens,
 * memos, images and tables. Each tab is cleared, loaded, marked as loaded and has its adapter
 * notified. A finish broadcast closes the screen, completion shows a toast, and a MathML progress
 * broadcast updates the first unfinished TOC row.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.TocItem;
import com.calrovio.epub.reader.util.DialogUtil;

class TocListBroadcastReceiver extends BroadcastReceiver {
    final TocList list;

    TocListBroadcastReceiver(TocList list) {
        super();
        this.list = list;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Either pagination action triggers the same full reload; any action not listed here is
        // ignored.
        if (action.equals("page") || action.equals("spine_pagenation_completed")) {
            // Reload every tab once pagination data has changed
            list.tocItems.clear();
            // The emptied tocItems list is passed to findTocIndex together with the previous
            // currentTocIndex and "99", and the returned index becomes the new currentTocIndex.
            list.currentTocIndex = list.tocLoader.findTocIndex(list.tocItems, list.bookInfo, list.pageNumber, list.currentTocIndex, "99");
            list.addSectionHeaders();
            list.tocLoaded = true;
            list.markCurrentTocItem();
            list.tocAdapter.notifyDataSetChanged();
            // Each list is cleared just before its loader is called, so a reload never leaves
            // duplicates from the earlier load.
            list.bookMarkItems.clear();
            list.bookMarkLoader.addBookToList(list.bookMarkItems, list.bookInfo);
            list.bookMarksLoaded = true;
            list.bookMarkAdapter.notifyDataSetChanged();
            list.penItems.clear();
            list.penLoader.insertBookmarks(list.penItems, list.bookInfo);
            list.penItemsLoaded = true;
            list.penAdapter.notifyDataSetChanged();
            // memoItems is cleared and passed to penLoader.deleteBookmarks, the same loader object
            // used for pens.
            list.memoItems.clear();
            list.penLoader.deleteBookmarks(list.memoItems, list.bookInfo);
            list.memoItemsLoaded = true;
            list.memoAdapter.notifyDataSetChanged();
            // The same imgLoader.loadTags call serves two tabs: 1 fills imgItems and 2 fills
            // tableItems.
            list.imgItems.clear();
            list.imgLoader.loadTags(list.imgItems, list.bookInfo, 1);
            list.imgItemsLoaded = true;
            list.imgAdapter.notifyDataSetChanged();
            list.tableItems.clear();
            list.imgLoader.loadTags(list.tableItems, list.bookInfo, 2);
            list.tableItemsLoaded = true;
            list.tableAdapter.notifyDataSetChanged();
        } else if (action.equals("toc_finish")) {
            list.finishCancelled();
        } else if (action.equals("pagenation_completed")) {
            DialogUtil.showLongToastText(list.context, list.context.getString(R.string.pagination_completed));
        } else if (action.equals("pagenation_mathml_changed")) {
            // An index of -1 means every TOC row is finished, and the broadcast is then ignored.
            int index = list.tocAdapter.findFirstUnfinishedIndex();
            if (index != -1) {
                // Missing extras default to 0, so a broadcast without them shows 0 of 0.
                int total = intent.getIntExtra("total", 0);
                int current = intent.getIntExtra("current", 0);
                // With total 40 and current 12, the row is set to distancePage 40 and page 12, so
                // its progress reads 12 of 40.
                TocItem item = (TocItem) list.tocAdapter.getItem(index);
                // In the "MathML" state TocAdapter shows page out of distancePage as the progress.
                item.completeYn = "MathML";
                item.distancePage = total;
                item.page = current;
                list.tocAdapter.notifyDataSetChanged();
            }
        }
    }
}
