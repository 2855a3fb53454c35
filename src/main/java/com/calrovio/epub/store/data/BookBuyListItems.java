/*
 * Holds an untyped list owned by a BookBuyListData, created empty in the constructor.
 */
package com.calrovio.epub.store.data;

import java.util.ArrayList;

public class BookBuyListItems {

    final BookBuyListData owner;
    public ArrayList items;

    public BookBuyListItems(BookBuyListData owner) {
        this.owner = owner;
        this.items = new ArrayList();
    }

}
