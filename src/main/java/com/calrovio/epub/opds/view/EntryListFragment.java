/*
 * List fragment that shows one catalog document's entries and requires its activity to implement
 * CatalogListener. Once the activity is created, it asks the listener for the current document and
 * loads it into an EntryListAdapter, which also serves as the list's scroll listener. A tap looks
 * up the adapter item at that position and hands it back through openEntry. While detached, a
 * shared no-op listener stands in, so listener is never null.
 */
package com.calrovio.epub.opds.view;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.adapter.EntryListAdapter;
import com.calrovio.epub.reader.entity.EntityOpdsCatalogEntryInfo;
import com.calrovio.atom.AtomDocument;

public class EntryListFragment extends ListFragment {

    /**
     * One shared placeholder for all instances; it ignores taps and reports no document.
     */
    private static CatalogListener defaultListener =
            new NoOpEntryListener();

    private CatalogListener listener = defaultListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AtomDocument nodeCopy = listener.currentCatalog();
        EntryListAdapter feedAdapter =
                (EntryListAdapter) getListAdapter();
        feedAdapter.setFeed(nodeCopy, true);

        ListView listView = getListView();

        listView.setOnScrollListener(feedAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast with ClassCastException when the host activity lacks the callbacks, rather
        // than failing later on the first call.
        if (!(activity instanceof CatalogListener)) {
            String message;
            message =
                    "Activity must implement " +
                            CatalogListener.class.getSimpleName();
            throw new ClassCastException(message);
        }
        listener = (CatalogListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no feed. onActivityCreated fills it, relying on onCreate having
        // already installed this adapter.
        setListAdapter(new EntryListAdapter(getActivity(), null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view =
                inflater.inflate(R.layout.fragment_opds_catalog_entry_list,
                        container, false);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Falling back to the placeholder drops the reference to the detached activity.
        listener = defaultListener;
        EntryListAdapter feedAdapter =
                (EntryListAdapter) getListAdapter();
    }

    @Override
    public void onListItemClick(ListView list, View view, int pos, long id) {
        super.onListItemClick(list, view, pos, id);
        EntryListAdapter adapter = (EntryListAdapter) getListAdapter();
        EntityOpdsCatalogEntryInfo info =
                (EntityOpdsCatalogEntryInfo) adapter.getItem(pos);
        listener.openEntry(info);
    }
}
