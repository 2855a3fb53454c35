package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.start.AppDriver;
import com.compassmedia.epub.reader.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scrolling reflowable reader (page mode 4), opened from the shelf. */
@RunWith(RobolectricTestRunner.class)
public class ReflowBookScrollPageTest {

	/** Drags the seek bar to the book page and lets go. */
	private static void seek(ReflowBookScrollPage reader, int page) {
		SeekBar bar = (SeekBar) reader.findViewById(R.id.page_navi_seekbar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress((page - 1) * reader.tocList.get(0).interval);
		listener.onStopTrackingTouch(bar);
		ReflowBooks.idle();
	}

	@Test
	public void seekBarMovesThroughTheChapters() throws Exception {
		AppDriver driver = new AppDriver();
		ReflowBookScrollPage reader = (ReflowBookScrollPage) ReflowBooks.openFromShelf(driver, 4);
		ReflowWebView view = reader.currentWebView();
		assertTrue(ReflowBooks.loadedText(view).contains(ReflowBooks.CHAPTERS[0]));
		// the chapter scrolls down its pages, one screen high each: 3, 2 and 2 of them
		ReflowBooks.finishChapter(view, 3);
		ReflowBooks.paginate(reader.pageWebView, 3, 2, 2);

		seek(reader, 3);
		assertEquals(3, view.getSpinePage());
		assertEquals(2 * view.getHeight(), view.getScrollY());
		assertEquals("3 / 7", ((TextView) reader.findViewById(R.id.footer_page_text)).getText().toString());

		// volume-down scrolls one screen on, volume-up one screen back once the views are ready
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		driver.settle(1000);
		assertEquals(2, view.getSpinePage());
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		ReflowBooks.idle();
		assertEquals(3, view.getSpinePage());
		assertEquals(2 * view.getHeight(), view.getScrollY());

		// book page 4 is the top of chapter 2
		seek(reader, 4);
		view = reader.currentWebView();
		assertTrue(ReflowBooks.loadedUrl(view).endsWith("/chapter2.xhtml"));
		ReflowBooks.finishChapter(view, 2);
		assertEquals(1, reader.bookInfo.spineIndex);
		assertEquals(1, view.getSpinePage());
		assertEquals(0, view.getScrollY());
	}
}
