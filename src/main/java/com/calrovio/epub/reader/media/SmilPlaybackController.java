package com.calrovio.epub.reader.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;

import com.calrovio.epub.reader.entity.SmilEntry;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.epub.ReflowBookScrollPage;
import com.calrovio.epub.reader.epub.ReflowBookTwoPage;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

/**
 * Steps through SMIL entries, playing each clip and reporting progress and highlights to the page
 * view chosen by pageType. The two-page view (3) is never notified.
 */
public class SmilPlaybackController {
	private Context context = null;

	// type of page view: 2 = one page, 3 = two pages, 4 = scroll
	private int pageType = -1;

	// the player handles playback (SMIL mode)
	public MediaPlayer player = new MediaPlayer();

	boolean isPlaybackPending = false;
	private boolean isReady = false;
	
	public boolean pausedByUser = false;
	
	boolean isStepping = false;
	int currentIndex = 0;
	/**
	 * -1 means no pending seek. It is reset on each new play and on stopAll.
	 */
	int seekIndex = -1;
	/**
	 * Must be set through setEntries before playFromIndex, which reads size() first. Holds
	 * SmilEntry items, and navigation lands only on "par" entries.
	 */
	ArrayList<SmilEntry> entries = null; // SMIL entries list

	boolean isEndOfBook = false;
	boolean isCompleted = false;

	// used to check for pagebreaks
	private boolean skipPagebreaks = false;
	
	boolean isSpeaking = false;
	private boolean speechPaused = false;
	String currentText = "";

	// action codes
	private final int actionNone = 0;
	private final int actionStop = 1;
	private final int actionPause = 2;
	private final int actionResume = 3;

	// position of touch gesture
	int touchX = -1;
	/**
	 * Both stay -1 until setTouchPosition is called.
	 */
	int touchY = -1;

	public SmilPlaybackController(Context context, int pageType) {
		this.context = context;
		this.pageType = pageType;
	}

	/**
	 * Sends message 10000 to the page's UI handler with both ints and the text. Nothing is sent
	 * when the page instance is null.
	 */
	final void postPageMessage(int arg1, int arg2, String arg3) {
		if (pageType == 2 &&
				ReflowBookOnePage.instance != null) {
			Message msg = ReflowBookOnePage.instance.uiHandler.obtainMessage(10000);
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = arg3;
			ReflowBookOnePage.instance.uiHandler.sendMessage(msg);
		} else if (pageType == 3 &&
				ReflowBookTwoPage.currentInstance != null) {
			// the two-page view is not notified
		} else if (pageType == 4 &&
					ReflowBookScrollPage.instance != null) {
			Message msg = ReflowBookScrollPage.instance.uiHandler.obtainMessage(10000);
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = arg3;
			ReflowBookScrollPage.instance.uiHandler.sendMessage(msg);
		}
	}

	final void sendTextToPage(String textToSpeak) {
		if (pageType == 2 &&
				ReflowBookOnePage.instance != null) {
			ReflowBookOnePage.instance.sendWebMessage(textToSpeak);
		} else if (pageType == 3 &&
				ReflowBookTwoPage.currentInstance != null) {
			// the two-page view is not notified
		} else if (pageType == 4 &&
				ReflowBookScrollPage.instance != null) {
			ReflowBookScrollPage.instance.sendWebMessage(textToSpeak);
		}
	}

	final void highlightText(final String textToHighlight, final int actionToPerform) {
		if (pageType == 2 &&
				ReflowBookOnePage.instance != null) {
			ReflowBookOnePage.instance.sendSearchHighlight(textToHighlight, actionToPerform);
		} else if (pageType == 3 &&
				ReflowBookTwoPage.currentInstance != null) {
			// the two-page view is not notified
		} else if (pageType == 4 &&
				ReflowBookScrollPage.instance != null) {
			ReflowBookScrollPage.instance.sendSearchHighlight(textToHighlight, actionToPerform);
		}
	}

	/**
	 * Searches strictly before currentIndex and returns -1 when there is no earlier "par".
	 */
	private final int findPreviousParagraph(int currentIndex) {
		int nextIndex = currentIndex - 1;

		while(nextIndex >= 0) {
			if (entries.get(nextIndex).type.equals("par")) return nextIndex;
			nextIndex--;
		}

		// no previous paragraph found
		return -1;
	}

