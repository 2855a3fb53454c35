/*
 * Placeholder CatalogListener that ignores openEntry and returns null from currentCatalog.
 * EntryListFragment uses it whenever no activity is attached.
 */
package com.calrovio.epub.opds.view;

import com.calrovio.epub.reader.entity.EntityOpdsCatalogEntryInfo;
import com.calrovio.atom.AtomDocument;

class NoOpEntryListener implements CatalogListener {

    @Override
    public void openEntry(EntityOpdsCatalogEntryInfo info) {
    }

    @Override
    public AtomDocument currentCatalog() {
        return null;
    }
}
