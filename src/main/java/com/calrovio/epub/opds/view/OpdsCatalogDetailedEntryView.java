/*
 * Shows one catalog entry passed in the launching intent: title, authors, a web-view description,
 * and PDF and EPUB buttons that each either download or open the book. onCreate reads the entry,
 * finishes if it is absent, and otherwise calls dismissLoadingOrRefresh to bind every view and
 * choose each button's label by looking up a key derived from its link in the book repository.
 * onClick either starts a BookDownloader that reports to progressHandler, or opens the stored book
 * and records its key in pendingPath. onResume then calls onRefresh, which turns that button's
 * label to "open" once and clears the key.
 */
package com.calrovio.epub.opds.view;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.opds.download.BookDownloader;
import com.calrovio.epub.reader.entity.EntityOpdsCatalogEntryInfo;
import com.calrovio.epub.reader.entity.LayoutMetrics;
import com.calrovio.epub.reader.main.ReaderBaseActivity;
import com.calrovio.epub.reader.main.WebviewPopupMain;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.mime.ApplicationType;
import com.calrovio.mime.MediaTypeState;
import com.calrovio.mime.TextType;
import com.calrovio.opds.ContentType;

import java.util.Locale;

public class OpdsCatalogDetailedEntryView extends ReaderBaseActivity implements View.OnClickListener{
	private ActionBar actionBar;
	private String title;
	EntityOpdsCatalogEntryInfo entryInfo;
	LayoutMetrics catalogData = null;
	LinearLayout contentLayout;
	private TextView titleView, authorsView;
	private LinearLayout downloadLayout, midSpaceLayout;
	ImageView  coverImage;
	private FrameLayout pdfDownloadButton, epubDownloadButton;
	private TextView pdfDownloadText, epubDownloadText, pdfOpenText, epubOpenText;
	private WebviewPopupMain descriptionView;
	/**
	 * Repository keys for the two formats, built in dismissLoadingOrRefresh; a key stays empty
	 * when its format has no link, and pendingPath is compared against these.
	 */
	private String pdfFilePath = "", epubFilePath = "";
	/**
	 * Key of the book most recently opened from this screen; it is non-empty only between onClick
	 * and the next onRefresh, which clears it.
	 */
	String pendingPath = "";
	BookDownloader downloadTask = null;
	/**
	 * Passed to every BookDownloader started by onClick.
	 */
	private final Handler progressHandler = new EntryMessageHandler(this);
	boolean downloading = false;	
	
	private ViewTreeObserver.OnPreDrawListener preDrawListener = new DetailLayoutListener(this);
	Context context2;
	
	Handler messageHandler2 = new DetailRefreshHandler (this);
		
	/**
	 * Inserts an empty title and a style forcing white text right after the head tag, so the
	 * description reads on the transparent web view. Tags are searched in a lowercase copy and the
	 * found index is applied to the original text. Example: "<p>Hi</p>" as HTML has no head tag
	 * and no "<html>" prefix, so the result is
	 * "<html><head><title></title><style…></style></head><body><p>Hi</p></body></html>".
	 */
	private String wrapInHtml(ContentType type, String htmltext) {
		String contentPrefix = (type == ContentType.XHTML) ? "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\">"
				: "<html>";

		String lowercase = htmltext.toLowerCase(Locale.US);
		final int x = lowercase.indexOf("<head>");
		String start, end;
		// Only a match after the first character counts; a head tag at index 0 falls through to
		// the prefix search below.
		if (x > 0) {
			int len = "<head>".length() + x;
			start = htmltext.substring(0, len);
			end = htmltext.substring(len, htmltext.length());
		} else {
			// With no head tag, the insertion point is just after the doctype/html prefix for this
			// type, if that prefix occurs.
			final int x2 = lowercase.indexOf(contentPrefix.toLowerCase(Locale.US));
			if (x2 > 0) {
				int len = contentPrefix.length() + x2;
				start = htmltext.substring(0, len);
				end = htmltext.substring(len, htmltext.length());
			} else {
				// Neither tag was found, so the text is wrapped in a fresh document with its own
				// head and body.
				StringBuilder sb = new StringBuilder();
				sb.append(contentPrefix);
				sb.append("<head>");
				start = sb.toString();
				end = "</head><body>" + htmltext + "</body></html>";
			}
		}

		return start + "<title></title><style type=\"text/css\"> *{color:white;} </style>" + end;
	}
	