	/**
	 * Without a quiz, forward mode needs an exact spinePosition match, while backtrack takes the
	 * last "par" at or before it. For example, pars at 0, 2 and 5 with index 3 give the 2 entry.
	 * Quiz type 1 returns the "par" after the entry with a matching id, type 2 returns quizIndex
	 * unchanged, and other types give -1.
	 */
	private final int findParagraphIndex(int indexOrTime,
			boolean backtrack, int quizIndex, int quizType) {
		if (quizIndex == -1) {
			if (!backtrack) {
				int nextIndex = 0;
				while (nextIndex < entries.size()) {
					if (entries.get(nextIndex).type.equals("par")) {
						if (entries.get(nextIndex).spinePosition == indexOrTime) {
							return nextIndex;
						}
					}
					++nextIndex;
				}
			} else {
				int prevIndex = entries.size() - 1;
				while (prevIndex >= 0) {
					if (entries.get(prevIndex).type.equals("par")) {
						if (entries.get(prevIndex).spinePosition <= indexOrTime) {
							return prevIndex;
						}
					}
					--prevIndex;
				}
			}
			// no index found
			return -1;
		} else {
			if (quizType == 1) {
				int nextIndex = 0;
				while (nextIndex < entries.size()) {
					if (entries.get(nextIndex).id == quizIndex) {
						quizIndex = findNextParagraph(nextIndex);
						// findNextParagraph reports "none left" as entries.size(), so playback
						// stops and -1 is returned.
						if (quizIndex >= entries.size()) {
							stopPlayer();
							notifyPageProgress(0);
							quizIndex = -1;
						}
						return quizIndex;
					}
					++nextIndex;
				}
			} else if (quizType == 2) {
				return quizIndex;
			}
		}
		// no index found
		return -1;
	}

	/**
	 * Starts one past currentIndex, so the current entry is never returned.
	 */
	private final int findNextParagraph(int currentIndex) {
		int nextIndex = currentIndex + 1;

		while(true) {
			if (nextIndex >= entries.size()) {
				nextIndex = entries.size();
				break;
			}
			if (entries.get(nextIndex).type.equals("par")) break;
			nextIndex++;
		}

		// entries.size() means no further paragraph
		return nextIndex;
	}

	private final void notifyPageChanged(int index) {
		if (pageType == 2 &&
				ReflowBookOnePage.instance != null) {
			ReflowBookOnePage.instance.beginPageLoad(index);
		} else if (pageType == 3 &&
				ReflowBookTwoPage.currentInstance != null) {
			// the two-page view is not notified
		} else if (pageType == 4 &&
				ReflowBookScrollPage.instance != null) {
			ReflowBookScrollPage.instance.beginPageLoad(index);
		}
	}

	final void notifyPageProgress(int offsetId) {
		if (pageType == 2 &&
				ReflowBookOnePage.instance != null) {
			ReflowBookOnePage.instance.endPageLoad(offsetId);
		} else if (pageType == 3 &&
				ReflowBookTwoPage.currentInstance != null) {
			// the two-page view is not notified
		} else if (pageType == 4 &&
				ReflowBookScrollPage.instance != null) {
			ReflowBookScrollPage.instance.endPageLoad(offsetId);
		}
	}

	private final boolean moveToPreviousParagraph() {
		// currentIndex is overwritten before the check, so on failure it stays -1.
		currentIndex = findPreviousParagraph(currentIndex);

		// start of book reached
		if (currentIndex < 0) {
			// Reaching the start also sets isEndOfBook and moves the page back to 0.
			isEndOfBook = true;
			stopPlayer();
			notifyPageChanged(0);
			return false;
		}

		// additional processing only when skipping pagebreaks
		if (skipPagebreaks) {
			// Keeps stepping back while the landed entry is a pagebreak. It may run off the start,
			// which the check below catches.
			while (true) {
				if (!entries.get(currentIndex).epubType.equals("pagebreak")) {
					break;
				}
				currentIndex = findPreviousParagraph(currentIndex);
				if (currentIndex < 0) break;
			}
		}

		// start of book reached
		if (currentIndex < 0) {
			isEndOfBook = true;
			stopPlayer();
			notifyPageChanged(0);
			return false;
		}

		notifyPageStart();

		return true;
	}

