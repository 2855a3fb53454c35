/*
 * Extends LinkTypeLookup with OPDS rules: each method first tries the plain Atom parse and only
 * when that reports UNDEFINED splits the string itself to recognise OPDS feed media types or OPDS
 * and Stanza link relations. Input matching none of them comes back as UNDEFINED.
 */
package com.calrovio.opds;

import com.calrovio.mime.ApplicationType;
import com.calrovio.mime.MediaType;
import com.calrovio.mime.MediaTypeState;
import com.calrovio.mime.RelationType;

public final class OpdsLinkTypeLookup {

	public static final MediaType parseFeedType(final String string) {

		MediaType type = LinkTypeLookup.parseContentType(string);
		// The string must be the Atom type, ";", then either exactly "profile=opds-catalog" for
		// FEED or two parameters in fixed order: "type=entry;profile=opds-catalog" gives ENTRY,
		// and "profile=opds-catalog;kind=navigation" or "profile=opds-catalog;kind=acquisition"
		// give the feed kinds. Whitespace around each part is trimmed but comparison is
		// case-sensitive, and reversed order or a third parameter leaves UNDEFINED.
		if(type == MediaTypeState.UNDEFINED) {
			final int strLen = string.length();
			// Search for application/atom+xml
			final int sepPos1 = string.indexOf(";");
			if(sepPos1 >= 0) {
				final String substr1 = string.substring(0, sepPos1).trim();
				// check for application/atom+xml
				if(substr1.equals(ApplicationType.ATOM.mimeType)) {
					// checks are valid only if there is at least something after ";"
					if(sepPos1 != strLen - 1) {
						// found ";" if there is "type=entry" before ";" DO NOT scan for "kind=." 
						final String substr2 = string.substring(sepPos1 + 1, strLen).trim();
						final int substr2Size = substr2.length();
						final int sepPos2 = substr2.indexOf(";");
						if(sepPos2 < 0) {
							if(substr2.equals("profile=opds-catalog"))
								type = OpdsFeedType.FEED;
						} else {
							// expect something between ; ... ;
							final String z1 = substr2.substring(0, sepPos2).trim();
							final String z2 = substr2.substring(sepPos2 + 1, substr2Size).trim();
							// A trailing ";" leaves z2 empty and is rejected here, as is any
							// further ";"-separated parameter.
							if(!z2.isEmpty() && z2.indexOf(";") < 0 ) {
								if(z1.equals("type=entry") && z2.equals("profile=opds-catalog")) {
									type = OpdsFeedType.ENTRY;
								} else if(z1.equals("profile=opds-catalog")) {
									if(z2.equals("kind=navigation"))
										type = OpdsFeedType.NAV_FEED;
									else if(z2.equals("kind=acquisition"))
										type = OpdsFeedType.ACQ_FEED;
								}
							}
						}
					}
				}
			} // else no acceptable OPDS feed type found
		}
		return type;
	}

	public static final RelationType parseLinkRel(final String string) {
		RelationType rel = LinkTypeLookup.parseLinkRel(string);
		// Null and empty never reach here, since the base parse maps them to ALTERNATE, so
		// startsWith below never sees null.
		if(rel == AtomLinkRel.UNDEFINED) {
			// check OPDS link relations
			if(string.startsWith("http://opds-spec.org/")) {
				final String part1 = string.substring("http://opds-spec.org/".length(), string.length()).trim();
				final int part1Size = part1.length();
				final int sepPos1 = part1.indexOf("/");
				if(sepPos1 < 0) {
					if(part1.equals("featured"))
						rel = OpdsLinkRel.FEATURED;
					else if(part1.equals("recommended"))
						rel = OpdsLinkRel.RECOMMENDED;
					else if(part1.equals("shelf"))
						rel = OpdsLinkRel.SHELF;
					else if(part1.equals("subscriptions"))
						rel = OpdsLinkRel.SUBSCRIPTIONS;
					else if(part1.equals("facet"))
						rel = OpdsLinkRel.FACET;
					else if(part1.equals("crawlable"))
						rel = OpdsLinkRel.CRAWLABLE;
					else if(part1.equals("acquisition"))
						rel = OpdsLinkRel.ACQ_GENERAL;
					else if(part1.equals("image") || part1.equals("cover"))
						rel = OpdsLinkRel.ART_IMG;
					else if(part1.equals("thumbnail"))
						rel = OpdsLinkRel.ART_THUMB;
				} else {
					// detected "/" separator: part1 must contain something between "/" 
					final String a1 = part1.substring(0, sepPos1);
					final String a2 = part1.substring(sepPos1 + 1, part1Size);
					// A second "/" in the remainder, as in "acquisition/buy/x", leaves UNDEFINED.
					if(!a2.isEmpty() && a2.indexOf("/") < 0) {
						if(a1.equals("sort")) {
							if(a2.equals("new"))
								rel = OpdsLinkRel.SORT_NEW;
							else if(a2.equals("popular"))
								rel = OpdsLinkRel.SORT_POP;
						} else if(a1.equals("acquisition")) {
							if(a2.equals("open-access"))
								rel = OpdsLinkRel.ACQ_OPEN;
							else if(a2.equals("borrow"))
								rel = OpdsLinkRel.ACQ_BORROW;
							else if(a2.equals("buy"))
								rel = OpdsLinkRel.ACQ_BUY;
							else if(a2.equals("sample"))
								rel = OpdsLinkRel.ACQ_SAMPLE;
							else if(a2.equals("subscribe"))
								rel = OpdsLinkRel.ACQ_SUBSCRIBE;
						} else if(a1.equals("image")) {
							if(a2.equals("thumbnail"))
								rel = OpdsLinkRel.ART_THUMB;
						}
					}
				}
			} else if(string.equals("x-stanza-cover-image")) {
				rel = OpdsLinkRel.ART_IMG;
			} else if(string.equals("x-stanza-cover-image-thumbnail")) {
				rel = OpdsLinkRel.ART_THUMB;
			}
		}
		return rel;
	}
}
