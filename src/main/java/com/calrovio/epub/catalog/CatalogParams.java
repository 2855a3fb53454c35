/*
 * Options for one catalog request: the address to fetch, the entry it belongs to and a load state,
 * returned to the callback with the parsed result.
 */
package com.calrovio.epub.catalog;

import com.calrovio.epub.reader.entity.EntityOpdsCatalogEntryInfo;
import com.calrovio.epub.request.RequestOptions;
import com.calrovio.mime.RelationType;
import com.calrovio.opds.AtomLinkRel;

/** Catalog parameter data. */
public class CatalogParams implements RequestOptions {
	
	public String  url       = "";
	public EntityOpdsCatalogEntryInfo entryInfo = null;
	public RelationType loadState = AtomLinkRel.UNDEFINED;
}
