package com.calrovio.epub.reader.entity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.calrovio.atom.ContentElement;
import com.calrovio.atom.EntryElement;
import com.calrovio.atom.LinkElement;
import com.calrovio.mime.MediaType;
import com.calrovio.mime.MediaTypeState;
import com.calrovio.mime.RelationType;
import com.calrovio.opds.AtomLinkRel;
import com.calrovio.opds.UriUtils;

import java.io.Serializable;

/**
 * One row of an OPDS catalog: an entry of the feed, or a paging row (isNew) that links to the
 * previous or next page. Links are resolved against the feed's url. It travels to the detail view
 * as an intent extra; the cover bitmaps stay behind and are loaded again there.
 */
public class EntityOpdsCatalogEntryInfo implements Parcelable {

	/** The entry's title text and its authors, joined with ", ". */
	public String title = "";
	public String authors = "";
	public String summary = "";

	/** Inline content text, the out-of-line content source, and the content's type. */
	public String contentText = "";
	public String content = "";
	public MediaType contentType = MediaTypeState.UNDEFINED;

	/** Cover for the list row (thumbnail first) and for the detail view (full image first). */
	public String coverUrl = "";
	public Bitmap coverBitmap;
	public String thumbUrl = "";
	public Bitmap thumbBitmap;

	/** Acquisition links. */
	public String pdfLink = "";
	public String epubLink = "";

	/** The link the row leads to, its type and its relation; extra is "" when there is none. */
	public String extra = "";
	public MediaType kind = MediaTypeState.NONE;
	public RelationType format = AtomLinkRel.UNDEFINED;

	/** Set on the paging rows. */
	public boolean isNew;

	/**
	 * A paging row for a feed's previous or next link.
	 */
	public EntityOpdsCatalogEntryInfo(String feedUrl, String href, MediaType type, RelationType relation) {
		try {
			extra = UriUtils.resolveUrl(feedUrl, href);
		} catch (RuntimeException e) {
			extra = "";
		}
		kind = type;
		format = relation;
		isNew = true;
	}

	public EntityOpdsCatalogEntryInfo(String feedUrl, EntryElement entry) {
		if (entry.getTitle() != null) {
			title = entry.getTitle().getContent();
		}
		authors = entry.getAuthors();
		summary = entry.getSummary();

		ContentElement contentElement = entry.getContentElement();
		if (contentElement != null) {
			contentText = contentElement.getContent();
			content = contentElement.getSource();
			contentType = contentElement.getContentType();
		}

		String image = resolve(feedUrl, entry.getImageLink());
		String thumb = resolve(feedUrl, entry.getThumbLink());
		coverUrl = thumb.isEmpty() ? image : thumb;
		thumbUrl = image.isEmpty() ? thumb : image;

		pdfLink = resolve(feedUrl, entry.getPdfLink());
		epubLink = resolve(feedUrl, entry.getEpubLink());

		extra = resolve(feedUrl, entry.getPrimaryLink());
		kind = entry.getMediaType();
		format = entry.getRelation();
	}

	private static String resolve(String feedUrl, LinkElement link) {
		return (link == null) ? "" : UriUtils.resolveUrlOrEmpty(feedUrl, link);
	}

	private EntityOpdsCatalogEntryInfo(Parcel in) {
		title = in.readString();
		authors = in.readString();
		summary = in.readString();
		contentText = in.readString();
		content = in.readString();
		contentType = (MediaType) in.readSerializable();
		coverUrl = in.readString();
		thumbUrl = in.readString();
		pdfLink = in.readString();
		epubLink = in.readString();
		extra = in.readString();
		kind = (MediaType) in.readSerializable();
		format = (RelationType) in.readSerializable();
		isNew = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(authors);
		out.writeString(summary);
		out.writeString(contentText);
		out.writeString(content);
		out.writeSerializable((Serializable) contentType);
		out.writeString(coverUrl);
		out.writeString(thumbUrl);
		out.writeString(pdfLink);
		out.writeString(epubLink);
		out.writeString(extra);
		out.writeSerializable((Serializable) kind);
		out.writeSerializable((Serializable) format);
		out.writeInt(isNew ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<EntityOpdsCatalogEntryInfo> CREATOR =
			new Parcelable.Creator<EntityOpdsCatalogEntryInfo>() {
		@Override
		public EntityOpdsCatalogEntryInfo createFromParcel(Parcel in) {
			return new EntityOpdsCatalogEntryInfo(in);
		}

		@Override
		public EntityOpdsCatalogEntryInfo[] newArray(int size) {
			return new EntityOpdsCatalogEntryInfo[size];
		}
	};
}
