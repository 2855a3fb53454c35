/*
 * Activity that shows either a plain book page or tables in a web view. onCreate reads the intent
 * extras and picks a mode: single when origin path, head and table are all non-empty, list when a
 * table position is given, and otherwise a plain page that loads at once. The table modes hide the
 * web view and start a WebviewPopupSizeWaiter thread. Loading is coordinated through messages to
 * the web view's handler and to mainHandler. The user can close the popup, step through tables, or
 * exit with the current table position as the result; a "webview_popup_finish" broadcast also
 * closes it.
 */
package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.main.WebviewPopupMain;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class WebviewPopup extends Activity implements View.OnClickListener {
	protected Context context;

	EntityBookInfo m_settings;
	private LinearLayout m_layCont = null;
	private ImageView m_icClose = null;
	private ImageView m_exMove = null;			// move button
	private ImageView m_preTab = null;			// previous table button
	private ImageView m_nextTab = null;			// next table button
	
	WebviewPopupMain mWebview = null;
	
	String m_openDir = "";
	private String srcFile = "";
	private String own_href = "";
	/**
	 * Defaults to 10 when the intent has none; returned along with the URL in finishWithUrl.
	 */
	private int  my_webview_index = 10;
	
	private boolean hasMath = false;
	private String origin_path = "";
	private String head = "";
	private String table = "";
	
	/**
	 * Mode codes; the mode also goes to the web view handler as arg2 of the load message.
	 */
	private final int modeNone = 0;
	private final int modeSingle = 1;
	private final int modeList = 2;
	private int mode = modeNone;
	
	// for table list mode
	private LinearLayout bottomButtonBar = null;
	private ArrayList originPathList = null;
	private ArrayList headList = null;
	private ArrayList tableList = null;
	/**
	 * Index into the three parallel lists in list mode; -1 from the intent means no list mode.
	 */
	private int tablePosition = -1;
	
	// for showing toast
	private Toast toast = null;
	
	private PopupChromeClient chromeClient = null;
	
	// message ids
	private final int msgLoadPage = 1000;
    private final int msgToggleLayout = 1001;
    /**
     * Sent to the web view handler when a plain page loads no data, and to mainHandler in the
     * table modes.
     */
    private final int msgPageLoaded = 1002;
    private final int msgResizeTable = 1003;
	
	private String getTableHtml(String head, String table) {
		// Table HTML is built natively from the head and table markup, sized to the web view's
		// HTML unit width and height.
		int width = mWebview.htmlUnitWidth;
		int height = mWebview.htmlUnitHeight;
		return mWebview.jniGetTableHtml(head, table, width, height);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clears the web view's history and cache, and calls setScreenBrightness with null after
		// onCreate set it from preferences.
		mWebview.clearHistory();
		mWebview.clearCache(true);
		DeviceUtil.setScreenBrightness(context, null);
		
		// Unregistering a receiver that isn't registered throws; any exception here is ignored.
		try{
            unregisterReceiver(closeReceiver);
        } catch (Exception e){
            // do nothing
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.epub_webview_popup);
		context = this;
        
        Intent intent = getIntent();
		m_settings = intent.getParcelableExtra("intent_now_settings");
		m_openDir = intent.getStringExtra("intent_opf_dir");
		srcFile = intent.getStringExtra("intent_src_file");
		own_href = intent.getStringExtra("intent_url");
		my_webview_index = intent.getIntExtra("intent_my_webview_index", 10);
		
		origin_path = intent.getStringExtra("intent_origin_path");
		head = intent.getStringExtra("intent_head");
		table = intent.getStringExtra("intent_table");
		
		originPathList = intent.getStringArrayListExtra("intent_origin_path_list");
		headList = intent.getStringArrayListExtra("intent_head_list");
		tableList = intent.getStringArrayListExtra("intent_table_list");
		tablePosition = intent.getIntExtra("intent_table_position", -1);
		
		// Missing extras become empty strings, so the length checks below never see null.
		if (origin_path == null) {
			origin_path = new String("");
		}
		if (head == null) {
			head = new String("");
		}
		if (table == null) {
			table = new String("");
		}
		
		// initialize mode
		if (origin_path.length() > 0 && head.length() > 0 && table.length() > 0) {
			// All three single-table values must be non-empty; e.g. an empty head with table
			// position 2 gives list mode.
			mode = modeSingle;
		}
		else {
			if (tablePosition == -1) {
				mode = modeNone;
			}
			else {
				mode = modeList;
			}
		}
		
		// Init sub-UI
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        m_layCont = (LinearLayout) findViewById(R.id.contents_layout);
        // The background preference maps to a drawable resource for the content layout.
        int currentBackground = DeviceUtil.getBackgroundColor(AppPrefs.getBookBackground(context));
        m_layCont.setBackgroundResource(currentBackground);
        m_layCont.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        
        m_icClose = (ImageView) findViewById(R.id.close_popup);
		m_icClose.setOnClickListener(this);
		m_exMove = (ImageView) findViewById(R.id.exit_and_move);
		m_exMove.setOnClickListener(this);
		m_preTab = (ImageView) findViewById(R.id.prev_img);
		m_preTab.setOnClickListener(this);
		m_nextTab = (ImageView) findViewById(R.id.next_img);
		m_nextTab.setOnClickListener(this);
		
		// set webview
		mWebview = (WebviewPopupMain)findViewById(R.id.webview_popup);
		mWebview.setWebViewClient(new PopupWebViewClient(this));
		WebSettings settings = mWebview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setBuiltInZoomControls(true);
	    settings.setDisplayZoomControls(false);
	    settings.setGeolocationEnabled(true);
	    // Page scripts call the popup through the name "CALROVIO_Android".
	    mWebview.addJavascriptInterface(new PopupJavaScriptInterface(this), "CALROVIO_Android");
	    chromeClient = new PopupChromeClient(this); 
	    mWebview.setWebChromeClient(chromeClient);
	    
	    bottomButtonBar = (LinearLayout) findViewById(R.id.bottom_bar);
	    
	    if (mode == modeList) {
	    	// Page directions 2 and 3 reorder the bar to next, previous, move and swap the two
	    	// arrow icons. Each button keeps its click id but shows the other arrow.
	    	if (m_settings.pageDirection == 2 || m_settings.pageDirection == 3) {	// exchange buttons!
	    		bottomButtonBar.removeView(m_preTab);
		    	bottomButtonBar.removeView(m_nextTab);
		    	bottomButtonBar.removeView(m_exMove);
		    	bottomButtonBar.addView(m_nextTab);
		    	bottomButtonBar.addView(m_preTab);
		    	bottomButtonBar.addView(m_exMove);
		    	
		    	m_preTab.setImageDrawable(getResources().getDrawable(R.drawable.toc_menu_icon_next));
		    	m_nextTab.setImageDrawable(getResources().getDrawable(R.drawable.toc_menu_icon_previous));
	    	}
	    }
	    
	    setRequestedOrientation(AppPrefs.getScreenOrientationLock(context));
        
        // regist the close broadcast
        IntentFilter pageFilter = new IntentFilter();
        pageFilter.addAction("webview_popup_finish");
        // Registered here and unregistered in onDestroy.
        registerReceiver(closeReceiver, pageFilter);
        
        DeviceUtil.setScreenBrightness(context, AppPrefs.getScreenBright(context));
	    
	    // Divide by Mode
	    if (mode == modeSingle) {	// single table
	    	bottomButtonBar.setVisibility(View.GONE);
	    	applyColorFilter();
	    	mWebview.setVisibility(View.INVISIBLE);
    	    // Both table modes start the waiter with arguments 1, 0, 0; a configuration change
    	    // uses 2 and the current web view size instead.
    	    Thread waiter = new WebviewPopupSizeWaiter(this, 1, 0, 0);
			waiter.setDaemon(true);
			waiter.start();
	    }
	    else if (mode == modeList) {	// table list
	    	bottomButtonBar.setVisibility(View.VISIBLE);
	    	applyColorFilter();
	    	mWebview.setVisibility(View.INVISIBLE);
    	    Thread waiter = new WebviewPopupSizeWaiter(this, 1, 0, 0);
			waiter.setDaemon(true);
			waiter.start();
	    }
	    else {	// plain page
	    	bottomButtonBar.setVisibility(View.GONE);
            applyColorFilter();
            // A plain page loads right away from the open directory and source file.
            loadPage(m_openDir, srcFile);
	    }
	}
	
	// finish while closing popup
	BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			finish();
		}
	};
	
	private void applyColorFilter() {
		int color = AppPrefs.getBookBackground(context);
		// Sepia (3) draws the web view in a software layer through a lighting filter that
		// multiplies colors by the sepia color. Other backgrounds use a software layer with no
		// paint.
		if (color == 3) {	// sepia background
			Paint paint = new Paint();
			paint.setColorFilter(new LightingColorFilter(getResources().getColor(R.color.sepia), 0));
			mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
		}
		else {
			mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	private void loadPage(String openDir, String srcFile) {
		String page = ReaderUtil.fileUriWithSuffix(openDir, srcFile);
		// Page bytes come from the web view's loader using the book's display, style, layout and
		// direction options; null means nothing loaded.
		byte[] data = mWebview.loadPopupData(m_settings, page, openDir, srcFile, 0, m_settings.displayOption, m_settings.styleOption, m_settings.layoutOption, m_settings.pageDirection);
		int check = -1;
		if (data != null) {
			String html = new String(data);
			mWebview.loadDataWithBaseURL(own_href, html, "text/html", "utf-8", null);
			String lowerHtml = html.toLowerCase();
			// indexOf > 0 needs "<math" after the first character, so a match at index 0 counts as
			// no math.
			if (lowerHtml.indexOf("<math") > 0) {
				check = 1;
			}
			else {
				check = 0;
			}
		}
		hasMath = (check == 1) ? true : false;
		// no data could be loaded
		if (check == -1) {
			// When no data loaded, the web view handler still receives msgPageLoaded with
			// own_href.
			Message msg = mWebview.messageHandler.obtainMessage(msgPageLoaded);
			msg.obj = own_href;
			mWebview.messageHandler.sendMessage(msg);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true stops the default volume change while the popup is open.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			return true;
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.close_popup) {
			finish();
		}
		else if (id == R.id.exit_and_move) {
			exitAndMove();
		}
		else if (id == R.id.prev_img) {
			showPrevTable();
		}
		else if (id == R.id.next_img) {
			showNextTable();
		}
	}
	
	private void exitAndMove() {
		Intent intent = new Intent();
		// Returns the current table index to the caller as intent_position.
		intent.putExtra("intent_position", tablePosition);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void showPrevTable() {
		tablePosition--;
		// Below 0 it shows a toast and resets to 0 without reloading.
		if (tablePosition < 0) {
			showToast(context.getString(R.string.alert_table_first));
			tablePosition = 0;
		}
		else {	// do load
			loadCurrentTable();
		}
	}
	
	private void showNextTable() {
		tablePosition++;
		// e.g. with 3 tables at index 2, next makes 3, shows the last-table toast and sets 2 again
		// without reloading.
		if (tablePosition >= tableList.size()) {
			showToast(context.getString(R.string.alert_table_last));
			tablePosition = tableList.size() - 1;
		}
		else {	// do load
			loadCurrentTable();
		}
	}
	
	// handles messages for this popup
	public final Handler mainHandler = new WebviewPopupHandler(this);
	
	/**
	 * Single mode loads the fixed head and table. List mode reads the entry at tablePosition from
	 * the three parallel lists, so they must be the same length.
	 */
	final void loadCurrentTable() {
    	if (mode == modeSingle) {
    		String load_html = getTableHtml(head, table);
    		loadTableHtml(origin_path, load_html);
    	}
    	else if (mode == modeList) {
    		String load_html = getTableHtml((String)headList.get(tablePosition), (String)tableList.get(tablePosition));
    		loadTableHtml((String)originPathList.get(tablePosition), load_html);
    	}
	}
	
	private void loadTableHtml(String href, String data) {
		// The base URL is the href's directory plus "/table.html", so relative links resolve as in
		// the source page; e.g. "a/b/c.xhtml" gives "a/b/table.html".
		int index = href.lastIndexOf("/");
		String base_url = href.substring(0, index);
		base_url = base_url + "/table.html";
		mWebview.loadDataWithBaseURL(base_url, data, "text/html", "utf-8", null);
	}
	
	private void showToast(String alert) {
		// A single toast is reused, so a new message replaces the text instead of queuing another
		// toast.
		if (toast == null) {
			toast = Toast.makeText(context, alert, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		else {
			toast.setText(alert);
		}
		toast.show();
	}
	
	final void sendLoadMessage() {
		Message msg = mWebview.messageHandler.obtainMessage(msgLoadPage);
		// arg1 carries the math flag from loadPage and arg2 the mode; the table modes also post
		// msgPageLoaded to mainHandler.
		msg.arg1 = hasMath ? 1 : 0;
		msg.arg2 = mode;
		mWebview.messageHandler.sendMessage(msg);
		if (mode == modeSingle || mode == modeList) {
			mainHandler.sendEmptyMessage(msgPageLoaded);
		}
	}
	
	private boolean firstToggle = true;
	
	final void sendToggleMessage() {
		int check = 1;
		// The first toggle sends arg1 -1 and every later one sends 1.
		if (firstToggle == true) {
			firstToggle = false;
			check = -1;
		}
		Message msg = mWebview.messageHandler.obtainMessage(msgToggleLayout);
		msg.arg1 = check;
		mWebview.messageHandler.sendMessage(msg);
	}

	// finish webview popup with url
	final void finishWithUrl(String url) {
		// An empty URL finishes with no result set; otherwise the URL and web view index go back
		// with RESULT_OK.
		if (url.equals("")) {
			finish();
		}
		else {
			Intent intent = new Intent();
			intent.putExtra("intent_popup_url", url);
			intent.putExtra("intent_my_webview_index", my_webview_index);
			setResult(RESULT_OK, intent);
			
			finish();
		}
	}
	
	// finish cancelled (without any value)
	final void finishCancelled() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// In table modes a configuration change starts a new waiter with argument 2 and the web
		// view's current width and height.
		if (mode == modeSingle || mode == modeList) {
			Thread waiter = new WebviewPopupSizeWaiter(this, 2, mWebview.getWidth(), mWebview.getHeight());
			waiter.setDaemon(true);
			waiter.start();
	    }
	}
	
}
