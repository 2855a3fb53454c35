/*
 * Holds an untyped list owned by a BookBuyOneBookData; it starts empty and nothing here fills it.
 */
package com.calrovio.epub.store.data;

import java.util.ArrayList;

public class BookBuyOneBookItems {

    final BookBuyOneBookData owner;
    public ArrayList items;

    public BookBuyOneBookItems(BookBuyOneBookData owner) {
        this.owner = owner;
        this.items = new ArrayList();
    }

}
