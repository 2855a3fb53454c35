/*
 * Holds one book's identity, package paths, OPF metadata, layout key and reading position as
 * public mutable fields that callers read and set directly. copy() duplicates every field value
 * through Object.clone. The Parcelable pair, writeToParcel and the private Parcel constructor,
 * flattens and rebuilds the object so it can travel in an Intent. A Parcel carries no field names,
 * so those two methods must visit the same fields in the same order with matching read and write
 * calls. CREATOR is the entry point the framework uses to reach the rebuilding constructor.
 */
package com.calrovio.epub.reader.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One book of the book list with its reading state: the BOOK_LIST row (or what the package's OPF
 * gives before the row exists) plus the reader settings the pages are laid out for. The layout key
 * of every page table is screenOrientation, pageSpread, fontSize, lineHeight, fontType and
 * textAlign. It travels between the reader screens as an intent extra.
 */
public class EntityBookInfo implements Parcelable, Cloneable {

	/** Row key; bookId is also the encrypted name of the book's package folder. */
	public String companyId = "";
	public String loginId = "";
	public String bookId = "";

	/** Package: folder, file name, OPF folder (a full path), OPF and TOC file names. */
	public String epubDir = "";
	public String epubFileName = "";
	public String opfDir = "";
	public String opfName = "";
	public String tocName = "";

	/** OPF metadata. coverContent is the cover's manifest id, coverImg its href. */
	public String title = "";
	public String creator = "";
	public String contributor = "";
	public String publisher = "";
	public String subject = "";
	public String language = "";
	public String identifier = "";
	public String identifierIsbn = "";
	public String coverContent = "";
	public String coverImg = "";

	/** drmVersion "-1" marks a book without DRM; above 0 only its owner may open it. */
	public String drmId = "";
	public String drmVersion = "";
	public String drmKey = "";

	/**
	 * Layout key. epubFormat 1-3 is reflowable, above 3 fixed layout (1000 when forced);
	 * screenOrientation 1 portrait, 2 landscape; pageSpread 1 one page, 2 two pages, 3 scroll.
	 */
	public int epubFormat;
	public int screenOrientation;
	public int pageSpread;
	public int fontSize;
	public int fontSizeIndex;
	public int lineHeight;
	public int fontType;
	public int textAlign;

	/** Reading position. */
	public int spineIndex;
	public int spinePage;
	public String anchorNodeId = "";
	public int anchorOffset;
	public String focusNodeId = "";
	public int focusOffset;
	public String col2 = "";

	// Values the reader views read that no store fills.
	public String autoBuyYn = "";
	public String bookCode = "";
	public String bookName = "";
	public String chapter = "";
	public String coverFolder = "";
	public String coverName = "";
	public int cssFileNum;
	public int cssLayoutOption;
	public int cssOption;
	public String displayOption = "";
	public int dualPageMode;
	public String epubChk = "";
	public String epubIv = "";
	public String epubKey = "";
	public int fixedLayoutType;
	public String fontFace = "";
	public String fontName = "";
	public String fontOption = "";
	public int kind;
	public String lastReadAt = "";
	public String layoutOption = "";
	public String offset = "";
	/**
	 * The only long field, so it is the one value written with writeLong and read with readLong;
	 * changing its type means changing both Parcel methods.
	 */
	public long page;
	public int pageIndex;
	public int pageMargin;
	/** Page progression; 2 and 3 run right to left, 3 is vertical. */
	public int pageDirection;
	public String reflowOption = "";
	public int spineCount;
	public String styleOption = "";

	// Kept by ReaderUtil.copyBookInfo and isSameBookInfo.
	public String filePath = "";
	public String description = "";
	public String fileSize = "";
	public String addedDate = "";
	public String lastReadDate = "";
	public String readPosition = "";
	public String category = "";
	public int bookType;
	public int totalPages;
	public int currentPage;
	public int lineSpacing;
	public int themeMode;
	public int progress;
	public String favorite = "";
	public String deleted = "";
	public String version = "";

	/**
	 * Leaves every String at "" and every int and long at 0; the Parcel constructor is private, so
	 * this is the only public way to make an instance.
	 */
	public EntityBookInfo() {
	}

