/*
 * Typed list of SyncRecord objects that ReadBookSyncsData fills in response order, starting empty.
 */
package com.calrovio.epub.store.data;

import java.util.ArrayList;

public class ReadBookSyncsItems {

    final ReadBookSyncsData owner;
    public ArrayList<SyncRecord> items;

    public ReadBookSyncsItems(ReadBookSyncsData owner) {
        this.owner = owner;
        this.items = new ArrayList<SyncRecord>();
    }

}
