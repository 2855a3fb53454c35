/*
 * Splits one row of a DelimitedText into fields, using the owner's fieldSeparator as a regular
 * expression, and keeps the raw row text alongside. The typed getters return the field at an
 * index, falling back to an empty string or zero when the index is past the last field.
 */
package com.calrovio.epub.reader.parser;

import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DelimitedRow {
    private String[] fields;
    private int splitLimit;
    /**
     * Read only in the constructor, to get the separator.
     */
    final DelimitedText owner;
    private String rawValue;
    
    public DelimitedRow(DelimitedText owner, String rowString) {
        this.owner = owner;
        this.splitLimit = 0;
        this.rawValue = rowString;
        Pattern pattern = Pattern.compile(owner.fieldSeparator);
        Matcher matcher = pattern.matcher(rowString);
        int fieldCount = 0;
        int start = 0;
        // Counting separator matches first lets split use a limit of matches + 1, which keeps
        // trailing empty fields. For example, "a,b," has 2 matches, so the limit is 3 and the
        // fields are "a", "b" and "". A plain split would drop the last one.
        while (matcher.find(start)) {
            fieldCount++;
            start = matcher.end();
        }
        matcher.reset();
        // With no separator, the whole row is one field, so an empty row gives a single empty
        // field.
        if (fieldCount == 0) {
            this.fields = new String[] { rowString };
        } else {
            this.splitLimit = fieldCount + 1;
            this.fields = rowString.split(owner.fieldSeparator, this.splitLimit);
        }
    }

    public String getRawValue() {
        return this.rawValue;
    }
    
    public String getString(int index) {
        // an index past the last field yields an empty string
        if (index >= this.fields.length) {
            return "";
        }
        return this.fields[index];
    }

    public int getInt(int index) {
        // index must not be negative; a past-the-end index gives 0 here, as getString gives "".
        if (index >= this.fields.length) {
            return 0;
        }
        return ReaderUtil.parseIntOrZero(this.fields[index]);
    }

    public long getLong(int index) {
        if (index >= this.fields.length) {
            return 0;
        }
        return ReaderUtil.parseLongOrZero(this.fields[index]);
    }
    
    public float getFloat(int index) {
        if (index >= this.fields.length) {
            return 0.0f;
        }
        return ReaderUtil.parseFloatOrZero(this.fields[index]);
    }
}