	final boolean moveToNextParagraph() {
		// On failure currentIndex is left at entries.size(), so getCurrentEntry returns null.
		currentIndex = findNextParagraph(currentIndex);

		if (currentIndex >= entries.size()) {
			stopPlayer();
			notifyPageProgress(0);
			return false;
		}

		// additional processing only when skipping pagebreaks
		if (skipPagebreaks) {
			// Mirrors the backward loop, skipping pagebreaks until a non-pagebreak "par" is found
			// or the list ends.
			while (true) {
				if (!entries.get(currentIndex).epubType.equals("pagebreak")) {
					break;
				}
				currentIndex = findNextParagraph(currentIndex);
				if (currentIndex >= entries.size()) break;
			}
		}

		if (currentIndex >= entries.size()) {
			stopPlayer();
			notifyPageProgress(0);
			return false;
		}

		notifyPageEnd();

		return true;
	}

	private final void notifyPageReset() {
		if (pageType == 2 &&
				ReflowBookOnePage.instance != null) {
			ReflowBookOnePage.instance.stopMediaHighlight();
		} else if (pageType == 3 &&
				ReflowBookTwoPage.currentInstance != null) {
			// the two-page view is not notified
		} else if (pageType == 4 &&
				ReflowBookScrollPage.instance != null) {
			ReflowBookScrollPage.instance.stopMediaHighlight();
		}
	}

	private final void notifyPageStart() {
		if (pageType == 2 &&
				ReflowBookOnePage.instance != null) {
			ReflowBookOnePage.instance.clearMediaSelection();
		} else if (pageType == 3 &&
				ReflowBookTwoPage.currentInstance != null) {
			// the two-page view is not notified
		} else if (pageType == 4 &&
				ReflowBookScrollPage.instance != null) {
			ReflowBookScrollPage.instance.clearMediaSelection();
		}
	}

	private final void notifyPageEnd() {
		if (pageType == 2 &&
				ReflowBookOnePage.instance != null) {
			ReflowBookOnePage.instance.clearMediaHighlight();
		} else if (pageType == 3 &&
				ReflowBookTwoPage.currentInstance != null) {
			// the two-page view is not notified
		} else if (pageType == 4 &&
				ReflowBookScrollPage.instance != null) {
			ReflowBookScrollPage.instance.clearMediaHighlight();
		}
	}

	// main public interface for playing media, pausing, and resuming
	public int playFromIndex(int indexOrTime,
			boolean backtrack, int quizIndex, int quizType) {
		// Returns 2 when this call pauses speech or the player, and 1 otherwise.
		int selectedItem = 1;

		if (entries.size() == 0) {
			// An empty list and a failed match both report 1000 to the page.
			notifyPageProgress(1000);
		} else if (isSpeaking) {
			if (speechPaused) {
				// actionResume resumes paused speech and actionPause pauses it. actionStop is used
				// when speech is stopped.
				highlightText(currentText, actionResume);

				// flag used to handle paused state
				speechPaused = !speechPaused;
			} else {
				highlightText(currentText, actionPause);

				// flag used to handle paused state
				speechPaused = !speechPaused;

				selectedItem = 2;
			}
		} else if (player.isPlaying()) {
			// Only the flag is set here. The next call clears it instead of starting a new search.
			pausedByUser = true;
			selectedItem = 2;
		} else if (pausedByUser) {
			pausedByUser = false;
		} else {
			int found = findParagraphIndex(indexOrTime,
					backtrack, quizIndex, quizType);

			if (found == -1) {
				notifyPageProgress(1000);
			} else {
				// The sequence runs on a daemon thread starting at the found paragraph, and
				// isPlaybackPending marks it as requested.
				seekIndex = -1;
				isPlaybackPending = true;

				SequenceSyncThread sequenceThread = new SequenceSyncThread(this, found);
				sequenceThread.setDaemon(true);
				sequenceThread.start();
			}
		}
		
		return selectedItem;
	}

	public void skipToPrevious() {
		if (isSpeaking) {
			highlightText(currentText, actionStop);

			// flag used to handle paused state
			pausedByUser = false;
			isSpeaking = false;
		}
		
		// Stepping is ignored while paused by the user. Stopping speech above clears that pause
		// first.
		if (!pausedByUser) {
			isStepping = true;

			moveToPreviousParagraph();
		}
	}

