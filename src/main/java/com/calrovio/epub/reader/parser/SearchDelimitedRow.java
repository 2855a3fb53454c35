package com.calrovio.epub.reader.parser;

import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits one part of a SearchDelimitedText into fields on the owner's field separator.
 */
public class SearchDelimitedRow {

	final SearchDelimitedText owner;

	private int count;
	private String[] parts;

	public SearchDelimitedRow(SearchDelimitedText owner, String text)
	{
		this.owner = owner;
		this.count = 0;

		// Count the number of fieldSeparators in text
		Matcher m = Pattern.compile(owner.fieldSeparator).matcher(text);
		int offset = 0;
		int hits = 0;
		while (m.find(offset))
		{
			++hits;
			offset = m.end();
		}
		m.reset();

		// If there are no before-separator hits, then there are no columns
		if (hits == 0)
		{
			// Without ";" the whole text becomes the single part, and count stays 0.
			parts = new String[] { text };
		}
		else
		{
			// Split into row strings using fieldSeparator as delimiter
			this.count = hits + 1;
			// For example, "a;b;" gives ["a","b",""] with count 3.
			this.parts = text.split(owner.fieldSeparator, this.count);
		}
	}

	public String getPart(int index)
	{
		return this.parts[index];
	}

	public int getPartInt(int index)
	{
		return ReaderUtil.parseIntOrZero(parts[index]);
	}
}
