/*
 * Holds only a back-reference to its WriteBookSyncsData and defines no behaviour.
 */
package com.calrovio.epub.store.data;

public class WriteBookSyncsCallback {

    final WriteBookSyncsData owner;

    public WriteBookSyncsCallback(WriteBookSyncsData owner) {
        this.owner = owner;
    }

}