	/** A copy with every field. */
	public EntityBookInfo copy() {
		// super.clone makes a shallow copy; all fields are Strings or primitives, so reassigning a
		// field on the copy leaves the original untouched.
		try {
			return (EntityBookInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen because the class implements Cloneable, so the checked exception
			// becomes an error instead of being declared on copy.
			throw new AssertionError(e);
		}
	}

	/**
	 * Reads the values in exactly the order writeToParcel writes them; a field added, removed or
	 * moved on one side only shifts every later value into the wrong field, or fails on a type
	 * mismatch. A field that was written as null comes back null, not as its "" initializer.
	 */
	private EntityBookInfo(Parcel in) {
		companyId = in.readString();
		loginId = in.readString();
		bookId = in.readString();
		epubDir = in.readString();
		epubFileName = in.readString();
		opfDir = in.readString();
		opfName = in.readString();
		tocName = in.readString();
		title = in.readString();
		creator = in.readString();
		contributor = in.readString();
		publisher = in.readString();
		subject = in.readString();
		language = in.readString();
		identifier = in.readString();
		identifierIsbn = in.readString();
		coverContent = in.readString();
		coverImg = in.readString();
		drmId = in.readString();
		drmVersion = in.readString();
		drmKey = in.readString();
		epubFormat = in.readInt();
		screenOrientation = in.readInt();
		pageSpread = in.readInt();
		fontSize = in.readInt();
		fontSizeIndex = in.readInt();
		lineHeight = in.readInt();
		fontType = in.readInt();
		textAlign = in.readInt();
		spineIndex = in.readInt();
		spinePage = in.readInt();
		anchorNodeId = in.readString();
		anchorOffset = in.readInt();
		focusNodeId = in.readString();
		focusOffset = in.readInt();
		col2 = in.readString();
		// The fields the reader views read start here; they still go through the parcel, so a
		// screen that receives the extra sees whatever the sender set on them.
		autoBuyYn = in.readString();
		bookCode = in.readString();
		bookName = in.readString();
		chapter = in.readString();
		coverFolder = in.readString();
		coverName = in.readString();
		cssFileNum = in.readInt();
		cssLayoutOption = in.readInt();
		cssOption = in.readInt();
		displayOption = in.readString();
		dualPageMode = in.readInt();
		epubChk = in.readString();
		epubIv = in.readString();
		epubKey = in.readString();
		fixedLayoutType = in.readInt();
		fontFace = in.readString();
		fontName = in.readString();
		fontOption = in.readString();
		kind = in.readInt();
		lastReadAt = in.readString();
		layoutOption = in.readString();
		offset = in.readString();
		page = in.readLong();
		pageIndex = in.readInt();
		pageMargin = in.readInt();
		reflowOption = in.readString();
		spineCount = in.readInt();
		styleOption = in.readString();
		filePath = in.readString();
		description = in.readString();
		fileSize = in.readString();
		addedDate = in.readString();
		lastReadDate = in.readString();
		readPosition = in.readString();
		category = in.readString();
		bookType = in.readInt();
		// pageDirection is read here, after bookType, rather than at its place in the field list,
		// matching its position in writeToParcel.
		pageDirection = in.readInt();
		totalPages = in.readInt();
		currentPage = in.readInt();
		lineSpacing = in.readInt();
		themeMode = in.readInt();
		progress = in.readInt();
		favorite = in.readString();
		deleted = in.readString();
		version = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// flags is not consulted; every field is written the same way whether or not the parcel is
		// a return value.
		out.writeString(companyId);
		out.writeString(loginId);
		out.writeString(bookId);
		out.writeString(epubDir);
		out.writeString(epubFileName);
		out.writeString(opfDir);
		out.writeString(opfName);
		out.writeString(tocName);
		out.writeString(title);
		out.writeString(creator);
		out.writeString(contributor);
		out.writeString(publisher);
		out.writeString(subject);
		out.writeString(language);
		out.writeString(identifier);
		out.writeString(identifierIsbn);
		out.writeString(coverContent);
		out.writeString(coverImg);
		out.writeString(drmId);
		out.writeString(drmVersion);
		out.writeString(drmKey);
		out.writeInt(epubFormat);
		out.writeInt(screenOrientation);
		out.writeInt(pageSpread);
		out.writeInt(fontSize);
		out.writeInt(fontSizeIndex);
		out.writeInt(lineHeight);
		out.writeInt(fontType);
		out.writeInt(textAlign);
		out.writeInt(spineIndex);
		out.writeInt(spinePage);
		out.writeString(anchorNodeId);
		out.writeInt(anchorOffset);
		out.writeString(focusNodeId);
		out.writeInt(focusOffset);
		out.writeString(col2);
		out.writeString(autoBuyYn);
		out.writeString(bookCode);
		out.writeString(bookName);
		out.writeString(chapter);
		out.writeString(coverFolder);
		out.writeString(coverName);
		out.writeInt(cssFileNum);
		out.writeInt(cssLayoutOption);
		out.writeInt(cssOption);
		out.writeString(displayOption);
		out.writeInt(dualPageMode);
		out.writeString(epubChk);
		out.writeString(epubIv);
		out.writeString(epubKey);
		out.writeInt(fixedLayoutType);
		out.writeString(fontFace);
		out.writeString(fontName);
		out.writeString(fontOption);
		out.writeInt(kind);
		out.writeString(lastReadAt);
		out.writeString(layoutOption);
		out.writeString(offset);
		// writeLong pairs with readLong in the constructor; writing an int here would misalign
		// every field that follows.
		out.writeLong(page);
		out.writeInt(pageIndex);
		out.writeInt(pageMargin);
		out.writeString(reflowOption);
		out.writeInt(spineCount);
		out.writeString(styleOption);
		out.writeString(filePath);
		out.writeString(description);
		out.writeString(fileSize);
		out.writeString(addedDate);
		out.writeString(lastReadDate);
		out.writeString(readPosition);
		out.writeString(category);
		out.writeInt(bookType);
		// Written after bookType to keep step with the constructor's read order.
		out.writeInt(pageDirection);
		out.writeInt(totalPages);
		out.writeInt(currentPage);
		out.writeInt(lineSpacing);
		out.writeInt(themeMode);
		out.writeInt(progress);
		out.writeString(favorite);
		out.writeString(deleted);
		out.writeString(version);
	}

	/**
	 * 0 because no field is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The framework looks up this public static final field named CREATOR by reflection when it
	 * unparcels an EntityBookInfo, for example from an intent extra.
	 */
	public static final Parcelable.Creator<EntityBookInfo> CREATOR = new Parcelable.Creator<EntityBookInfo>() {
		@Override
		public EntityBookInfo createFromParcel(Parcel in) {
			return new EntityBookInfo(in);
		}

		@Override
		public EntityBookInfo[] newArray(int size) {
			// Returns an array of null slots for the framework to fill when it reads an array or
			// list of these objects.
			return new EntityBookInfo[size];
		}
	};
}
