/*
 * Inputs that BookBuyOneBookData encrypts into its request; a field left null is sent as an empty
 * string.
 */
package com.calrovio.epub.store.data;

public class BookBuyOneBookParams {

    final BookBuyOneBookData owner;
    public String id;
    public String deviceId;
    public String bookId;

    public BookBuyOneBookParams(BookBuyOneBookData owner) {
        this.owner = owner;
    }

}