	public void playEntry(int currentIndex) {
		// Only a playing player is stopped; the new player then replaces it in the field, and the
		// old one is released after that.
		MediaPlayer oldPlayer = player;
		if (oldPlayer != null && oldPlayer.isPlaying()) {
			oldPlayer.stop();
			oldPlayer.reset();
		}
		
		// send media file to player
        Uri uri = FileUtil.parseUri(entries.get(currentIndex).audioSrc);

        // create a media player and register for completion callback
        MediaPlayer created = MediaPlayer.create(context, uri);
        player = (created != null) ? created : new MediaPlayer();
		// Completion only sets isCompleted; advancing to the next entry is left to whoever reads
		// that flag.
		player.setOnCompletionListener(new SmilCompletionListener(this));
		if (oldPlayer != null)
			oldPlayer.release();
	}

	public void setTouchPosition(int X, int Y) {
		touchX = X;
		touchY = Y;
	}

	public void setEntries(ArrayList entries) {
		this.entries = entries;
	}

	public void setSkipPagebreaks(boolean skipPagebreaks) {
		this.skipPagebreaks = skipPagebreaks;
	}

	public void skipToNext() {
		if (isSpeaking) {
			highlightText(currentText, actionStop);

			// flag used to handle paused state
			pausedByUser = false;
			isSpeaking = false;
		}
		
		if (!pausedByUser) {
			isStepping = true;

			moveToNextParagraph();
		}
	}

	// reset playback state and stop the player
	public void stopAll(boolean resetThread) {
		// The player is stopped in both cases; resetThread also clears the page's media highlight.
		isPlaybackPending = false;
		pausedByUser = false;
		seekIndex = -1;

		if (isSpeaking) {
			isSpeaking = false;
			highlightText(currentText, actionStop);
		}
		stopPlayer();

		if (resetThread) {
			notifyPageReset();
		}
	}

	public boolean skipToGlossary() {
		if (!pausedByUser) {
			boolean done = false;
			// Starting one deeper than the current entry lets the current entry itself count as
			// the glossary. Walking backward, each shallower entry becomes the new bound until one
			// is a glossary, depth 1 is reached, or the list starts.
			if (currentIndex < 0 || currentIndex >= entries.size()) {
				return false;
			}
			int depth = entries.get(currentIndex).depth + 1;

			// find the depth
			int startIndex = currentIndex;
			int glossaryDepth = -1;
			while (true) {
				if (startIndex < 0) {
					break;
				} else if (entries.get(startIndex).depth < depth) {
					if (entries.get(startIndex).epubType.equals("glossary")) {
						glossaryDepth = entries.get(startIndex).depth;
						break;
					} else {
						depth = entries.get(startIndex).depth;
					}
				}
				if (depth == 1) {
					break;
				}
				--startIndex;
			}

			// find a paragraph element at the same depth
			if (glossaryDepth != -1) {
				// Walks forward from the next entry. Once an entry at the glossary's depth is
				// seen, the first "par" from there on is the target.
				startIndex = currentIndex + 1;
				boolean findGlossary = false;
				while (true) {
					if (startIndex >= entries.size()) {
						break;
					}
					if (glossaryDepth == entries.get(startIndex).depth) {
						findGlossary = true;
					}
					if (findGlossary) {
						if(entries.get(startIndex).type.equals("par")) {
							done = true;
							break;
						}
					}
					++startIndex;
				}

				// Only moves currentIndex and sets isStepping; no clip is started here.
				if (done) {
					isStepping = true;
					currentIndex = startIndex;
					return true;
				}
			}

			if (!done) {
				stopPlayer();
				notifyPageProgress(0);
			}

			return done;
		} else {
			return false;
		}
	}

	/**
	 * Used to terminate and prevent further playback of current audio clip.
	 */
	public void stopPlayer() {
		// clear highlighted text on stop
		sendTextToPage("");

		if (player != null) {
			// A paused or idle player is left as it is; only a playing one is stopped and reset.
			if (player.isPlaying()) {
				player.stop();
				player.reset();
			}
		}
	}

	public SmilEntry getCurrentEntry() {
		// Returns null when no entries are set or currentIndex is out of range, such as -1 after
		// reaching the start or size() after the end.
		if (entries != null) {
			if (currentIndex >= 0 && currentIndex < entries.size()) {
				return entries.get(currentIndex);
			}
		}
		
		return null;
	}
	
	public int getCurrentIndex() {
		// Returns -1 in the same cases where getCurrentEntry returns null.
		if (entries != null) {
			if (currentIndex >= 0 && currentIndex < entries.size()) {
				return currentIndex;
			}
		}

		return -1;
	}
}
