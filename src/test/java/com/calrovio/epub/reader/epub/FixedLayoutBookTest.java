/*
 * Drives the app from its launcher to the shelf and into one of two fixed-layout readers, and
 * checks page turns, jumps from the strip and the contents list, bookmarks, media overlays, inline
 * media, links and zoom. openFromShelf starts a fresh AppDriver, writes a three-page EPUB with
 * EpubFiles.fixedLayout, imports it through ShelfBooks and hands over to tapBookOnShelf, which
 * finds the row by bookId, dismisses the login question and rotates the device. The fields driver,
 * shelf and bookId are set by openFromShelf and read by later helpers, so each test opens a book
 * before it reopens one from the shelf. finishLoads then plays the part of WebView and the page
 * script, which nothing runs here, and touch reports each gesture both as MotionEvents and through
 * the page's JavaScript bridge.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.custom.FixedJavaScriptInterface;
import com.calrovio.epub.reader.custom.FixedPageWebView;
import com.calrovio.epub.reader.custom.FixedWebView;
import com.calrovio.epub.reader.database.DatabaseHelper;
import com.calrovio.epub.reader.entity.BookItem;
import com.calrovio.epub.reader.main.ReaderBaseActivity;
import com.calrovio.epub.reader.media.VideoFullscreen;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.testutil.EpubFiles;
import com.calrovio.epub.testutil.ShelfBooks;
import com.compassmedia.epub.reader.app.R;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The fixed-layout readers, from the shelf: a three-page pre-paginated book is imported as the
 * shelf imports, tapped, and read in the two-page reader (spread "landscape") or the one-page
 * reader (spread "none"). No page script runs here, so the tests call the page's bridge where the
 * readers wait on it, and finish the web views' loads as WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class FixedLayoutBookTest {

	/**
	 * Replaced by every openFromShelf call; its settle method returns the activity in front, which
	 * the tests compare by identity.
	 */
	private AppDriver driver;
	/**
	 * The shelf activity the launcher settles on, kept so tapBookOnShelf can search its list after
	 * a reader is closed.
	 */
	private ReaderBaseActivity shelf;
	/**
	 * Id returned by ShelfBooks.importEpub; tapBookOnShelf matches shelf rows on it and the
	 * progress query reads BOOK_LIST by it.
	 */
	private String bookId;
	/** The body of page 1's media overlay in the next book opened. */
	private String overlay = EpubFiles.HALF_SECOND_PAR;

	/**
	 * With spread "landscape", the cover spread has a blank left page and page 1 on the right, and
	 * the label counts page 1 of the 3.
	 */
	@Test
	public void spreadBookOpensInLandscapeWithItsCoverAlone() throws Exception {
		FixedLayoutBook book = openSpreadBook();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, book.getRequestedOrientation());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, book.getResources().getConfiguration().orientation);
		assertTrue(book.leftWebView.showingBlank);
		assertEquals("page1.xhtml", book.rightWebView.currentFile);
		assertEquals(View.VISIBLE, book.rightWebView.getVisibility());
		assertEquals("1 / 3", label(book));
	}

	@Test
	public void onePageBookOpensInPortraitTurnsByPageAndReopensWhereItWasLeft() throws Exception {
		// A book with spread "none" opens in the one-page reader, requested in portrait.
		FixedLayoutBookOnePage book = openPageBook();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, book.getRequestedOrientation());
		assertEquals("page1.xhtml", book.leftWebView.currentFile);
		assertEquals(View.VISIBLE, book.leftWebView.getVisibility());
		assertEquals("1 / 3", label(book));
		// swipe, a tap on the left edge, a curl from the right edge
		drag(book.leftWebView, 500, 100, 0);
		finishLoads(book.leftWebView);
		assertEquals("page2.xhtml", book.leftWebView.currentFile);
		assertEquals("2 / 3", label(book));
		// Equal from and to values give a tap with no moves; at x 20 it lands on the left edge and
		// turns back.
		drag(book.leftWebView, 20, 20, 0);
		finishLoads(book.leftWebView);
		assertEquals("page1.xhtml", book.leftWebView.currentFile);
		// From 590 to 290 there are six moves with 150 ms before each, about 900 ms of real time,
		// which makes a slow drag from the right edge that curls the page.
		drag(book.leftWebView, 590, 290, 150);
		finishLoads(book.leftWebView);
		assertEquals("page2.xhtml", book.leftWebView.currentFile);
		// The curl has to end once the new page has loaded.
		assertTrue(!book.curlView.busy);
		drag(book.leftWebView, 500, 100, 0);
		finishLoads(book.leftWebView);
		assertEquals("3 / 3", label(book));
		// at the last page a swipe stays there
		drag(book.leftWebView, 500, 100, 0);
		finishLoads(book.leftWebView);
		// spineIndex is zero-based, so 2 is still the third page after the extra swipe.
		assertEquals(2, book.bookInfo.spineIndex);
		// the shelf's progress is told page 3 of 3
		Cursor stored = DatabaseHelper.getDatabase(book).rawQuery("SELECT NOW_PAGE, NOW_TOTAL_PAGE FROM BOOK_LIST WHERE BOOK_ID = ?", new String[] { bookId });
		stored.moveToFirst();
		assertEquals("3 of 3", stored.getInt(0) + " of " + stored.getInt(1));
		stored.close();
		book.onBackPressed();
		// Back from the reader returns to the same shelf instance, not a new one.
		assertTrue(driver.settle(2000) == shelf);
		// Reopening uses the same path as the first open, login answer and rotation included, so
		// the reader restores its saved position by itself.
		FixedLayoutBookOnePage again = (FixedLayoutBookOnePage) tapBookOnShelf();
		finishLoads(again.leftWebView);
		assertEquals("page3.xhtml", again.leftWebView.currentFile);
		assertEquals("3 / 3", label(again));
	}

	@Test
	public void onePageStripAndContentsListJumpToAPage() throws Exception {
		FixedLayoutBookOnePage book = openPageBook();
		// The strip and the contents' page tab are checked only after the off-screen renderer has
		// drawn every page.
		renderPagePictures(book);
		// one picture a page in the strip
		android.view.ViewGroup strip = (android.view.ViewGroup) book.findViewById(R.id.page_navi_image_list);
		assertEquals(View.VISIBLE, book.findViewById(R.id.page_move_menu).getVisibility());
		assertEquals(3, strip.getChildCount());
		// The third child of the strip is page 3; its thumbnail group takes the click.
		strip.getChildAt(2).findViewById(R.id.thumbnail_group).performClick();
		finishLoads(book.leftWebView);
		assertEquals("page3.xhtml", book.leftWebView.currentFile);
		// the contents: a chapter, then a page picture
		book.findViewById(R.id.top_menu_list).performClick();
		FixedTocList toc = (FixedTocList) driver.settle(2000);
		toc.findViewById(R.id.toc_btn).performClick();
		driver.settle(500);
		((ListView) toc.findViewById(R.id.fixed_toc_listview)).performItemClick(null, 1, 1);
		assertTrue(driver.settle(1000) == book);
		finishLoads(book.leftWebView);
		assertEquals("page2.xhtml", book.leftWebView.currentFile);
		book.findViewById(R.id.top_menu_list).performClick();
		toc = (FixedTocList) driver.settle(2000);
		toc.findViewById(R.id.toc_shelf_btn).performClick();
		driver.settle(500);
		ListView pages = (ListView) toc.findViewById(R.id.fixed_toc_shelf_listview);
		// The page tab's row is built from its adapter and not taken from the screen; its first
		// thumbnail jumps to page 1.
		pages.getAdapter().getView(0, null, pages).findViewById(R.id.thumbnail_no_1).performClick();
		assertTrue(driver.settle(1000) == book);
		finishLoads(book.leftWebView);
		assertEquals("page1.xhtml", book.leftWebView.currentFile);
		assertEquals("1 / 3", label(book));
	}

	@Test
	public void onePageBookmarkIsAddedAndRemoved() throws Exception {
		FixedLayoutBookOnePage book = openPageBook();
		View ribbon = book.findViewById(R.id.top_book_mark_on_menu);
		book.findViewById(R.id.top_menu_book_mark_off).performClick();
		assertEquals(View.VISIBLE, ribbon.getVisibility());
		// For the one-page reader the store reports 1 for spine 0 with -1 as the third value while
		// the bookmark exists, and 0 once it has been removed.
		assertEquals(1, book.tocStore.saveReadPosition(book.bookInfo, 0, -1));
		book.findViewById(R.id.top_menu_book_mark_on).performClick();
		driver.settle(300);
		assertEquals(View.GONE, ribbon.getVisibility());
		assertEquals(0, book.tocStore.saveReadPosition(book.bookInfo, 0, -1));
	}

	@Test
	public void onePageMediaOverlayPlaysAndGoesOnToTheNextPage() throws Exception {
		// MediaInfo(500, 0) gives every clip 500 ms of duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		FixedLayoutBookOnePage book = openPageBook();
		book.findViewById(R.id.top_menu_smil).performClick();
		driver.settle(300);
		PopupWindow popup = shadowOf(driver.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_play).performClick();
		assertTrue(book.smilPlayNextButton.isSelected());
		// The overlay's first par points at fragment t1, and the player's data source is that
		// par's audio file.
		waitFor(() -> book.smilPlaying);
		assertEquals("t1", book.smilParList.get(0).fragmentId);
		assertEquals(DataSource.toDataSource(book, FileUtil.parseUri(book.smilParList.get(0).audioSrc)), shadowOf(book.smilPlayer).getDataSource());
		// When the clip ends, playback moves on to spine 1 by itself.
		waitFor(() -> book.bookInfo.spineIndex == 1);
		finishLoads(book.leftWebView);
		assertEquals("page2.xhtml", book.leftWebView.currentFile);
	}

	@Test
	public void spreadReaderGoesToThePageAnAuthoringToolNames() throws Exception {
		FixedLayoutBook book = openSpreadBook();
		// The broadcast names page 3; the spread reader shows the spread that holds it, page 2 on
		// the left and page 3 on the right.
		book.sendBroadcast(new Intent("refresh_authoring_book").putExtra("refresh_authoring_command", 13).putExtra("refresh_authoring_value", "3"));
		finishLoads(book.leftWebView, book.rightWebView);
		assertEquals("page2.xhtml", book.leftWebView.currentFile);
		assertEquals("page3.xhtml", book.rightWebView.currentFile);
	}

	@Test
	public void onePageOverlayParInASeqWithoutClipTimesSpansTheWholeAudio() throws Exception {
		// openFromShelf reads this field when it writes the book, so it has to be set before
		// opening; this par sits inside a seq and has no clip times.
		overlay = "<seq id=\"s1\"><par id=\"par1\"><text src=\"page1.xhtml#t1\"/><audio src=\"audio.wav\"/></par></seq>";
		FixedLayoutBookOnePage book = openPageBook();
		assertEquals("t1", book.smilParList.get(0).fragmentId);
		// Without clip times the par starts at 0 and runs to at least 500 ms, the length of the
		// audio.
		assertEquals(0, book.smilParList.get(0).clipBegin);
		assertTrue(book.smilParList.get(0).clipEnd >= 500);
	}

	@Test
	public void swipeTapAndCurlTurnTheSpread() throws Exception {
		FixedLayoutBook book = openSpreadBook();
		// at the first spread a tap on the left edge says so and stays
		drag(book.leftWebView, 20, 20, 0);
		assertEquals(book.getString(R.string.alert_page_first), ShadowToast.getTextOfLatestToast());
		assertEquals(0, book.bookInfo.spineIndex);
		// a quick swipe to the left turns forward
		drag(book.rightWebView, 500, 100, 0);
		finishLoads(book.leftWebView, book.rightWebView);
		assertEquals(1, book.bookInfo.spineIndex);
		assertEquals("page2.xhtml", book.leftWebView.currentFile);
		assertEquals("page3.xhtml", book.rightWebView.currentFile);
		assertEquals("3 / 3", label(book));
		// a tap on the left edge turns back
		drag(book.leftWebView, 20, 20, 0);
		finishLoads(book.leftWebView, book.rightWebView);
		assertEquals(0, book.bookInfo.spineIndex);
		assertEquals("page1.xhtml", book.rightWebView.currentFile);
		// a slow drag from the right edge curls the page over
		drag(book.rightWebView, 590, 290, 150);
		assertEquals(1, book.bookInfo.spineIndex);
		finishLoads(book.leftWebView, book.rightWebView);
		assertEquals("page3.xhtml", book.rightWebView.currentFile);
		assertTrue(!book.curlView.busy);
		// After the curl the zoom view that holds the pages is visible again.
		assertEquals(View.VISIBLE, book.zoomView.getVisibility());
	}

	@Test
	public void pinchZoomsInAndDoubleTapZoomsOut() throws Exception {
		FixedLayoutBook book = openSpreadBook();
		assertEquals(1f, book.zoomView.targetScale, 0f);
		long down = SystemClock.uptimeMillis();
		// One finger goes down at x 235; a second then joins at 20 apart (215 and 255), and the
		// moves spread them to 120 apart (115 and 355), so the distance between them grows from 40
		// to 240.
		book.zoomView.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_DOWN, 1, 0));
		// The pointer index 1, shifted into the action, marks the second finger as the one going
		// down.
		book.zoomView.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 20));
		for (int spread = 40; spread <= 120; spread += 20) {
			book.zoomView.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 2, spread));
		}
		book.zoomView.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 120));
		book.zoomView.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_UP, 1, 120));
		driver.settle(300);
		assertTrue(book.zoomView.targetScale > 1f);
		// a double tap zooms back out
		touch(book.leftWebView, 300, 300, 0);
		touch(book.leftWebView, 300, 300, 0);
		driver.settle(300);
		assertEquals(1f, book.zoomView.targetScale, 0f);
	}

	@Test
	public void topMenuAndPageStripJumpToASpread() throws Exception {
		FixedLayoutBook book = openSpreadBook();
		renderPagePictures(book);
		View menu = book.findViewById(R.id.top_pannel_menu);
		View strip = book.findViewById(R.id.page_move_menu);
		// the reader opens with its menus; a tap in the middle hides them and the next one shows them
		assertEquals(View.VISIBLE, menu.getVisibility());
		// A tap at x 500 in the middle of the page toggles both the top menu and the page strip.
		drag(book.leftWebView, 500, 500, 0);
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(View.GONE, strip.getVisibility());
		Thread.sleep(600);
		drag(book.leftWebView, 500, 500, 0);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(View.VISIBLE, strip.getVisibility());
		android.view.ViewGroup spreads = (android.view.ViewGroup) book.findViewById(R.id.page_navi_image_list);
		// Three pages make two spreads, so the strip holds two pictures.
		assertEquals(2, spreads.getChildCount());
		spreads.getChildAt(1).findViewById(R.id.thumbnail_group).performClick();
		finishLoads(book.leftWebView, book.rightWebView);
		assertEquals(1, book.bookInfo.spineIndex);
		assertEquals("3 / 3", label(book));
	}

	@Test
	public void closingSavesThePositionAndTheShelfReopensThere() throws Exception {
		FixedLayoutBook book = openSpreadBook();
		// Turns to the second spread before closing, so there is a position other than the start
		// to save.
		drag(book.rightWebView, 500, 100, 0);
		finishLoads(book.leftWebView, book.rightWebView);
		book.onBackPressed();
		assertTrue(driver.settle(2000) == shelf);
		FixedLayoutBook again = (FixedLayoutBook) tapBookOnShelf();
		// Reopening creates a new reader, which gets its spread only from the stored position.
		assertTrue(again != book);
		finishLoads(again.leftWebView, again.rightWebView);
		assertEquals(1, again.bookInfo.spineIndex);
		assertEquals("page2.xhtml", again.leftWebView.currentFile);
		assertEquals("page3.xhtml", again.rightWebView.currentFile);
		assertEquals("3 / 3", label(again));
	}

	@Test
	public void landscapeBookHandedOverByAnotherAppLeavesTheShelfListingTheBooks() throws Exception {
		// This test builds its own driver and opens its book with ACTION_VIEW on the file rather
		// than from the shelf, so the shelf and bookId fields stay unset.
		driver = new AppDriver();
		driver.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(driver.app, AppMainLauncher.class));
		driver.settle(20000);
		File file = EpubFiles.fixedLayout(new File(Environment.getExternalStorageDirectory(), "Download/Turned Book.epub"), "Turned Book", "auto", "landscape");
		driver.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(driver.app, AppMainLauncher.class));
		driver.settle(20000);
		// The neutral button answers the question the app asks before opening the book.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		driver.settle(2000);
		// The device is rotated as the landscape reader asks, then Back has to land on a shelf
		// that lists both the existing book and the new one.
		driver.rotate().onBackPressed();
		assertTrue(driver.settle(3000) instanceof BookShelfMain);
		assertTrue(driver.visibleTexts().toString(), driver.visibleTexts().containsAll(Arrays.asList("Sample Book", "Turned Book")));
	}

	@Test
	public void contentsListJumpsToTheChosenChapterOrPage() throws Exception {
		FixedLayoutBook book = openSpreadBook();
		renderPagePictures(book);
		book.findViewById(R.id.top_menu_list).performClick();
		FixedTocList toc = (FixedTocList) driver.settle(2000);
		toc.findViewById(R.id.toc_btn).performClick();
		driver.settle(500);
		ListView chapters = (ListView) toc.findViewById(R.id.fixed_toc_listview);
		// The book's contents hold three chapters, and the third is titled "Ending".
		assertEquals(3, chapters.getCount());
		assertEquals("Ending", ((com.calrovio.epub.reader.entity.TocItem) chapters.getItemAtPosition(2)).title);
		// The third chapter is on page 3, so the reader shows the second spread with page 3 on the
		// right.
		chapters.performItemClick(null, 2, 2);
		assertTrue(driver.settle(1000) == book);
		finishLoads(book.leftWebView, book.rightWebView);
		assertEquals(1, book.bookInfo.spineIndex);
		assertEquals("page3.xhtml", book.rightWebView.currentFile);
		// the page tab: the first spread's thumbnail
		drag(book.leftWebView, 500, 500, 0);
		book.findViewById(R.id.top_menu_list).performClick();
		toc = (FixedTocList) driver.settle(2000);
		toc.findViewById(R.id.toc_shelf_btn).performClick();
		driver.settle(500);
		ListView pages = (ListView) toc.findViewById(R.id.fixed_toc_shelf_listview);
		assertEquals(View.VISIBLE, pages.getVisibility());
		// One row covers the whole book; its left group stands for the first spread.
		assertEquals(1, pages.getCount());
		View row = pages.getAdapter().getView(0, null, pages);
		row.findViewById(R.id.thumbnail_left_group).performClick();
		assertTrue(driver.settle(1000) == book);
		finishLoads(book.leftWebView, book.rightWebView);
		assertEquals(0, book.bookInfo.spineIndex);
		assertEquals("page1.xhtml", book.rightWebView.currentFile);
	}

	@Test
	public void bookmarkIsAddedAndRemovedOnTheSpread() throws Exception {
		FixedLayoutBook book = openSpreadBook();
		View ribbon = book.findViewById(R.id.top_book_mark_on_menu);
		assertEquals(View.GONE, ribbon.getVisibility());
		book.findViewById(R.id.top_menu_book_mark_off).performClick();
		assertEquals(View.VISIBLE, ribbon.getVisibility());
		// The spread reader asks the store about spine 0 with 1 as the third value; the answer is
		// 1 while the bookmark exists and 0 after it is removed.
		assertEquals(1, book.bookMarkStore.saveReadPosition(book.bookInfo, 0, 1));
		book.findViewById(R.id.top_menu_book_mark_on).performClick();
		driver.settle(300);
		assertEquals(View.GONE, ribbon.getVisibility());
		assertEquals(0, book.bookMarkStore.saveReadPosition(book.bookInfo, 0, 1));
	}

	@Test
	public void linksJumpInTheBookOpenLocalFilesAndHandOutsideLinksToOtherApps() throws Exception {
		FixedLayoutBook book = openSpreadBook();
		FixedWebView page = book.rightWebView;
		// The folder is the base URL up to and including its last '/': a base of
		// /x/OEBPS/page1.xhtml gives /x/OEBPS/.
		String base = shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
		String folder = base.substring(0, base.lastIndexOf('/') + 1);
		// outside links go to another app
		for (String url : new String[] { "http://example.com/", "mailto:reader@example.com", "tel:5550100" }) {
			followLink(page, url);
			Intent view = shadowOf(book).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		// a file outside the spine opens in the popup
		followLink(page, folder + "notes.xhtml");
		Activity popup = driver.settle(1500);
		assertTrue(popup instanceof WebviewPopup);
		assertEquals("notes.xhtml", popup.getIntent().getStringExtra("intent_src_file"));
		popup.onBackPressed();
		assertTrue(driver.settle(1000) == book);
		// a page of the book: its spread
		followLink(page, folder + "page3.xhtml");
		finishLoads(book.leftWebView, book.rightWebView);
		assertEquals(1, book.bookInfo.spineIndex);
		assertEquals("page3.xhtml", book.rightWebView.currentFile);
	}

	@Test
	public void mediaOverlayPlaysFromItsPopupAndGoesOnToTheNextSpread() throws Exception {
		// this host decodes no audio: the player is told how long the clip is
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		FixedLayoutBook book = openSpreadBook();
		book.findViewById(R.id.top_menu_smil).performClick();
		driver.settle(300);
		PopupWindow popup = shadowOf(driver.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		SeekBar volume = (SeekBar) popup.getContentView().findViewById(R.id.seekbar_volume);
		// The listener is called directly with fromUser true; progress 3 has to become the music
		// stream's volume.
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
		assertEquals(3, ((AudioManager) book.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
		popup.getContentView().findViewById(R.id.btn_play).performClick();
		// Play closes the popup and selects the play-next button.
		assertTrue(!popup.isShowing());
		assertTrue(book.smilPlayNextButton.isSelected());
		// playback starts after 1.2 s with the overlay's clip of page 1
		waitFor(() -> book.smilPlaying);
		// The overlay yields a single item, t1, whose audio resolves to OEBPS/audio.wav.
		assertEquals(1, book.smilItems.size());
		assertEquals("t1", book.smilItems.get(0).fragmentId);
		assertTrue(book.smilItems.get(0).audioSrc.endsWith("OEBPS/audio.wav"));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(book.mediaPlayer).getState());
		assertEquals(DataSource.toDataSource(book, FileUtil.parseUri(book.smilItems.get(0).audioSrc)), shadowOf(book.mediaPlayer).getDataSource());
		// at its end play-next turns to the next spread
		waitFor(() -> book.bookInfo.spineIndex == 1);
		finishLoads(book.leftWebView, book.rightWebView);
		assertEquals(1, book.bookInfo.spineIndex);
		// Play-next stays selected after the automatic turn to the next spread.
		assertTrue(book.smilPlayNextButton.isSelected());
	}

	@Test
	public void inlineAudioPlaysOnThePageAndVideoOpensFullScreen() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		FixedLayoutBook book = openSpreadBook();
		FixedWebView page = book.rightWebView;
		// the layers the page reported, over page 1
		Button play = (Button) page.findViewById(R.id.audio_play);
		SeekBar position = (SeekBar) page.findViewById(R.id.audio_seekbar);
		assertEquals(500, position.getMax());
		// The first click starts playback and the second stops it; the button's selection follows.
		play.performClick();
		assertTrue(play.isSelected());
		waitFor(() -> position.getProgress() > 0);
		play.performClick();
		assertTrue(!play.isSelected());
		// the video's full-screen button
		page.findViewById(R.id.video_fullscreen).performClick();
		Activity video = driver.settle(1000);
		assertTrue(video instanceof VideoFullscreen);
		// The full-screen activity receives the video's path from the reported rectangles, under
		// fileRes.
		assertTrue(video.getIntent().getStringExtra("fileRes").endsWith("OEBPS/clip.mp4"));
		video.onBackPressed();
		assertTrue(driver.settle(1000) == book);
	}

	// ---------------------------------------------------------------- helpers

	/** Starts the app, imports a spread book as the shelf does and opens it, landscape. */
	private FixedLayoutBook openSpreadBook() throws Exception {
		// Spread "landscape" sends the book to the two-page reader, and both of its web views have
		// to finish loading before a test begins.
		FixedLayoutBook book = (FixedLayoutBook) openFromShelf("Spread Book", "landscape", "landscape");
		finishLoads(book.leftWebView, book.rightWebView);
		return book;
	}

	/** The same with a one-page book, portrait. */
	private FixedLayoutBookOnePage openPageBook() throws Exception {
		// Spread "none" sends it to the one-page reader, which has only a left web view.
		FixedLayoutBookOnePage book = (FixedLayoutBookOnePage) openFromShelf("Page Book", "none", "portrait");
		finishLoads(book.leftWebView);
		return book;
	}

	/**
	 * Order matters: the launcher has to settle on the shelf before importing, the book file is
	 * written with the current overlay, and the shelf is re-sorted by recent before its row is
	 * tapped.
	 */
	private Activity openFromShelf(String title, String spread, String orientation) throws Exception {
		driver = new AppDriver();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(driver.app, AppMainLauncher.class);
		driver.start(launch);
		shelf = (ReaderBaseActivity) driver.settle(20000);
		File file = EpubFiles.fixedLayout(new File(Environment.getExternalStorageDirectory(), "Download/" + title + ".epub"), title, spread, orientation, overlay);
		// The import runs as the shelf's own import does and returns the id that tapBookOnShelf
		// searches for.
		bookId = ShelfBooks.importEpub(shelf, file);
		shelf.findViewById(R.id.sort_recent_btn).performClick();
		driver.settle(2000);
		return tapBookOnShelf();
	}

	/** Taps the book in the shelf's list, answers "No" to the login question, and turns the device as the reader asks. */
	private Activity tapBookOnShelf() throws Exception {
		ListView list = (ListView) shelf.findViewById(R.id.book_shelf_listview);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Rows that are not BookItem are skipped; a row is chosen only by its bookId.
			if (item instanceof BookItem && bookId.equals(((BookItem) item).bookId)) {
				list.performItemClick(null, i, i);
			}
		}
		driver.settle(300);
		// The login question is answered "No" only when it is showing, so a reopen without it
		// carries on.
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		if (login != null && login.isShowing()) {
			login.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		}
		driver.settle(2000);
		// The rotation applies the orientation the reader requested; the settle after it returns
		// the reader in front.
		driver.rotate();
		return driver.settle(3000);
	}

	/** Finishes the loads the readers started, as WebView and the page script would: page finished, then the media rects. */
	private void finishLoads(FixedWebView... views) throws Exception {
		driver.settle(300);
		for (FixedWebView view : views) {
			if (!view.pageLoaded) {
				shadowOf(view).getWebViewClient().onPageFinished(view, "");
			}
		}
		driver.settle(300);
		for (FixedWebView view : views) {
			if (!view.pageLoaded && !view.showingBlank) {
				// A view counts as loaded only after its rectangles arrive; for every page but
				// page 1 an empty string is sent.
				bridge(view).ret_fixedMediaRects_info(mediaRects(view));
			}
		}
		driver.settle(1000);
	}

	/**
	 * Polls up to 40 times with 100 ms settles, about 4 s of run time, then fails if the condition
	 * still does not hold.
	 */
	private void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
			driver.settle(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Lets the reader's off-screen renderer draw the picture of each page (the page tab, the strip and the curl show them). */
	private void renderPagePictures(Activity reader) throws Exception {
		// The renderer gets up to five finished loads, each followed by an 800 ms settle, and has
		// to have stopped by then.
		FixedPageWebView renderer = (FixedPageWebView) reader.findViewById(R.id.fixed_page_webview);
		for (int i = 0; i < 5 && renderer.running; i++) {
			shadowOf(renderer).getWebViewClient().onPageFinished(renderer, "");
			driver.settle(800);
		}
		assertTrue(!renderer.running);
	}

	/** What the page script reports of the page's media: page 1 holds an audio and a video (type, src, id, autoplay, z, left, top, width, height). */
	private static String mediaRects(FixedWebView view) {
		// Only page 1 holds media; every other page reports nothing.
		if (!view.currentFile.equals("page1.xhtml")) {
			return "";
		}
		String base = shadowOf(view).getLastLoadDataWithBaseURL().baseUrl;
		String folder = base.substring(0, base.lastIndexOf('/') + 1);
		return "audio," + folder + "audio.wav,a1,0,1,20,600,560,60;video," + folder + "clip.mp4,v1,0,1,20,300,560,280;";
	}

	private static FixedJavaScriptInterface bridge(FixedWebView view) {
		// The readers register the bridge under this name; the helpers call it as the page script
		// would.
		return (FixedJavaScriptInterface) shadowOf(view).getJavascriptInterface("CALROVIO_Android");
	}

	/**
	 * A horizontal drag across a page (a tap when fromX is toX) between viewport x values, a move each
	 * 50 units after pause ms; the page reports the moves and the release, as its script does.
	 */
	private void drag(FixedWebView page, int fromX, int toX, long pause) throws Exception {
		touch(page, fromX, toX, pause);
		driver.settle(600);
	}

	/**
	 * The distance from fromX to toX has to be a multiple of 50, or the loop never reaches toX;
	 * each move goes to the zoom view as a MotionEvent and to the bridge together with the page's
	 * index.
	 */
	private static void touch(FixedWebView page, int fromX, int toX, long pause) throws Exception {
		// The zoom view is three parents above the page, and it receives the MotionEvents.
		View zoom = (View) page.getParent().getParent().getParent();
		long down = SystemClock.uptimeMillis();
		int y = 400;
		zoom.dispatchTouchEvent(event(page, down, MotionEvent.ACTION_DOWN, fromX, y));
		for (int x = fromX; x != toX; x += (toX > fromX ? 50 : -50)) {
			Thread.sleep(pause);
			zoom.dispatchTouchEvent(event(page, down, MotionEvent.ACTION_MOVE, x, y));
			bridge(page).ret_mouseeventMove(String.valueOf(page.pageIndex), String.valueOf(x), String.valueOf(y));
		}
		zoom.dispatchTouchEvent(event(page, down, MotionEvent.ACTION_UP, toX, y));
		bridge(page).ret_mouseeventUp(String.valueOf(page.pageIndex), String.valueOf(toX), String.valueOf(y));
	}

	/** A tap on the page, then the page's navigation to url, which its client is asked about. */
	private void followLink(FixedWebView page, String url) throws Exception {
		// Draws frames first so the zoom view has placed its pages, then taps the middle; the
		// page's client has to report that it handled the URL.
		driver.settle(600);
		drawFrames((View) page.getParent().getParent().getParent(), 30);
		touch(page, 300, 300, 0);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
	}

	/** Frames of the view drawn as the display would draw them (the zoom view places its pages as it draws). */
	private static void drawFrames(View view, int frames) {
		// The bitmap matches the view's size, and each draw lets the zoom view lay out its pages
		// once more.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < frames; i++) {
			view.draw(canvas);
		}
	}

	/** A touch at a point of the page's viewport (600 x 800), in the zoom view's coordinates. */
	private static MotionEvent event(FixedWebView page, long down, int action, int x, int y) {
		int[] at = new int[2];
		page.getLocationInWindow(at);
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x * page.getWidth() / 600f, at[1] + y * page.getHeight() / 800f, 0);
	}

	/** Two fingers on the middle of the zoom view, the given distance apart (one finger: the first only). */
	private static MotionEvent pinch(long down, int action, int fingers, int apart) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 235 + (i == 0 ? -apart : apart);
			coords[i].y = 160;
		}
		// The trailing arguments are meta state, button state, x and y precision 1, device id,
		// edge flags, source and flags.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Reads the page-number text the readers show, such as "1 / 3".
	 */
	private static String label(Activity reader) {
		return ((TextView) reader.findViewById(R.id.page_navi_page_number)).getText().toString();
	}
}
