package com.calrovio.epub.reader.epub;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.BookItem;

/**
 * Moves each book with selected 1 into the collection shelf.shelf.title on a background thread. The
 * constructor runs on the creating thread.
 */
class BookMoveThread extends Thread {

	final BookCollectionShelfList shelf;

	public BookMoveThread(BookCollectionShelfList shelf) {
		super();
		this.shelf = shelf;
		shelf.hasChanges = true;
		shelf.showOrUpdateProgress(shelf.getString(R.string.book_list_msg_moving_book));
	}

	@Override
	public void run() {
		// pendingAction 1 is checked before and after each move. An abort stops between books, and
		// books already moved stay moved.
		for (int i = 0; i < shelf.books.size(); i++) {
			// stop when the operation was aborted
			if (shelf.pendingAction == 1) {
				shelf.hasChanges = false;
				return ;
			}
			
			BookItem bookInfo = shelf.books.get(i);
			if (bookInfo.selected == 1) {
				if (shelf.pendingAction == 1) {
					shelf.hasChanges = false;
					return ;
				}
				
				bookInfo = shelf.books.get(i);
				shelf.bookRepository.moveBook(shelf.shelf.title, bookInfo.bookId);
				
				if (shelf.pendingAction == 1) {
					shelf.hasChanges = false;
					return ;
				}
			}
		}
		shelf.hasChanges = false;
		// Message 500 is sent only after a full pass, never on abort.
		shelf.handler.sendEmptyMessage(500);
	}
}
