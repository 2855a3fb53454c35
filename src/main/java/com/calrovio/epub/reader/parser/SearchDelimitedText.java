package com.calrovio.epub.reader.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits text on "=" into parts; each part is then split into fields by SearchDelimitedRow.
 */
public class SearchDelimitedText {

	private String pairSeparator;
	/**
	 * Left package-private so SearchDelimitedRow can read it.
	 */
	String fieldSeparator;

	private int count;
	private String[] parts;

	public SearchDelimitedText()
	{
		pairSeparator = "=";
		fieldSeparator = ";";
		this.count = 0;
		index = 0;
	}

	public SearchDelimitedText(String text)
	{
		pairSeparator = "=";
		fieldSeparator = ";";
		this.count = 0;
		index = 0;

		// Count the number of pairSeparators in text
		Matcher m = Pattern.compile(pairSeparator).matcher(text);
		int offset = 0;
		int hits = 0;
		while (m.find(offset))
		{
			++hits;
			offset = m.end();
		}
		m.reset();

		// If there are no before-separator hits, then there are no pairs...
		if (hits == 0) return;
		// Split into row strings using pairSeparator as delimiter
		count = hits + 1;
		// The limit of hits+1 keeps trailing empty parts. For example, "a=b=" gives ["a","b",""],
		// count 3, and getCount() 2.
		parts = text.split(pairSeparator, count);
	}

	public int getCount()
	{
		// Equals the number of "=" found, which is one less than the number of parts.
		return this.count == 0 ? 0 : this.count-1;
	}

	private int index;
	private SearchDelimitedRow row;

	// The last requested row is cached
	public SearchDelimitedRow getRow(int index)
	{
		// parts is set only when the text contains "=". Rows are cached by index alone.
		if (row == null)
		{
			this.index = index;
			row = new SearchDelimitedRow(this, parts[index]);
		}
		else
		{
			if (this.index != index)
			{
				this.index = index;
				row = new SearchDelimitedRow(this, parts[index]);
			}
		}

		return row;
	}
}
