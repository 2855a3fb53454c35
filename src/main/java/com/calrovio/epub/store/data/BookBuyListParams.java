/*
 * Inputs for BookBuyListData's request; a field left null is sent as an empty string.
 */
package com.calrovio.epub.store.data;

public class BookBuyListParams {

    final BookBuyListData owner;
    public String id;
    public String deviceId;
    public String bookId;

    public BookBuyListParams(BookBuyListData owner) {
        this.owner = owner;
    }

}