	private void dismissLoadingOrRefresh(){		
		// Binds every view and fills it from entryInfo, so it must run after setContentView and
		// only once entryInfo is non-null; onCreate keeps that order.
		contentLayout = (LinearLayout) findViewById(R.id.opds_catalog_detailed_entry_layout);

		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		String homeMenuStr = getResources().getString(R.string.home_menu_buy_list);
		title = homeMenuStr + " : " + entryInfo.title; 
		actionBar.setTitle(title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(new ColorDrawable(getResources().getColor(R.color.transparent)));

		coverImage = (ImageView) findViewById(R.id.detailed_cover_image);
		
		titleView = (TextView) findViewById(R.id.entry_title);
		titleView.setText(Html.fromHtml(entryInfo.title));
		
		authorsView = (TextView) findViewById(R.id.entry_authors);
		// With empty authors, the label keeps whatever text the layout gives it.
		if (!entryInfo.authors.isEmpty()) {
			authorsView.setText(Html.fromHtml(entryInfo.authors));
		}
		
		downloadLayout = (LinearLayout) findViewById(R.id.entry_download_layout);
		
		pdfDownloadButton = (FrameLayout) findViewById(R.id.entry_download_pdf);
		if (entryInfo.pdfLink != null && !entryInfo.pdfLink.isEmpty()) {
			// This derived key is what the repository count below and pendingPath are matched
			// against.
			pdfFilePath = DrmUtil.encrypt(ReaderUtil.digestToHex(entryInfo.pdfLink));
			pdfDownloadButton.setOnClickListener(this);
		} else {
			// Without a link the button is hidden and gets no listener, so the label check below
			// is skipped and both labels keep their layout state.
			pdfDownloadButton.setVisibility(View.GONE);
		}
		
		pdfDownloadText = (TextView) findViewById(R.id.entry_download_pdf_text);
		pdfOpenText = (TextView) findViewById(R.id.entry_open_pdf_text);
		// Exactly one of the download and open labels is visible. onClick reads the download label
		// to choose between downloading and opening. A book already on the shelf (stored under
		// this key) counts as downloaded.
		if (pdfDownloadButton.getVisibility() == View.VISIBLE) {
			if (bookRepository.getBookCount(pdfFilePath) > 0) {
				pdfDownloadText.setVisibility(View.INVISIBLE);
				pdfOpenText.setVisibility(View.VISIBLE);
			} else {
				pdfDownloadText.setVisibility(View.VISIBLE);
				pdfOpenText.setVisibility(View.INVISIBLE);
			}
		}
		
		midSpaceLayout = (LinearLayout) findViewById(R.id.entry_download_space_mid);
		 
		epubDownloadButton = (FrameLayout) findViewById(R.id.entry_download_epub);
		if (entryInfo.epubLink != null && !entryInfo.epubLink.isEmpty()) {
			epubFilePath = DrmUtil.encrypt(ReaderUtil.digestToHex(entryInfo.epubLink));
			epubDownloadButton.setOnClickListener(this);
		} else {
			epubDownloadButton.setVisibility(View.GONE);
		}
		
		epubDownloadText = (TextView) findViewById(R.id.entry_download_epub_text);
		epubOpenText = (TextView) findViewById(R.id.entry_open_epub_text);
		// Same download/open rule as the PDF block above.
		if (epubDownloadButton.getVisibility() == View.VISIBLE) {
			if (bookRepository.getBookCount(epubFilePath) > 0) {
				epubDownloadText.setVisibility(View.INVISIBLE);
				epubOpenText.setVisibility(View.VISIBLE);
			} else {
				epubDownloadText.setVisibility(View.VISIBLE);
				epubOpenText.setVisibility(View.INVISIBLE);
			}
		}
		
		descriptionView = (WebviewPopupMain) findViewById(R.id.entry_description);
		descriptionView.setBackgroundColor(Color.TRANSPARENT);
		descriptionView.setOnLongClickListener(new ConsumeLongClickListener(this) );
		
		String data, mime;
		data = "";
		mime = "";

		// The description source is picked in order: contentText, then content, then summary.
		// Text, HTML and XHTML contentText is wrapped with the white-text style, but content is
		// passed as-is, with only its mime chosen. If all three sources are empty, or the type is
		// UNDEFINED with no summary, an empty string with an empty mime is loaded.
		if (!entryInfo.contentText.isEmpty() && entryInfo.contentType != MediaTypeState.UNDEFINED) {
			if (entryInfo.contentType == ContentType.TEXT || entryInfo.contentType == ContentType.HTML
					|| entryInfo.contentType == TextType.HTML) {
				data = wrapInHtml(ContentType.HTML, entryInfo.contentText);
				mime = TextType.HTML.mimeType;
			} else if (entryInfo.contentType == ContentType.XHTML || entryInfo.contentType == ApplicationType.XHTML) {
				data = wrapInHtml(ContentType.XHTML, entryInfo.contentText);
				mime = ApplicationType.XHTML.mimeType;
			} else {
				data = entryInfo.contentText;
				mime = entryInfo.contentType.getMimeType();
			}
		} else if (!entryInfo.content.isEmpty() && entryInfo.contentType != MediaTypeState.UNDEFINED) {
			data = entryInfo.content;
			if (entryInfo.contentType == ContentType.TEXT || entryInfo.contentType == ContentType.HTML) {
				mime = TextType.HTML.mimeType;
			} else if (entryInfo.contentType == ContentType.XHTML) {
				mime = ApplicationType.XHTML.mimeType;
			} else {
				mime = entryInfo.contentType.getMimeType();
			}
		} else if (!entryInfo.summary.isEmpty()) {
			data = wrapInHtml(ContentType.HTML, entryInfo.summary);
			mime = TextType.HTML.mimeType;
		}
		descriptionView.loadDataWithBaseURL(null, data, mime, "utf-8", null);
	}
		
	/**
	 * Finishes with a slide-out only when no download was started or it has stopped running. While
	 * the task runs, this call does not finish: it starts a daemon PollingThread when downloading
	 * is false, and does nothing when it is true. As a daemon thread, the poller does not keep the
	 * process alive.
	 */
	private void closeView(){
		if (downloadTask != null) {
			if (downloadTask.isRunning()) {
				if (!downloading) {
					PollingThread poll = new PollingThread(this);
					poll.setDaemon(true);
					poll.start();
				}
			} else {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);										
			}
		} else {
			finish();
			overridePendingTransition(0, R.anim.slide_out_right);									
		}
	}
		
