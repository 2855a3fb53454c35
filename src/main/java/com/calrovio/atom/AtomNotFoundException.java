package com.calrovio.atom;

/**
 * Checked exception for input that parses as neither a feed nor an entry, thrown by
 * AtomDocument.parse.
 */
public class AtomNotFoundException extends Exception
{
	public AtomNotFoundException()
	{
		super("The atom document was not found...");
	}
}
