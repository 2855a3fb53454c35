/*
 * Drives the FixedTocList from broadcasts: "fixed_page" rebuilds both the page and chapter lists,
 * "fixed_toc_finish" closes without a selection, and "fixed_toc_change" switches tabs.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.compassmedia.epub.reader.app.R;

class TocBroadcastReceiver extends BroadcastReceiver {
    final FixedTocList concern;

    TocBroadcastReceiver(FixedTocList list) {
        concern = list;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("fixed_page")) {
            // 回收掉前页面时载入的BMP
            concern.recycleBitmaps();
            concern.pageItems.clear();
            // pageItems is cleared first, so the loader fills an empty list; pageLoaded and
            // chapterLoaded are set once each reload returns.
            concern.tocLoader.loadSpreadList(concern.pageItems, concern.bookInfo, concern.pageMode);
            concern.pageLoaded = true;
            // pageMode 2 refreshes thumbnailAdapter and 1 refreshes pageListAdapter; any other
            // value refreshes neither.
            if (concern.pageMode == 2) {
                concern.thumbnailAdapter.notifyDataSetChanged();
            }
            else if (concern.pageMode == 1) {
                concern.pageListAdapter.notifyDataSetChanged();
            }
            concern.chapterItems.clear();
            concern.tocLoader.loadTocList(concern.chapterItems, concern.bookInfo, concern.pageNumber, concern.currentIndex);
            concern.chapterLoaded = true;
            concern.chapterAdapter.notifyDataSetChanged();
            concern.dismissDialogs();
        } else if (action.equals("fixed_toc_finish")) {
            concern.dismissDialogs();
            concern.closeWithoutSelection();
        } else if (action.equals("fixed_toc_change")) {
            // A missing extra defaults to 2, the page tab; kinds other than 1 and 2 do nothing.
            int tocKind = intent.getIntExtra("fixed_toc_kind", 2);
            if(tocKind == 1){
                concern.updateTabSelection(R.id.toc_btn);
                concern.showChapterTab();
            }
            else if(tocKind == 2){
                concern.updateTabSelection(R.id.toc_shelf_btn);
                concern.showPageTab();
            }
        }
    }
}
