/*
 * Callbacks an entry list uses to reach its host: one opens a tapped entry, the other supplies the
 * Atom document to display.
 */
package com.calrovio.epub.opds.view;

import com.calrovio.epub.reader.entity.EntityOpdsCatalogEntryInfo;
import com.calrovio.atom.AtomDocument;

public interface CatalogListener {
    void openEntry(EntityOpdsCatalogEntryInfo info);

    AtomDocument currentCatalog();
}
