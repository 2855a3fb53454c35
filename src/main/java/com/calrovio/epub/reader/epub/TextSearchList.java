package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.adapter.SearchResultAdapter;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.BookSearchDao;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.SearchResult;
import com.calrovio.epub.reader.util.DeviceUtil;

import java.util.ArrayList;

/**
* OnClickListener 리스너
* OnItemClickListener 리스너
* 
* 본문 텍스트 검색 결과 목록 액티비티 
* 
*/
public class TextSearchList extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {

	/**
	 * 컨텍스트 참조
	 */
	public Context context;

	/**
	 * 전체 동작 시작 전까지 사용되는 flag
	 */
	private boolean searchStarted = false;

	/**
	 * 검색 결과 리스트 및 항목 닿았을 때 hiding 할 전면 레이아웃
	 */
	LinearLayout contentsLayout = null;
	/**
	 * 전면 레이아웃
	 */
	LinearLayout topHeightAdjustLayout = null;

	/**
	 * search editText & Button
	 */
	private EditText searchEditText = null;
	private ImageButton deleteButton = null;
	
	/**
	 * 검색 result listView & adapter
	 */
	private ListView resultListView;
	SearchResultAdapter resultAdapter;

	/**
	 * 검색 진행 상황 표시 레이아웃
	 */
	LinearLayout searchProgressLayout = null;
	
	/**
	 * 검색 결과 메시지 
	 */
	TextView resultMessageText = null;
	
	/**
	 * 본문 전면 view 높이 조정치
	 */
	int adjustHeight = 0;
	
	/**
	 * 검색 탭에서 전달된 검색키워드
	 */
	private String searchText = "";

	/**
	 * 검색 대상 EPUB 정보
	 */
	EntityBookInfo bookInfo;

	/**
	 * 검색 결과 정보 항목들
	 */
	ArrayList results = new ArrayList();
	
