/*
 * Deletes, on a background thread, every bookList entry whose selected is 1. It removes the
 * unpacked directory unless the path ends in .pdf, then drops the repository record. When the loop
 * finishes it sends handler message 500.
 */
package com.calrovio.epub.store.order;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.util.FileUtil;

class DeleteBooksThread extends Thread {
	final BookShelfMain owner;

	public DeleteBooksThread(final BookShelfMain owner) {
		super();
		this.owner = owner;
		// The deleting flag is raised in the constructor on the creating thread, so it is already
		// true before start() is called.
		this.owner.deleting = true;
		this.owner.showProgress(this.owner
				.getString(R.string.book_list_msg_deleting_book));
	}

	@Override
	public void run() {
		for (int i = 0; i < this.owner.bookList.size(); i++) {
			// willDeleteCount == 1 aborts around each deletion. That clears deleting but never sends
			// message 500.
			if (this.owner.willDeleteCount == 1) {
				this.owner.deleting = false;
				return;
			}
			if (this.owner.bookList.get(i).selected == 1) {
				if (this.owner.willDeleteCount == 1) {
					this.owner.deleting = false;
					return;
				}
				if (!this.owner.bookList.get(i).epubDir.toLowerCase().endsWith(
						".pdf")) {
					FileUtil
							.deleteRecursively(this.owner.bookList.get(i).epubDir);
				}
				this.owner.bookRepository.deleteBook(this.owner.bookList.get(i).bookId,
						false);
				if (this.owner.willDeleteCount == 1) {
					this.owner.deleting = false;
					return;
				}
			}
		}
		this.owner.deleting = false;
		this.owner.handler.sendEmptyMessage(500);
	}
}
