package com.calrovio.epub.reader.media;

import com.calrovio.epub.reader.entity.SmilEntry;

	/**
	 * Thread that keeps the page in step with SMIL playback. It walks sequence.entries from
	 * currentIndex, turning pages, switching clips and advancing when a clip ends, for as long as
	 * isPlaybackPending stays true.
	 */
	class SequenceSyncThread extends Thread {
		
		private SmilEntry snapshot = null;
		private long lastPosition = 0;
		private boolean paused = false;
		
		final SmilPlaybackController sequence;
		
		public SequenceSyncThread(SmilPlaybackController sequence, int startIndex) {
			this.sequence = sequence;
			snapshot = new SmilEntry();
			// Requires a non-empty entries list and a valid startIndex, or get() throws here in
			// the constructor. The end-of-book flag is used once: playback restarts at the last
			// entry and the flag is cleared.
			if(sequence.isEndOfBook) {
				sequence.isEndOfBook = false;
				sequence.currentIndex = sequence.entries.size() - 1;
			} else {
				sequence.currentIndex = startIndex;
			}
			// Start from the position of the current entry
			snapshot.page = sequence.entries.get(sequence.currentIndex).page;
			// The snapshot starts at the current entry's position, so the first pass does not see
			// a page change for it.
			snapshot.column = sequence.entries.get(sequence.currentIndex).column;
			snapshot.row = sequence.entries.get(sequence.currentIndex).row;
		}
		
		@Override
		public void run() {
			// Any exception ends the thread without a message.
			try {
				boolean newPage = false;
				SmilEntry entry = null;
				
				while(sequence.isPlaybackPending) {
					// User paused/resumed playback
					if(sequence.pausedByUser) {
						// The local paused flag makes player.pause() and player.start() run once
						// per pause and resume, not on every 100 ms poll.
						if(!paused) {
							paused = true;
							sequence.player.pause();
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException ie) { }
						continue;
					} else {
						if(paused) {
							paused = false;
							sequence.player.start();
						}
					}		
					// Reached end of entry list
					if(sequence.currentIndex >= sequence.entries.size()) {
						// Running past the last entry ends the thread without stopping the player.
						return;
					}
					entry = sequence.entries.get(sequence.currentIndex);
					newPage = false;
					
					// Determine if page turn is appropriate
					if(snapshot.page != entry.page || snapshot.column != entry.column || snapshot.row != entry.row) {
						// An entry at the page/column held in touchX/touchY is accepted as the new
						// page, and playback continues.
						if(entry.page == sequence.touchX && entry.column == sequence.touchY) {
							newPage = true;
						} else {
							// Determine direction 
							boolean forward = (snapshot.page < entry.page) || ((snapshot.page == entry.page) && (snapshot.column < entry.column));
							// Forward means a later page, or a later column on the same page; row
							// is not compared. Either direction posts a notification and ends the
							// thread.
							if(!forward) {
								// Entry lies before the current position
								sequence.postPageMessage(snapshot.page, snapshot.column, entry.fragmentId);
								return;
							} else {
								// Entry lies after the current position
								sequence.notifyPageProgress(0);
								return;
							}
						}
					} 
					
					// Start or reposition playback when the source or the entry changes
					if(!snapshot.audioSrc.equals(entry.audioSrc)) {
						// An entry whose source is this marker plus its own id carries text, not
						// audio. Setting pausedByUser makes the next pass pause the player and
						// idle.
						if(entry.audioSrc.equals("CALROVIO EMBEDDED MEDIA:" + entry.id)) {
							// Embedded text found instead of media resource
							sequence.pausedByUser = true;
							sequence.isSpeaking = true;
							sequence.currentText = entry.fragmentId;
							sequence.highlightText(entry.fragmentId, 0);
						} else {
							// New clip from different media resource
							sequence.playEntry(sequence.currentIndex);
							sequence.player.seekTo((int) entry.clipBegin);
							sequence.player.start();
						}
						newPage = true;
					} else if(snapshot.id != entry.id) {
						// New clip from current media resource
						if(sequence.isStepping || snapshot.clipEnd != entry.clipBegin) {
							// Clips that follow each other exactly (clipEnd == next clipBegin)
							// play on without a seek. A seek is needed only after stepping or when
							// there is a gap.
							sequence.isStepping = false;
							sequence.player.seekTo((int) entry.clipBegin);
						}
						newPage = true;
					}
					
					if(newPage) {
						// Set snapshot
						snapshot.page = entry.page;
						// The snapshot changes only on a new page or clip, so later passes compare
						// against the entry now playing.
						snapshot.column = entry.column;
						snapshot.row = entry.row;
						snapshot.audioSrc = entry.audioSrc;
						snapshot.id = entry.id;
						snapshot.clipEnd = entry.clipEnd;
						sequence.sendTextToPage(entry.fragmentId);
						// Embedded text is being handled; skip the position check
						if(sequence.isSpeaking) continue;
					}

					// Case for detecting end of a smil entry
					lastPosition = sequence.player.getCurrentPosition();
					// Moving forward, an entry ends once the position reaches clipEnd. Moving
					// backward, it ends when the position falls before clipBegin. isCompleted
					// forces an end. If moveToNextParagraph returns false, the thread stops.
					if((sequence.currentIndex > sequence.seekIndex && entry.clipEnd <= lastPosition) ||
					(sequence.currentIndex < sequence.seekIndex && lastPosition < entry.clipBegin) ||
					sequence.isCompleted) {
						// Reset flag
						sequence.isCompleted = false;
						// Update seekIndex
						sequence.seekIndex = sequence.currentIndex;
						if(!sequence.moveToNextParagraph()) return;
					}
					try {
						Thread.sleep(20); // Wait to reduce processing load
					} catch (InterruptedException ie) { }
				}
			} catch(Exception e) { }
		}
	}