	@Override			
	protected void onRefresh() {
		// Runs once per opened book: if the opened key's button still shows its download label, it
		// switches that button to the open label. pendingPath is then cleared, so a later resume
		// does nothing.
		if (!pendingPath.isEmpty()) {
			if (pendingPath.equals(pdfFilePath) && pdfDownloadText.getVisibility() == View.VISIBLE) {
				pdfDownloadText.setVisibility(View.INVISIBLE);
				pdfOpenText.setVisibility(View.VISIBLE);
			} else if (pendingPath.equals(epubFilePath) && epubDownloadText.getVisibility() == View.VISIBLE) {
				epubDownloadText.setVisibility(View.INVISIBLE);
				epubOpenText.setVisibility(View.VISIBLE);
			}
			pendingPath = "";
		}
	}
	
	@Override
	public void onBackPressed() {
		closeView();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.entry_download_pdf : {
				// The visible label is the only state that decides between downloading and
				// opening.
				if (pdfDownloadText.getVisibility() == View.VISIBLE) {		
					// Download the book
					downloadTask = new BookDownloader(context2, progressHandler, entryInfo.title, entryInfo.authors, entryInfo.pdfLink, true);
					downloadTask.start();

				} else {
					// Load the book
					pendingPath = pdfFilePath;
					openBookById(pdfFilePath);
				}
			}
			break;
			case R.id.entry_download_epub : {
				if (epubDownloadText.getVisibility() == View.VISIBLE) {	
					// Download the book
					downloadTask = new BookDownloader(context2, progressHandler, entryInfo.title, entryInfo.authors, entryInfo.epubLink, false);
					downloadTask.start();
				} else {
					// Load the book
					pendingPath = epubFilePath;
					openBookById(epubFilePath);
				}
			}
			break;
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Registers the pre-draw listener again so that it runs on the first draw after the
		// configuration change.
		contentLayout.getViewTreeObserver().addOnPreDrawListener(this.preDrawListener );
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_opds_catalog_detailed_entry);
		entryInfo = this.getIntent().getParcelableExtra("entity_opds_catalog_entry_info");
		// Without the entry nothing can be shown, and dismissLoadingOrRefresh would dereference
		// null.
		if (entryInfo == null) {
			finish();
			return;
		}
		
		context2 = this;
		dismissLoadingOrRefresh();
		
		// Registered only after dismissLoadingOrRefresh, because that is where contentLayout is
		// assigned.
		contentLayout.getViewTreeObserver().addOnPreDrawListener(this.preDrawListener );
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch(item.getItemId()){
		case android.R.id.home:
			closeView();			
			return true;
		}
		return super.onOptionsItemSelected(item); 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!pendingPath.isEmpty()) {
			this.onRefresh();
		}		
	}	
	
}
