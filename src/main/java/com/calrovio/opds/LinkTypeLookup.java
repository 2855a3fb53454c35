/*
 * Maps raw type and rel attribute strings to media and relation enums, first through the general
 * media type lookup and then through the Atom-specific names; OpdsLinkTypeLookup builds on both
 * methods.
 */
package com.calrovio.opds;

import com.calrovio.mime.MediaType;
import com.calrovio.mime.MediaTypeLookup;
import com.calrovio.mime.MediaTypeState;
import com.calrovio.mime.RelationType;

public final class LinkTypeLookup {

	public static final MediaType parseContentType(final String string) {
		MediaType type = MediaTypeLookup.lookup(string);
		// When the general lookup reports UNDEFINED, the bare names "text", "html" and "xhtml" are
		// tried case-sensitively, and any other string stays UNDEFINED; a NONE result is turned
		// into TEXT instead.
		if(type == MediaTypeState.UNDEFINED) {
			if(string.equals(ContentType.TEXT.typeName))
				type = ContentType.TEXT;
			else if(string.equals(ContentType.HTML.typeName))
				type = ContentType.HTML;
			else if(string.equals(ContentType.XHTML.typeName))
				type = ContentType.XHTML;
		} else if(type == MediaTypeState.NONE) {
			type = ContentType.TEXT;
		}
		return type;
	}

	public static final RelationType parseLinkRel(final String string) {
		RelationType rel = AtomLinkRel.UNDEFINED;
		// Matching is exact and case-sensitive, so "next" gives NEXT while "Next" falls through to
		// UNDEFINED; null and empty both give ALTERNATE, so callers never get UNDEFINED for them.
		if(string == null || string.isEmpty()) {
			// a missing rel means "alternate"
			rel = AtomLinkRel.ALTERNATE;
		} else if(string.equals(AtomLinkRel.ALTERNATE.relName)) {
			rel = AtomLinkRel.ALTERNATE;
		} else if(string.equals(AtomLinkRel.RELATED.relName)) {
			rel = AtomLinkRel.RELATED;
		} else if(string.equals(AtomLinkRel.SELF.relName)) {
			rel = AtomLinkRel.SELF;
		} else if(string.equals(AtomLinkRel.START.relName)) {
			rel = AtomLinkRel.START;
		} else if(string.equals(AtomLinkRel.FIRST.relName)) {
			rel = AtomLinkRel.FIRST;
		} else if(string.equals(AtomLinkRel.LAST.relName)) {
			rel = AtomLinkRel.LAST;
		} else if(string.equals(AtomLinkRel.PREVIOUS.relName)) {
			rel = AtomLinkRel.PREVIOUS;
		} else if(string.equals(AtomLinkRel.NEXT.relName)) {
			rel = AtomLinkRel.NEXT;
		} else if(string.equals(AtomLinkRel.SUBSECTION.relName)) {
			rel = AtomLinkRel.SUBSECTION;
		} else if(string.equals(AtomLinkRel.UP.relName)) {
			rel = AtomLinkRel.UP;
		} else if(string.equals(AtomLinkRel.ENCLOSURE.relName)) {
			rel = AtomLinkRel.ENCLOSURE;
		} else if(string.equals(AtomLinkRel.VIA.relName)) {
			rel = AtomLinkRel.VIA;
		} else if(string.equals(AtomLinkRel.SEARCH.relName)) {
			rel = AtomLinkRel.SEARCH;
		}
		return rel;
	}
}
