/*
 * Request inputs for ReadBookSyncsData; allBooks starts true, so bookId matters only after a
 * caller sets it false.
 */
package com.calrovio.epub.store.data;

public class ReadBookSyncsParams {

    final ReadBookSyncsData owner;
    public String id;
    public String deviceId;
    public String bookId;
    public boolean allBooks;

    public ReadBookSyncsParams(ReadBookSyncsData owner) {
        this.owner = owner;
        this.allBooks = true;
    }

}
