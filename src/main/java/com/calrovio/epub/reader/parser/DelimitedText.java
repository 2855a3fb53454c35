/*
 * Parses a compact key=value text into rows split on ';' and fields split on ','. Rows are served
 * through getRow, which builds a DelimitedRow and reuses it while the same index is requested
 * again. The no-argument constructor leaves rows null, so only getRowCount can be used on it.
 */
package com.calrovio.epub.reader.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DelimitedText {
    private String[] rows;
    String fieldSeparator;
    private String rowSeparator;
    private DelimitedRow cachedRow;
    private int splitLimit;
    private int currentIndex;
    
    public DelimitedText() {
        this.rowSeparator = ";";
        this.fieldSeparator = ",";
        this.splitLimit = 0;
        this.currentIndex = 0;
    }

    public DelimitedText(String rawValue) {
        this.rowSeparator = ";";
        this.fieldSeparator = ",";
        this.splitLimit = 0;
        this.currentIndex = 0;
        // Braces are removed and '=' becomes a field separator. For example, "{a=1;b=2;}" becomes
        // "a,1;b,2;": 2 separators, a limit of 3, and the rows "a,1", "b,2" and "".
        String rawString = rawValue.replace("=", ",").replace("{", "").replace("}", "");
        Pattern rowPattern = Pattern.compile(this.rowSeparator);
        Matcher rowMatcher = rowPattern.matcher(rawString);
        int rowCount = 0;
        int start = 0;
        while (rowMatcher.find(start)) {
            rowCount++;
            start = rowMatcher.end();
        }
        rowMatcher.reset();
        // Text with no ';' leaves rows null and splitLimit 0.
        if (rowCount != 0) {
            this.splitLimit = rowCount + 1;
            this.rows = rawString.split(this.rowSeparator, this.splitLimit);
        }
    }
    
    /**
     * Returns the separator count, splitLimit - 1. For "a,1;b,2;" that is 2, matching the rows
     * that end in ';'; any text after the last ';' is not counted.
     */
    public int getRowCount() {
        if (this.splitLimit == 0) {
            return 0;
        }
        return this.splitLimit - 1;
    }
    
    /**
     * Repeated calls with the same index return the same DelimitedRow object. rows must exist, and
     * index must lie within it.
     */
    public DelimitedRow getRow(int index) {
        if (this.cachedRow == null) {
            this.currentIndex = index;
            this.cachedRow = new DelimitedRow(this, this.rows[index]);
        } else if (this.currentIndex != index){
            this.currentIndex = index;
            this.cachedRow = new DelimitedRow(this, this.rows[index]);
        }
        
        return this.cachedRow;
    }
}
