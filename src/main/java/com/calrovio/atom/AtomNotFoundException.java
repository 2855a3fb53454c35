package com.calrovio.atom;

/**
 * Checked exception for input that parses as neither a feed nor an entry. AtomDocument.parse
 * throws it without declaring it.
 */
public class AtomNotFoundException extends Exception
{
	public AtomNotFoundException()
	{
		super("The atom document was not found...");
	}
}
