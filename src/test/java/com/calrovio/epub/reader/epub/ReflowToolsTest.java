package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.ReflowJavaScriptInterface;
import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.reader.custom.SearchWebView;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.AnnotationEntity;
import com.calrovio.epub.reader.entity.HighlightRange;
import com.calrovio.epub.reader.highlight.HighLightMemo;
import com.calrovio.epub.reader.highlight.PenLayer;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.testutil.EpubFiles;
import com.calrovio.epub.testutil.ShelfBooks;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The tool screens of each reflowable reader, on a three-chapter book whose first chapter
 * holds a note reference. Where a page script would answer, the test calls the bridge as it would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ReflowToolsTest {

	/** One page (page mode 2), two pages (3), scroll (4). */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> readers() {
		return Arrays.asList(new Object[][] { { "ReflowBookOnePage", 2 }, { "ReflowBookTwoPage", 3 }, { "ReflowBookScrollPage", 4 } });
	}

	private final String readerName;
	private final int pageConfig;

	public ReflowToolsTest(String readerName, int pageConfig) {
		this.readerName = readerName;
		this.pageConfig = pageConfig;
	}

	private static final String[] CHAPTERS = { "A lantern glows.<a xmlns:epub=\"http://www.idpf.org/2007/ops\" epub:type=\"noteref\""
			+ " href=\"notes.xhtml#n1\">1</a>", "Plain words here.", "Another lantern." };

	private AppDriver driver;
	private ReflowBookBase reader;

	/** Imports the book as the shelf does and opens it as the shelf opens a reflowable book in the reader's page mode. */
	private void openBook() throws Exception {
		driver = new AppDriver();
		File file = new File(Environment.getExternalStorageDirectory(), "Download/tools.epub");
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("OEBPS/notes.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body>"
				+ "<aside id=\"n1\"><p>The first note.</p></aside></body></html>");
		EpubFiles.reflowable(file, "Tools Book", CHAPTERS, extra);
		String bookId = ShelfBooks.importEpub(driver.app, file);
		AppPrefs.setPageConfig(driver.app, pageConfig);
		driver.start(new Intent().setClassName(driver.app, getClass().getPackage().getName() + "." + readerName)
				.putExtra("intent_book_id", bookId).putExtra("called_from_bookshelf", 1));
		reader = (ReflowBookBase) driver.settle(20000);
		// the chapter is two pages long; the right page of a spread loads once the left one is measured
		ReflowBooks.finishChapter(front(), 2);
		if (reader instanceof ReflowBookTwoPage)
			ReflowBooks.finishChapter(((ReflowBookTwoPage) reader).rightWebView(), 2);
		driver.settle(500);
	}

	/** The page view in front (the left one of two pages). */
	private ReflowWebView front() {
		if (reader instanceof ReflowBookTwoPage)
			return ((ReflowBookTwoPage) reader).cleanupWebViews();
		return reader instanceof ReflowBookOnePage ? ((ReflowBookOnePage) reader).currentWebView() : ((ReflowBookScrollPage) reader).currentWebView();
	}

	private ReflowJavaScriptInterface pageScript() {
		return (ReflowJavaScriptInterface) shadowOf(front()).getJavascriptInterface("CALROVIO_Android");
	}

	@Test
	public void contentsRowJumpsToItsChapter() throws Exception {
		openBook();
		reader.findViewById(R.id.top_menu_list).performClick();
		TocList toc = (TocList) driver.settle(2000);
		assertTrue(driver.visibleTexts().contains("Chapter 3"));

		ListView rows = (ListView) toc.findViewById(R.id.toc_listview);
		shadowOf(rows).performItemClick(2);
		driver.settle(500);
		ReflowBooks.answerPagination(driver, reader.pageWebView);

		assertEquals(reader, driver.front());
		assertEquals(2, front().getSpineIndex());
		assertTrue(ReflowBooks.loadedUrl(front()).endsWith("chapter3.xhtml"));
		// the pagination that the jump stopped goes on
		assertTrue(reader.isPaginating());
	}

	/**
	 * Types the word in the search screen and answers for each chapter the search view loads, as
	 * the page script's search does: one hit where the chapter holds the word.
	 */
	private TextSearchList search(String word) throws Exception {
		reader.findViewById(R.id.search_btn).performClick();
		TextSearchList list = (TextSearchList) driver.settle(1500);
		EditText box = (EditText) list.findViewById(R.id.text_search);
		box.setText(word);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		driver.settle(500);
		SearchWebView view = reader.searchWebView;
		SearchWebView.SearchTextJavaScriptInterface script = (SearchWebView.SearchTextJavaScriptInterface) shadowOf(view)
				.getJavascriptInterface("CALROVIO_Android");
		for (int spine = 0; spine < CHAPTERS.length; spine++) {
			ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
			assertTrue(page.baseUrl.endsWith("chapter" + (spine + 1) + ".xhtml"));
			ReflowBooks.pageFinished(view);
			script.ret_OptionCssStyle();
			driver.settle(300);
			int at = page.data.indexOf(word);
			script.ret_search_text(at < 0 ? "" : "0;0;0;p;" + at + ";p;" + (at + word.length()) + ";" + word + ";0=");
			driver.settle(300);
		}
		driver.settle(500);
		return list;
	}

	@Test
	public void searchListsTheHitsOfTwoChaptersAndJumpsToOne() throws Exception {
		openBook();
		TextSearchList list = search("lantern");
		ListView hits = (ListView) list.findViewById(R.id.text_search_listview);
		assertEquals(2, hits.getCount());
		assertEquals(View.GONE, list.findViewById(R.id.result_message).getVisibility());

		shadowOf(hits).performItemClick(1);
		driver.settle(500);
		ReflowBooks.answerPagination(driver, reader.pageWebView);
		assertEquals(reader, driver.front());
		assertEquals(2, front().getSpineIndex());
		assertTrue(ReflowBooks.loadedUrl(front()).endsWith("chapter3.xhtml"));
	}

	@Test
	public void searchForAWordNotInTheBookListsNothing() throws Exception {
		openBook();
		TextSearchList list = search("dragon");
		assertEquals(0, ((ListView) list.findViewById(R.id.text_search_listview)).getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.result_message).getVisibility());
		assertEquals("No results.", ((TextView) list.findViewById(R.id.result_message)).getText().toString());
	}

	@Test
	public void noteReferenceOpensTheFootnotePopup() throws Exception {
		openBook();
		pageScript().ret_anchorOnClick("notes.xhtml#n1", "noteref", "10", "20", "30", "40");
		driver.settle(500);
		FootnotePopup note = front().footnotePopup;
		assertNotNull(note);
		WebView noteView = (WebView) note.popupView.findViewById(R.id.footnote_webview);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(noteView).getLastLoadDataWithBaseURL();
		assertTrue(page.baseUrl.endsWith("notes.xhtml"));
		assertTrue(page.data.contains("The first note."));

		ReflowBooks.pageFinished(noteView);
		driver.settle(500);
		assertTrue(note.isPopupShowing());
	}

	@Test
	public void linkToAFileOutsideTheSpineOpensTheLinkedPageViewer() throws Exception {
		openBook();
		// a tap on the page, whose script reports a plain link there
		ReflowBooks.tap(front(), 0.5f);
		pageScript().ret_anchorOnClick("notes.xhtml", "", "10", "20", "30", "40");
		WebviewPopup popup = (WebviewPopup) driver.settle(2000);
		assertEquals("notes.xhtml", popup.getIntent().getStringExtra("intent_src_file"));
		assertTrue(popup.getIntent().getStringExtra("intent_url").endsWith("/notes.xhtml"));
	}

	/** The page script reports a selection of the word (its line box on the given line, its range) and the pen menu opens. */
	private View selectWord(String word, int line) throws Exception {
		pageScript().ret_long_tab_start("70,110," + (30 + 40 * line) + "," + (50 + 40 * line) + ";", word);
		pageScript().ret_make_book_mark_range("p;2;p;9;", "", 1);
		driver.settle(300);
		PopupWindow menu = front().memoPopup;
		assertTrue(menu.isShowing());
		return menu.getContentView();
	}

	@Test
	public void dictionaryActionOfASelectedWordSendsTheLookUp() throws Exception {
		openBook();
		selectWord("lantern", 0).findViewById(R.id.pen_menu_dictionary).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(chooser.isShowing());
		// other locales than Korean list: this book, Wikipedia, Google
		shadowOf(chooser).clickOnItem(1);
		Intent sent = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
		Intent view = (Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().startsWith("http://www.wikipedia.org/"));
		assertTrue(view.getDataString().endsWith("search=lantern"));
	}

	/** Opens a tab of the contents from the top menu; returns its list's rows and the screen's texts. */
	private List<String> contentsTab(int tab, int list) throws Exception {
		TocList toc = ReflowBooks.openContents(driver, reader, tab);
		List<String> texts = driver.visibleTexts();
		texts.add(0, String.valueOf(((ListView) toc.findViewById(list)).getCount()));
		toc.onBackPressed();
		driver.settle(1000);
		return texts;
	}

	/** Highlights the selected word of the given line; the pen menu shows for the stored highlight. */
	private ReflowWebView highlightWord(String word, int line) throws Exception {
		selectWord(word, line).findViewById(R.id.pen_menu_highlight_insert).performClick();
		driver.settle(300);
		ReflowWebView view = front();
		assertEquals(line + 1, view.highlightManager.layers.size());
		assertEquals(View.VISIBLE, view.memoPopup.getContentView().findViewById(R.id.pen_menu_highlight_delete).getVisibility());
		return view;
	}

	/** Taps the middle of the first stored highlight's first line; a pen menu opens for it. */
	private View tapHighlight(ReflowWebView view) throws Exception {
		PopupWindow before = view.memoPopup;
		HighlightRange line = (HighlightRange) ((PenLayer) view.highlightManager.layers.get(0)).scaledRects.get(0);
		long now = SystemClock.uptimeMillis();
		float x = (line.left + line.right) / 2f;
		float y = (line.top + line.bottom) / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		driver.settle(300);
		assertNotSame(before, view.memoPopup);
		assertTrue(view.memoPopup.isShowing());
		return view.memoPopup.getContentView();
	}

	@Test
	public void highlightOfASelectionIsColouredListedCopiedAndDeleted() throws Exception {
		openBook();
		ReflowWebView view = highlightWord("lantern", 0);
		// Highlight on a stored highlight opens the palette; green recolours it
		tapHighlight(view).findViewById(R.id.pen_menu_highlight_insert).performClick();
		driver.settle(300);
		assertTrue(view.colorPopup.isShowing());
		view.colorPopup.getContentView().findViewById(R.id.pen_menu_highlight_color_green).performClick();
		assertEquals(1, ((PenLayer) view.highlightManager.layers.get(0)).penColor);
		view.restoreHighlight();
		assertEquals(1, ((AnnotationEntity) view.highlightMemos.get(0)).color);
		List<String> listed = contentsTab(R.id.pen_btn, R.id.pen_listview);
		assertEquals("1", listed.get(0));
		assertTrue(listed.contains("lantern"));

		// Copy copies the highlight's text and keeps it
		tapHighlight(view).findViewById(R.id.pen_menu_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("lantern", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(1, view.highlightManager.layers.size());

		tapHighlight(view).findViewById(R.id.pen_menu_highlight_delete).performClick();
		driver.settle(300);
		assertEquals(0, view.highlightManager.layers.size());
		assertEquals("0", contentsTab(R.id.pen_btn, R.id.pen_listview).get(0));
	}

	@Test
	public void highlightDeletedInTheContentsLeavesThePage() throws Exception {
		openBook();
		ReflowWebView view = highlightWord("lantern", 0);
		TocList toc = ReflowBooks.openContents(driver, reader, R.id.pen_btn);
		toc.findViewById(R.id.delete_btn).performClick();
		driver.settle(300);
		((ListView) toc.findViewById(R.id.pen_listview)).getChildAt(0).findViewById(R.id.memo_sel_chk).performClick();
		toc.findViewById(R.id.delete_btn).performClick();
		driver.settle(500);
		toc.onBackPressed();
		driver.settle(1000);
		assertEquals(reader, driver.front());
		assertEquals(0, view.highlightManager.layers.size());
	}

	@Test
	public void memoWrittenForAHighlightIsListed() throws Exception {
		openBook();
		ReflowWebView view = highlightWord("lantern", 0);
		String first = view.selectedNoteKey;
		// after a second highlight, a tap on the first opens its menu, and its memo goes to it
		highlightWord("glows", 1);
		tapHighlight(view).findViewById(R.id.pen_menu_memo).performClick();
		HighLightMemo editor = (HighLightMemo) driver.settle(1500);
		Intent asked = editor.getIntent();
		assertEquals(first, asked.getStringExtra("intent_pen_pk"));
		assertTrue(first.contains(reader.bookId));

		((EditText) editor.findViewById(R.id.memo_text)).setText("Light in the dark");
		editor.findViewById(R.id.memo_save).performClick();
		driver.settle(1000);
		assertEquals(reader, driver.front());
		// the memo tab lists the book's highlights with their memos
		List<String> listed = contentsTab(R.id.memo_btn, R.id.memo_listview);
		assertEquals("2", listed.get(0));
		assertTrue(listed.contains("Light in the dark"));
	}
}
