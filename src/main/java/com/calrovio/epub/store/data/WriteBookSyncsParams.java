/*
 * Upload inputs: id is encrypted by WriteBookSyncsData, while syncData is sent unchanged.
 */
package com.calrovio.epub.store.data;

public class WriteBookSyncsParams {

    final WriteBookSyncsData owner;
    public String id;
    public String syncData;

    public WriteBookSyncsParams(WriteBookSyncsData owner) {
        this.owner = owner;
    }

}
