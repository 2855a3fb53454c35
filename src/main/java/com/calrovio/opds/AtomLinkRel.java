/*
 * Enumerates the plain Atom link relations, each carrying the exact rel string that
 * LinkTypeLookup.parseLinkRel compares against; UNDEFINED marks an unrecognised value.
 */
package com.calrovio.opds;

import com.calrovio.mime.RelationType;

public enum AtomLinkRel implements RelationType {
	UNDEFINED("undefined"),
	ALTERNATE("alternate"),
	RELATED("related"),
	SELF("self"),
	START("start"),
	FIRST("first"),
	LAST("last"),
	PREVIOUS("previous"),
	NEXT("next"),
	SUBSECTION("subsection"),
	UP("up"),
	ENCLOSURE("enclosure"),
	VIA("via"),
	SEARCH("search");
	
	public final String relName;
	
	AtomLinkRel(final String relName) {this.relName = relName;}
}
