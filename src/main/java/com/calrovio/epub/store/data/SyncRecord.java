package com.calrovio.epub.store.data;

/**
 * One sync record (bookmark, highlight, memo or removal) as sent and received in the booksyncs XML.
 * The fields after gubn are data1..data10 in BookSyncXmlWriter order. All values are text.
 */
public class SyncRecord {

    final ReadBookSyncsData owner;

    public String bookId = "";
    public String createDate = "";
    public String sourceDate = "";
    /** "01" bookmark, "02" highlight, "03" memo, "04" removal. */
    public String kind = "";
    /** "A" add, "U" update, "D" delete. */
    public String gubn = "";

    public String spineIndex = "";
    public String anchorNodeId = "";
    public String anchorOffset = "";
    public String focusNodeId = "";
    public String focusOffset = "";
    public String tocText = "";
    public String selectionText = "";
    public String memoText = "";
    public String keyword = "";
    /** COL_2 of the pen row. */
    public String col2 = "";

    public SyncRecord(ReadBookSyncsData owner) {
        this.owner = owner;
    }

}
