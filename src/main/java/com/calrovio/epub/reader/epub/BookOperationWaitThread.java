/*
 * Marks the shelf as saving, then sends message 1225 every 500 ms while hasChanges stays true.
 * Once it clears, the thread sets edit mode to 0, clears isSaving and exits the shelf.
 */
package com.calrovio.epub.reader.epub;

class BookOperationWaitThread extends Thread {

	final BookCollectionShelfList shelf;

	public BookOperationWaitThread(BookCollectionShelfList shelf) {
		super();
		this.shelf = shelf;
		shelf.isSaving = true;
	}

	@Override
	public void run() {
		while (shelf.hasChanges) {
			shelf.handler.sendEmptyMessage(1225);
			
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				// ignore
			}
		}
		
		shelf.setEditMode(0);
		shelf.isSaving = false;
		shelf.exitShelf();
	}
}