	/**
	 * 검색 결과 데이터 처리용 객체
	 */
	BookSearchDao searchHelper = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// this -> TextSearchList
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.epub_text_search_list);
		// 컨텍스트 설정
		context = this;

		// 파라메터 해석
		readIntentExtras();
		
		// view 설정
		initViews();
		
		registerSearchReceiver();
	}
	
	private void readIntentExtras() {
		
		Intent intent = getIntent();
		
		// now loaded book info
		bookInfo = intent.getParcelableExtra("intent_now_settings");
		// adjust height
		adjustHeight = intent.getIntExtra("intent_adjust_height", 0);
		// search text editText 에 자동 설정 값
		searchText = intent.getStringExtra("intent_search_text");
		
	}

	/**
	 * Views are wired here. The content layout starts invisible and the progress and message views
	 * start gone.
	 */
	private void initViews()
	{
		// 볼륨조절버튼 클릭시 음악 볼륨 변경 위해 필요
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// 전면 레이아웃 닿으면 search 종료
		contentsLayout = (LinearLayout)findViewById(R.id.ll_contents);
		contentsLayout.setVisibility(View.INVISIBLE);
		contentsLayout.setOnClickListener(this);
		
		// 전면 margin 조절 레이아웃
		topHeightAdjustLayout = (LinearLayout)findViewById(R.id.top_height_adjust);
		
		// 검색 키워드 editText
		searchEditText = (EditText)findViewById(R.id.text_search);
		searchEditText.setOnEditorActionListener(new SearchEditorActionListener(this));
			
		// 검색 문자열 지우는 버튼
		deleteButton = (ImageButton)findViewById(R.id.text_delete_btn);
		deleteButton.setOnClickListener(this);
		
		// 검색 중임 표시 레이아웃
		searchProgressLayout = (LinearLayout)findViewById(R.id.text_search_progress);
		searchProgressLayout.setVisibility(View.GONE);
		
		// 검색 결과 메시지 text
		resultMessageText = (TextView)findViewById(R.id.result_message);
		resultMessageText.setVisibility(View.GONE);
		
		// 검색 결과 list & adapter & setting
		resultListView = (ListView)findViewById(R.id.text_search_listview);
		// The adapter is built on the same results list. Code that clears or fills results must
		// call notifyDataSetChanged so the list view shows the change.
		resultAdapter = new SearchResultAdapter(context, results);
		resultListView.setAdapter(resultAdapter);
		resultListView.setOnItemClickListener(this);
		resultListView.setDividerHeight(0);
		
		// Keeps the orientation lock the user saved for reading.
		setRequestedOrientation(AppPrefs.getScreenOrientationLock(context));
	}

	private void registerSearchReceiver()
	{
		DeviceUtil.setScreenBrightness(this.context, AppPrefs.getScreenBright(this.context));
		
		// 브로드캐스트 필터 등록
		IntentFilter filter = new IntentFilter();
		
		// The receiver only gets these three actions, so the names must match the ones the
		// broadcasts are sent with.
		filter.addAction("end_spine_text_search");
		filter.addAction("end_text_search");
		filter.addAction("search_text_finish");
		
		// Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
		// long as this activity.
		registerReceiver(this.searchReceiver, filter);
		
		// 검색결과 data 처리용 helper 클래스 객체 instantiation
		searchHelper = new BookSearchDao(context);
	}

	/**
	 * OnClickListener 에서 ViewGroup 닿았을 때 처리
	 */
	private void onContentsClicked() {
		closeSearch();
	}
	
	/**
	 * 검색어 삭제
	 * - 검색 키워드 editText 검색어 삭제
	 */
	private void clearSearchText() {
		
		// clear currently entered text.
		searchEditText.setText("");
		// show keyboard.
		searchEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
		
	}
	
	/**
	 * 검색 창 닫기
	 */
	final void closeSearch() {
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		
		finish();
		overridePendingTransition(R.anim.disappear, R.anim.disappear);
		
	}
	
	/**
	 * 초기 검색 시작
	 * - 지정된 검색어 키워드가 있으면 바로 검색, 없으면 이전 검색 결과의 키워드 표시
	 * - 이전 검색 결과가 없는 경우 editText 에 포커스 설정 및 InputMethodManager 로 키보드 보이기
	 */
	@SuppressWarnings("unchecked")
	final void applyInitialSearch() {
		
		// 지정된 keyword 가 있는 경우 keyword 로 검색 수행
		if(!searchText.equals("")) {

			searchEditText.setText(searchText);
			startSearch();

		// 기존 검색결과의 0 번째 항목의 키워드 표시, 검색어 없는 경우 EditText 에 포커스 설정 키보드 보이기
		} else {
		
			results.clear();
			// Loads the saved results for this book into results. The keyword of the first result
			// is then shown as the search text.
			searchHelper.loadSearchResults(this.bookInfo, results, -1);
			if(results.size() > 0) {
				searchEditText.setText(((SearchResult)results.get(0)).searchText);
			} else {
				searchEditText.requestFocus();
				// show keyboard.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
			}
			
			resultAdapter.notifyDataSetChanged();
			// scroll to previous scrolled position.
			int ptPos = AppPrefs.getSearchTextPos(context)-2;
			resultListView.setSelectionFromTop(ptPos, 0);
			
		}
		
	}

	/**
	 * 검색 시작
	 * - 검색결과 & Adapter 초기화 및 브로드캐스트를 통해 검색 요청
	 * - 검색 진행 views 표시
	 */
	final void startSearch() {
		
		// Input is trimmed, so text that is only spaces starts no search and sends no broadcast.
		String sText = searchEditText.getText().toString().trim();
		if(!sText.equals("")) {
			
			// Old results are cleared before the request is sent, so they never mix with results
			// from the new search.
			results.clear();
			resultAdapter.notifyDataSetChanged();
			
			// 검색요청 브로드캐스트 발송
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction("start_text_search");
			intentBroadcast.putExtra("br_search_text", sText);
			// The search request goes out as a broadcast carrying the trimmed keyword in
			// "br_search_text".
			sendBroadcast(intentBroadcast);
			
			// 기존 검색 결과 메시지 숨김, 검색 중 표시, 키보드 숨김
			searchProgressLayout.setVisibility(View.VISIBLE);
			resultMessageText.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			
		}
		
	}
	

	/**
	 * OnClickListener 클래스 Override Method
	 * 
	 * 1. 레이아웃 ViewGroup
	 * 2. 검색어 삭제 버튼
	 * 
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		switch(id)
		{
		case R.id.ll_contents:
			onContentsClicked();
			break;
		case R.id.text_delete_btn:
			clearSearchText();
			break;
		}
	}
		
	// 회전방향 변동 제어위해 필요
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		// Any configuration change, such as a rotation, closes the search screen instead of
		// rebuilding it.
		closeSearch();
		
	}

	/**
	 * 액티비티 백키
	 * 
	 * 검색창 닫기
	 */
	@Override
	public void onBackPressed() {
		closeSearch();
	}
	
	// 볼륨 키 입력은 소비
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Returning true stops the default handling of the volume keys on this screen.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			return true;
		return super.onKeyDown(keyCode, event);
		
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// resume, onCreate 과정에서 한번만 호출하도록 Handler 에 running 넘김
		if(searchStarted == false) {
			
			searchStarted = true;
			// The show runs 70 ms later rather than straight away in onResume.
			new Handler().postDelayed(new SearchPanelShowRunnable(this), 70);

		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		// Any error from unregistering is ignored, so onDestroy always finishes.
		try {
			unregisterReceiver(this.searchReceiver);
		} catch (Exception e) { }

	}
	
	/**
	 * 아이템 클릭
	 * 
	 * result 에 삽입된 데이터 참조 idx 토대로 전달
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// position indexes results directly because the adapter is backed by the same list.
		SearchResult resultItem = ((SearchResult)results.get(position));
		
		// 본문 문서 검색 위치 파라미터 전달
		Intent intent = new Intent();
		
		intent.putExtra("intent_now_spine_index", resultItem.spineIndex);
		intent.putExtra("intent_anchornode_id", resultItem.startNodeId);
		intent.putExtra("intent_anchoroffset_value", resultItem.startOffset);
		intent.putExtra("intent_focusnode_id", resultItem.endNodeId);
		intent.putExtra("intent_focusoffset_value", resultItem.endOffset);
		
		// A result on page 0 of any spine item after the first sends page 0 without distancePage.
		// Otherwise page and distancePage are added, e.g. page 3 with offset 10 sends 13.
		if(resultItem.spineIndex > 0 && resultItem.page == 0)
			intent.putExtra("intent_now_page", 0);
		else
			intent.putExtra("intent_now_page", (resultItem.page + resultItem.distancePage));

		setResult(RESULT_OK, intent);
		
		// This saved position is what applyInitialSearch uses to restore the scroll next time.
		AppPrefs.setSearchTextPos(context, position);
		
		closeSearch();
		
	}
	
	/**
	 * 검색결과 수신용 브로드캐스트 리시버
	 */
	BroadcastReceiver searchReceiver = new SearchBroadcastReceiver(this);
	
}
