/*
 * Enumerates the OPDS link relation URIs for groups, acquisition and artwork;
 * OpdsLinkTypeLookup.parseLinkRel maps rel strings onto them.
 */
package com.calrovio.opds;

import com.calrovio.mime.RelationType;

public enum OpdsLinkRel implements RelationType {
	// Groups
	SORT_NEW("http://opds-spec.org/sort/new"),
	SORT_POP("http://opds-spec.org/sort/popular"),
	FEATURED("http://opds-spec.org/featured"),
	RECOMMENDED("http://opds-spec.org/recommended"),
	SHELF("http://opds-spec.org/shelf"),
	SUBSCRIPTIONS("http://opds-spec.org/subscriptions"),
	FACET("http://opds-spec.org/facet"),
	CRAWLABLE("http://opds-spec.org/crawlable"),
	// Acquisition: general
	ACQ_GENERAL("http://opds-spec.org/acquisition"),
	// Acquisition: specific
	ACQ_OPEN(ACQ_GENERAL.uri + "/" + "open-access"),
	/**
	 * The specific acquisition URIs extend ACQ_GENERAL's, so ACQ_BORROW is its URI followed by
	 * "/borrow", and ACQ_GENERAL must be declared before them; ART_THUMB depends on ART_IMG the
	 * same way.
	 */
	ACQ_BORROW(ACQ_GENERAL.uri + "/" + "borrow"),
	ACQ_BUY(ACQ_GENERAL.uri + "/" + "buy"),
	ACQ_SAMPLE(ACQ_GENERAL.uri + "/" + "sample"),
	ACQ_SUBSCRIBE(ACQ_GENERAL.uri + "/" + "subscribe"),
	// Artwork
	ART_IMG("http://opds-spec.org/image"),
	ART_THUMB(ART_IMG.uri + "/" + "thumbnail");

	public final String uri;

	OpdsLinkRel(final String uri) {this.uri = uri;}
}
