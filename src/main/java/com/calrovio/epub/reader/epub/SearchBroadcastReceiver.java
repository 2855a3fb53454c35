/*
 * Updates the text search screen from search broadcasts. Each spine-finished broadcast loads that
 * spine's hits and appends them to the shared results list. The final broadcast hides the progress
 * view and shows the empty-result message only when nothing was found, and a finish broadcast
 * closes the search screen.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calrovio.epub.reader.entity.SearchResult;

import java.util.ArrayList;

class SearchBroadcastReceiver extends BroadcastReceiver {
    final TextSearchList list;

    SearchBroadcastReceiver(TextSearchList list) {
        super();
        this.list = list;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Progress stays visible and the no-result message stays hidden while spines are still
        // reporting.
        if (action.equals("end_spine_text_search")) {
            list.searchProgressLayout.setVisibility(View.VISIBLE);
            list.resultMessageText.setVisibility(View.GONE);
            // If the extra is missing, -2 is passed on to loadSearchResults.
            int spineIndex = intent.getIntExtra("br_spine_index", -2);
            // Hits are loaded into a fresh list and then appended, so results from earlier spines
            // are kept.
            ArrayList<SearchResult> searchResults = new ArrayList<>();
            list.searchHelper.loadSearchResults(list.bookInfo, searchResults, spineIndex);
            for (int i = 0; i < searchResults.size(); i++) {
                list.results.add(searchResults.get(i));
            }
            list.resultAdapter.notifyDataSetChanged();
        } else if (action.equals("end_text_search")) {
            list.searchProgressLayout.setVisibility(View.GONE);
            // With one or more results the message keeps whatever visibility it already has.
            if (list.results.size() == 0) {
                list.resultMessageText.setVisibility(View.VISIBLE);
            }
        } else if (action.equals("search_text_finish")) {
            list.closeSearch();
        }
    }
}
