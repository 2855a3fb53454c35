package com.calrovio.epub.store.order;

import android.content.DialogInterface;

import com.calrovio.epub.reader.entity.TextStyleInfo;

class BookDialogConfirmListener implements DialogInterface.OnClickListener {
	final BookShelfMain owner;
	private final TextStyleInfo book;

	BookDialogConfirmListener(final BookShelfMain owner, final TextStyleInfo book) {
		this.owner = owner;
		this.book = book;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// With no mEpubDrm the click does nothing. Otherwise the book's colorHex and filePath are
		// registered before the list refreshes.
		if(owner.mEpubDrm != null){
			owner.mEpubDrm.startSocketConnection(book.colorHex, book.filePath);
			owner.refreshAfterAuthoring();
		}
	}
}
