package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.custom.PageWebView$PageJavaScriptInterface;
import com.calrovio.epub.reader.custom.ReflowWebView;
import com.calrovio.epub.reader.custom.ReflowWebView$ReflowJavaScriptInterface;
import com.calrovio.epub.reader.custom.SearchWebView;
import com.calrovio.epub.reader.highlight.HighLightMemo;
import com.calrovio.epub.start.AppDriver;
import com.calrovio.epub.testutil.EpubFiles;
import com.calrovio.epub.testutil.ShelfBooks;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The tool screens of the one-page reflowable reader (issue 14), on a three-chapter book whose first
 * chapter holds a note reference. Where a page script would answer, the test calls the bridge as it
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public class ReflowToolsTest {

	private static final String[] CHAPTERS = { "A lantern glows.<a xmlns:epub=\"http://www.idpf.org/2007/ops\" epub:type=\"noteref\""
			+ " href=\"notes.xhtml#n1\">1</a>", "Plain words here.", "Another lantern." };

	private AppDriver driver;
	private ReflowBookOnePage reader;

	/** Imports the book as the shelf does and opens it as the shelf opens a reflowable book in page mode 2. */
	private void openBook() throws Exception {
		driver = new AppDriver();
		File file = new File(Environment.getExternalStorageDirectory(), "Download/tools.epub");
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("OEBPS/notes.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body>"
				+ "<aside id=\"n1\"><p>The first note.</p></aside></body></html>");
		EpubFiles.reflowable(file, "Tools Book", CHAPTERS, extra);
		String bookId = ShelfBooks.importEpub(driver.app, file);
		driver.start(new Intent(driver.app, ReflowBookOnePage.class).putExtra("intent_book_id", bookId).putExtra("called_from_bookshelf", 1));
		driver.settle(3000);
		reader = (ReflowBookOnePage) driver.front();
		pageFinished(reader.currentWebView());
		driver.settle(500);
	}

	/** The web view's last page finished loading (the host calls the client). */
	private static void pageFinished(WebView view) {
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
	}

	private ReflowWebView$ReflowJavaScriptInterface pageScript() {
		return (ReflowWebView$ReflowJavaScriptInterface) shadowOf(reader.currentWebView()).getJavascriptInterface("CALROVIO_Android");
	}

	/** The background pagination's page answers, so a pagination asked to stop goes idle (StatusPollThread polls each second). */
	private void answerPagination() throws Exception {
		pageFinished(reader.pageWebView);
		driver.settle(300);
		((PageWebView$PageJavaScriptInterface) shadowOf(reader.pageWebView).getJavascriptInterface("CALROVIO_Android")).ret_img_table_info("", "", "");
		driver.settle(2500);
	}

	private String loadedUrl() {
		return shadowOf(reader.currentWebView()).getLastLoadDataWithBaseURL().baseUrl;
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
		answerPagination();

		assertEquals(reader, driver.front());
		assertEquals(2, reader.currentWebView().getSpineIndex());
		assertTrue(loadedUrl().endsWith("chapter3.xhtml"));
	}

	@Test
	public void bookmarkAddedFromTheMenuIsListedAndRemoved() throws Exception {
		openBook();
		View ribbon = reader.findViewById(R.id.top_book_mark_on_menu);
		reader.findViewById(R.id.top_menu_book_mark_off).performClick();
		assertEquals(View.VISIBLE, ribbon.getVisibility());

		reader.findViewById(R.id.top_menu_list).performClick();
		TocList toc = (TocList) driver.settle(2000);
		toc.findViewById(R.id.book_mark_btn).performClick();
		driver.settle(500);
		assertEquals(1, ((ListView) toc.findViewById(R.id.book_mark_listview)).getCount());
		assertTrue(driver.visibleTexts().contains("Chapter 1"));
		toc.onBackPressed();
		driver.settle(1000);

		reader.findViewById(R.id.top_menu_book_mark_on).performClick();
		assertEquals(View.GONE, ribbon.getVisibility());
		reader.findViewById(R.id.top_menu_list).performClick();
		toc = (TocList) driver.settle(2000);
		assertEquals(0, ((ListView) toc.findViewById(R.id.book_mark_listview)).getCount());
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
			pageFinished(view);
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
		answerPagination();
		assertEquals(reader, driver.front());
		assertEquals(2, reader.currentWebView().getSpineIndex());
		assertTrue(loadedUrl().endsWith("chapter3.xhtml"));
	}

	@Test
	public void searchForAWordNotInTheBookListsNothing() throws Exception {
		openBook();
		TextSearchList list = search("dragon");
		assertEquals(0, ((ListView) list.findViewById(R.id.text_search_listview)).getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.result_message).getVisibility());
	}

	@Test
	public void noteReferenceOpensTheFootnotePopup() throws Exception {
		openBook();
		pageScript().ret_anchorOnClick("notes.xhtml#n1", "noteref", "10", "20", "30", "40");
		driver.settle(500);
		FootnotePopup note = reader.currentWebView().footnotePopup;
		assertNotNull(note);
		WebView noteView = (WebView) note.popupView.findViewById(R.id.footnote_webview);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(noteView).getLastLoadDataWithBaseURL();
		assertTrue(page.baseUrl.endsWith("notes.xhtml"));
		assertTrue(page.data.contains("The first note."));

		pageFinished(noteView);
		driver.settle(500);
		assertTrue(note.isPopupShowing());
	}

	/** The page script reports a selection of the word (its line box, its range) and the pen menu opens. */
	private View selectWord(String word) throws Exception {
		pageScript().ret_long_tab_start("20,80,30,50;", word);
		pageScript().ret_make_book_mark_range("p;2;p;9;", "", 1);
		driver.settle(300);
		PopupWindow menu = reader.currentWebView().memoPopup;
		assertTrue(menu.isShowing());
		return menu.getContentView();
	}

	@Test
	public void dictionaryActionOfASelectedWordSendsTheLookUp() throws Exception {
		openBook();
		selectWord("lantern").findViewById(R.id.pen_menu_dictionary).performClick();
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
		reader.findViewById(R.id.top_menu_list).performClick();
		TocList toc = (TocList) driver.settle(2000);
		toc.findViewById(tab).performClick();
		driver.settle(500);
		List<String> texts = driver.visibleTexts();
		texts.add(0, String.valueOf(((ListView) toc.findViewById(list)).getCount()));
		toc.onBackPressed();
		driver.settle(1000);
		return texts;
	}

	@Test
	public void highlightOfASelectionIsStoredListedAndDeleted() throws Exception {
		openBook();
		selectWord("lantern").findViewById(R.id.pen_menu_highlight_insert).performClick();
		driver.settle(300);
		ReflowWebView view = reader.currentWebView();
		assertEquals(1, view.highlightManager.layers.size());
		View menu = view.memoPopup.getContentView();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.pen_menu_highlight_delete).getVisibility());
		List<String> listed = contentsTab(R.id.pen_btn, R.id.pen_listview);
		assertEquals("1", listed.get(0));
		assertTrue(listed.contains("lantern"));

		// Copy copies the highlight's text and keeps it
		menu.findViewById(R.id.pen_menu_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("lantern", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(1, view.highlightManager.layers.size());

		menu.findViewById(R.id.pen_menu_highlight_delete).performClick();
		driver.settle(300);
		assertEquals(0, view.highlightManager.layers.size());
		assertEquals("0", contentsTab(R.id.pen_btn, R.id.pen_listview).get(0));
	}

	@Test
	public void memoWrittenForAHighlightIsListed() throws Exception {
		openBook();
		selectWord("lantern").findViewById(R.id.pen_menu_highlight_insert).performClick();
		driver.settle(300);
		reader.currentWebView().memoPopup.getContentView().findViewById(R.id.pen_menu_memo).performClick();
		HighLightMemo editor = (HighLightMemo) driver.settle(1500);
		Intent asked = editor.getIntent();
		assertTrue(asked.getBooleanExtra("intent_new_memo", false));
		assertTrue(asked.getStringExtra("intent_pen_pk").contains(reader.bookId));

		((EditText) editor.findViewById(R.id.memo_text)).setText("Light in the dark");
		editor.findViewById(R.id.memo_save).performClick();
		driver.settle(1000);
		assertEquals(reader, driver.front());
		List<String> listed = contentsTab(R.id.memo_btn, R.id.memo_listview);
		assertEquals("1", listed.get(0));
		assertTrue(listed.contains("Light in the dark"));
	}
}
