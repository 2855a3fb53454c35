/*
 * Parses OPDS Atom XML through CatalogTask, the same ResultFactoryBase a catalog request uses, and
 * checks the OpdsEntryState it builds. load sets the XML, then the URL, then calls createResult,
 * and casts the result. The tests cover a feed with a next-page link, a navigation entry, a book
 * entry and an entry without an id; an author that nests a further Atom element; and an XHTML
 * page, which must raise RequestException. Every URL is on the loopback address and no connection
 * is made, since the XML is passed in directly.
 */
package com.calrovio.epub.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.calrovio.atom.EntryElement;
import com.calrovio.atom.FeedElement;
import com.calrovio.epub.catalog.CatalogTask;
import com.calrovio.epub.opds.entry.OpdsEntryState;
import com.calrovio.opds.AtomLinkRel;
import com.calrovio.opds.OpdsFeedType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The OPDS feed parser, fed the way HttpRequestTask feeds a CatalogTask. */
@RunWith(RobolectricTestRunner.class)
public class CatalogFeedParseTest {

	/**
	 * Only recorded by the factory: no request goes out, and it comes back as the state's title.
	 */
	private static final String URL = "http://127.0.0.1:8080/opds/root.xml";

	/**
	 * Same order as a request: the body, then the address, then the result; a non-feed document
	 * throws before the cast.
	 */
	private static OpdsEntryState load(String xml) throws Exception {
		ResultFactoryBase factory = new CatalogTask();
		factory.setXml(xml);
		factory.setUrl(URL);
		return (OpdsEntryState) factory.createResult();
	}

	@Test
	public void feedGivesNavigationAndAcquisitionEntriesAndNextPage() throws Exception {
		// One feed-level next link, a navigation entry, a book entry with four typed links, and an
		// entry whose id element is empty.
		String xml = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:root</id><title>Catalog</title>"
				+ "<link rel=\"next\" type=\"application/atom+xml;profile=opds-catalog;kind=acquisition\" href=\"http://127.0.0.1:8080/opds/page2.xml\"/>"
				+ "<entry><id>urn:nav</id><title>New books</title>"
				+ "<link rel=\"subsection\" type=\"application/atom+xml;profile=opds-catalog;kind=acquisition\" href=\"http://127.0.0.1:8080/opds/new.xml\"/></entry>"
				+ "<entry><id>urn:book</id><title>Sample</title><author><name>A. Writer</name></author>"
				+ "<link rel=\"http://opds-spec.org/image\" type=\"image/png\" href=\"http://127.0.0.1:8080/cover.png\"/>"
				+ "<link rel=\"http://opds-spec.org/image/thumbnail\" type=\"image/png\" href=\"http://127.0.0.1:8080/thumb.png\"/>"
				+ "<link rel=\"http://opds-spec.org/acquisition\" type=\"application/epub+zip\" href=\"http://127.0.0.1:8080/book.epub\"/>"
				+ "<link rel=\"http://opds-spec.org/acquisition/buy\" type=\"application/pdf\" href=\"http://127.0.0.1:8080/book.pdf\"/></entry>"
				+ "<entry><id></id><title>No id</title></entry>"
				+ "</feed>";
		OpdsEntryState state = load(xml);

		// The state is titled with the requested URL, not the feed's own title Catalog.
		assertEquals(URL, state.getTitle());
		// A root feed element yields kind "feed" and a FeedElement as the element.
		assertEquals("feed", state.getResult().kind);
		FeedElement feed = (FeedElement) state.getResult().element;
		assertEquals("http://127.0.0.1:8080/opds/page2.xml", feed.getNextLink().getHref());
		// the entry with an empty id is left out
		assertEquals(2, feed.entries.size());

		// Entries keep document order, so the navigation entry comes first.
		EntryElement nav = (EntryElement) feed.entries.get(0);
		// Its subsection link's type, with kind=acquisition, gives the entry the acquisition-feed
		// media type and the SUBSECTION relation.
		assertSame(OpdsFeedType.ACQ_FEED, nav.getMediaType());
		assertSame(AtomLinkRel.SUBSECTION, nav.getRelation());
		assertEquals("http://127.0.0.1:8080/opds/new.xml", nav.getPrimaryLink().getHref());

		EntryElement book = (EntryElement) feed.entries.get(1);
		// The open acquisition link typed application/epub+zip becomes the EPUB link.
		assertEquals("http://127.0.0.1:8080/book.epub", book.getEpubLink().getHref());
		// only open acquisition links count, a buy link is no download
		assertNull(book.getPdfLink());
		// The image and thumbnail relations fill separate links, each from its own rel.
		assertEquals("http://127.0.0.1:8080/cover.png", book.getImageLink().getHref());
		assertEquals("http://127.0.0.1:8080/thumb.png", book.getThumbLink().getHref());
		// Unlike the navigation entry, the book entry has no primary link, only download and image
		// links.
		assertNull(book.getPrimaryLink());
	}

	@Test
	public void authorWithAnAtomChildOfItsOwnLeavesTheEntryWhole() throws Exception {
		// The author holds a nested contributor, itself an Atom element; the book's acquisition
		// link and a second entry follow it.
		String xml = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:root</id><title>Catalog</title>"
				+ "<entry><id>urn:book</id><title>Sample</title>"
				+ "<author><name>A. Writer</name><contributor><name>B. Editor</name></contributor></author>"
				+ "<link rel=\"http://opds-spec.org/acquisition\" type=\"application/epub+zip\" href=\"http://127.0.0.1:8080/book.epub\"/></entry>"
				+ "<entry><id>urn:second</id><title>Second</title></entry>"
				+ "</feed>";
		FeedElement feed = (FeedElement) load(xml).getResult().element;

		// Two entries show the nested contributor neither ended the first entry early nor
		// swallowed the second.
		assertEquals(2, feed.entries.size());
		EntryElement book = (EntryElement) feed.entries.get(0);
		// The link after the author still reaches the first entry.
		assertEquals("http://127.0.0.1:8080/book.epub", book.getEpubLink().getHref());
	}

	@Test
	public void documentThatIsNeitherFeedNorEntryIsRefused() throws Exception {
		// An XHTML root is neither an Atom feed nor an entry, so load must throw RequestException
		// instead of returning a state.
		try {
			load("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>Not found</body></html>");
			// Reached only when parsing did not throw.
			fail("an HTML page must not parse as a catalog");
		} catch (RequestException expected) {
		}
	}
}
