/*
 * An Android activity that shows one book collection as either a list or a thumbnail grid, with
 * modes for adding books to it and removing books from it. onCreate builds every view, loads the
 * collection whose id is stored in AppPrefs and registers a pre-draw listener. Both adapters share
 * one books list, and selectedCount must track the selected flags in it. editMode is 0 for
 * browsing, 1 for adding and 2 for removing; setEditMode switches the action bar and the adapters,
 * then posts a delayed message to handler. Moving, deleting and waiting on saves run on daemon
 * threads, gated by hasChanges and isSaving.
 */
package com.calrovio.epub.reader.epub;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.adapter.BookBuyAdapter;
import com.calrovio.epub.reader.adapter.ShelfGridAdapter;
import com.calrovio.epub.reader.custom.ItemSelectionListener;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.LayoutMetrics;
import com.calrovio.epub.reader.entity.BookItem;
import com.calrovio.epub.reader.entity.BookSummary;
import com.calrovio.epub.reader.main.ReaderBaseActivity;
import com.calrovio.epub.reader.util.DeviceUtil;

import java.util.ArrayList;

/**
 * One instance takes every input: button clicks, list item clicks, long clicks and the
 * ItemSelectionListener callbacks from the adapters.
 */
public class BookCollectionShelfList extends ReaderBaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ItemSelectionListener {

	LinearLayout shelfLayout;
	ListView shelfListView;
	/**
	 * listAdapter and thumbnailAdapter are both built over the same books list, so one change to
	 * books shows in whichever view is visible once that adapter is notified.
	 */
	private BookBuyAdapter listAdapter;
	ListView thumbnailListView;
	ShelfGridAdapter thumbnailAdapter;
	private LinearLayout actionBarView;
	private LinearLayout bottomBarLayout;

	private String addBooksTitle;
	private String removeBooksTitle;
	
	private ImageView addButton;
	private ImageView removeButton;
	
	private Button thumbButton;
	Button sortRecentButton;
	Button sortTitleButton;
	Button sortAuthorButton;
	private ImageView searchButton;
	private LinearLayout searchLayout;
	RelativeLayout searchBoxLayout;
	private EditText searchInput;
	private ImageButton searchClearButton;


	/**
	 * Holds the collection's books, or one placeholder row (headerYn "Y") that resetShelf inserts
	 * when there are none.
	 */
	ArrayList<BookItem> books = new ArrayList<BookItem>();
	/**
	 * Must match the number of entries in books with selected == 1, except for the placeholder row,
	 * which never counts.
	 */
	int selectedCount = 0;


	// 컬렉션 정보
	BookSummary shelf;

	private LinearLayout actionBarMainLayout;
	private LinearLayout editLayout;
	private ImageView selectAllButton;
	private ImageView unselectAllButton;
	private ImageView addDoneButton;
	private ImageView removeDoneButton;
	private TextView doneBadge;
	private ImageView guideListCellHeight = null;
	private ImageView guideListBookCover = null;
	private ImageView guideThumbCellHeight = null;
	private ImageView guideThumbBookShadow = null;
	private ImageView guideThumbBookCover = null;
	private ImageView guideThumbBookBottomSpace = null;
	
	/**
	 * 0 browse, 1 adding books, 2 removing books. updateActionBar treats every nonzero value other
	 * than 1 as removing.
	 */
	int editMode = 0;
	/**
	 * While hasChanges is true, exitShelf starts a wait thread instead of finishing, and the add
	 * and remove done buttons do nothing. While isSaving is true, no further wait thread is
	 * started.
	 */
	boolean hasChanges = false;
	boolean isSaving = false;
	ActionBar actionBar;
	String shelfTitle;
	
	/**
	 * Reset to 0 each time the add or remove done button is pressed.
	 */
	int pendingAction = 0;
	/**
	 * Receives codes 100 and 150, posted by setEditMode and the sort methods.
	 */
	final Handler handler = new ShelfMessageHandler(this);
	/**
	 * Added to shelfLayout in onCreate and again after each configuration change, so it runs
	 * before the next draw once the views have been measured.
	 */
	private ViewTreeObserver.OnPreDrawListener preDrawListener = new ShelfLayoutPreDrawListener(this);

	/**
	 * Needs the buttons that dismissLoadingOrRefresh finds, because the view toggle and sort
	 * buttons are set here from the stored preferences.
	 */
	private void loadShelf() {
		String collectionId = AppPrefs.getCollectionId(context);
		shelf = bookRepository.getCollection(collectionId);
		updateViewToggle();
		updateSortButtons();
	}

	/**
	 * RESULT_OK is set before either branch. With unsaved changes the activity is not finished
	 * here; a daemon BookOperationWaitThread is started, unless a save is already running.
	 */
	void exitShelf() {
		Intent resultIntent = new Intent();
		setResult(RESULT_OK, resultIntent);
		if(hasChanges) {
			if(!isSaving) {
				BookOperationWaitThread thread = new BookOperationWaitThread(this);
				thread.setDaemon(true);
				thread.start();
			}
		} else {
			finish();
			overridePendingTransition(0, R.anim.slide_out_right);
		}
	}

	/**
	 * Browsing shows the main action layout and the shelf title. Edit modes hide it, refresh the
	 * select-all state and badge, and show only the done button for the current mode.
	 */
	private void updateActionBar() {
		if(editMode == 0) {
			editLayout.setVisibility(View.INVISIBLE);
			actionBar.setTitle(shelfTitle);
			actionBarMainLayout.setVisibility(View.VISIBLE);
		} else {
			actionBarMainLayout.setVisibility(View.INVISIBLE);
			updateSelectionUi();
			if(editMode == 1) {
				actionBar.setTitle(addBooksTitle);
				addDoneButton.setVisibility(View.VISIBLE);
				removeDoneButton.setVisibility(View.INVISIBLE);
			} else {
				actionBar.setTitle(removeBooksTitle);
				addDoneButton.setVisibility(View.INVISIBLE);
				removeDoneButton.setVisibility(View.VISIBLE);
			}
			editLayout.setVisibility(View.VISIBLE);
		}		
	}

	/**
	 * Unselect-all appears only when every row is selected, for example 3 of 3. With 2 of 3
	 * selected, select-all stays. On the placeholder shelf, size is 1 but the count is 0, so
	 * select-all stays visible. The badge shows the count and is hidden at 0.
	 */
	final void updateSelectionUi() {
		if(selectedCount > 0 && books.size() == selectedCount) {
			selectAllButton.setVisibility(View.INVISIBLE);
			unselectAllButton.setVisibility(View.VISIBLE);
		} else {
			selectAllButton.setVisibility(View.VISIBLE);
			unselectAllButton.setVisibility(View.INVISIBLE);
		}
		doneBadge.setText(""+selectedCount);
		if(selectedCount > 0) {
			doneBadge.setVisibility(View.VISIBLE);
		} else {
			doneBadge.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Kind 1 is the list: the toggle button is marked selected and ShowListViewTask runs 20 ms
	 * later. Any other kind shows the grid.
	 */
	private void updateViewToggle() {
		if(AppPrefs.getBookListKind(context) == 1) {
			thumbButton.setSelected(true);
			new Handler().postDelayed(new ShowListViewTask(BookCollectionShelfList.this), 20);
		} else {
			thumbButton.setSelected(false);
			new Handler().postDelayed(new ShowGridViewTask(BookCollectionShelfList.this), 20);
		}	
	}

	/**
	 * 1 is recent, 2 is title, 3 is author. Any other stored value leaves the buttons as they
	 * were.
	 */
	private void updateSortButtons() {
		int sortGubun = AppPrefs.getBookSortGubun(context);
		if(sortGubun == 1) {
			sortRecentButton.setSelected(true);
			sortTitleButton.setSelected(false);
			sortAuthorButton.setSelected(false);
		} else if(sortGubun == 2) {
			sortRecentButton.setSelected(false);
			sortTitleButton.setSelected(true);
			sortAuthorButton.setSelected(false);
		} else if(sortGubun == 3) {
			sortRecentButton.setSelected(false);
			sortTitleButton.setSelected(false);
			sortAuthorButton.setSelected(true);
		}
	}
	
	/**
	 * Reads sizes from the hidden guide views, so it gives real numbers only after layout has
	 * measured them. Both adapters receive the same LayoutMetrics.
	 */
	final void computeLayout() {
		LayoutMetrics info = new LayoutMetrics();
		Point size = DeviceUtil.getScreenSize(context);
		info.screenWidth = size.x;

		info.listCoverWidth = guideListBookCover.getWidth();
		info.listCoverHeight = guideListBookCover.getHeight();
		info.thumbShadowWidth = guideThumbBookShadow.getWidth();
		info.thumbShadowHeight = guideThumbBookShadow.getHeight();
		info.thumbCoverHeight = guideThumbBookCover.getHeight();
		info.thumbCoverWidth = guideThumbBookCover.getWidth();
		info.thumbBottomSpaceHeight = guideThumbBookBottomSpace.getHeight();

		//컬럼수와 컬럼 간격구하기
		int available = info.screenWidth;
		int column = 1;
		int gap = 0;
		int bottomGap = 0;
		int cellWidth = info.thumbShadowWidth;
		int columnWidth = 0;
		boolean isLooping = true;
		// With zero screen width or zero cell width the loop is skipped, leaving 1 column of width
		// 0 and gap = available / 2.
		if(available == 0 || cellWidth == 0) {
			isLooping = false;
		}

		// Adds columns until they no longer fit, then backs off by one, up to 6 at most. For
		// example, 1000 px wide with 290 px cells: 290, 580, 870 fit and 1160 does not, so 3
		// columns of width 870.
		while(isLooping) {
			columnWidth = cellWidth * column;
			if(columnWidth >= available) {
				if(column > 1) {
					column--;
					columnWidth = cellWidth * column;
				}
				isLooping = false;
			} else {
				if (column == 6) {
					isLooping = false;
				} else {
					column++;
				}
			}
		}
		// Spreads the free width over column + 1 gaps. Continuing the example, (1000 - 870) / 4 =
		// 32 with remainder 2. The leftover is split so leftGap = 33 and bottomGap = 33, stored as
		// rightMargin: 33 + 870 + 2 * 32 + 33 = 1000.
		gap = (available - columnWidth) / (column + 1);
		int leftGap = gap;
		int remainder = available - columnWidth - (column + 1) * gap;
		if (remainder > 0) {
			bottomGap = (remainder / 2 + remainder % 2) + gap;
			leftGap += remainder / 2;
		} else {
			bottomGap = gap;
		}
		info.columnCount = column;
		info.coverSpacing = gap;
		info.leftMargin = leftGap;
		info.rightMargin = bottomGap;

		int listCellHeight = guideListCellHeight.getHeight();
		int thumCellHeight = guideThumbCellHeight.getHeight();
		// Visible height is the screen height minus the action bar and bottom bar. The row counts
		// round up, for example 1500 / 200 gives 8 rows. The guide cell heights must be nonzero,
		// or the integer division throws.
		int viewHeight = size.y - actionBar.getHeight() - bottomBarLayout.getHeight();
		int listRows = viewHeight / listCellHeight;
		if(viewHeight % listCellHeight > 0) {
			listRows++;
		}
		int thumRows = viewHeight / thumCellHeight;
		if(viewHeight % thumCellHeight > 0) {
			thumRows++;
		}
		info.listRowCount = listRows;
		info.thumbRowCount = thumRows;
		listAdapter.setBookInfo(info);
		thumbnailAdapter.setLayout(info);
	}


	/**
	 * Setting the text fires the SearchTextWatcher just as editing it would.
	 */
	private void clearSearch() {
		searchInput.setText("");
	}

	/**
	 * The sort choice is stored before the buttons are updated. Adding mode posts 150 and any
	 * other mode posts 100, the same code setEditMode posts for that mode.
	 */
	private void sortByRecent() {
		AppPrefs.setBookSortGubun(context, 1);
		updateSortButtons();
		if(editMode == 1) {
			handler.sendEmptyMessage(150);
		} else {
			handler.sendEmptyMessage(100);	
		}
	}

	/**
	 * Same flow as sortByRecent, with sort value 2.
	 */
	private void sortByTitle() {
		AppPrefs.setBookSortGubun(context, 2);
		updateSortButtons();
		if(editMode == 1) {
			handler.sendEmptyMessage(150);
		} else {
			handler.sendEmptyMessage(100);	
		}

	}

	/**
	 * Same flow as sortByRecent, with sort value 3.
	 */
	private void sortByAuthor() {
		AppPrefs.setBookSortGubun(context, 3);
		updateSortButtons();
		if(editMode == 1) {
			handler.sendEmptyMessage(150);
		} else {
			handler.sendEmptyMessage(100);	
		}
	}

	/**
	 * The search keyword, trimmed, is used only while the search bar is visible. Selection is
	 * cleared first so selectedCount is 0 before the list is refilled. An empty result becomes the
	 * placeholder row, and the visible view scrolls to the top.
	 */
	final void applyAdd() {
		String searchKeyword = "";
		if(searchLayout.getVisibility() == View.VISIBLE) {
			searchKeyword = searchInput.getText().toString().trim();
		}
		if(editMode != 0) {
			unselectAll();
		}
		bookRepository.loadBooks(shelf.title, false, books, searchKeyword);
		thumbnailAdapter.buildRows();
		if(books.size() == 0) {
			resetShelf();
		}

		refreshAdapters(1);
		dismissDialogs();
	}

	/**
	 * Same as applyAdd, except loadBooks gets true instead of false.
	 */
	final void applyRemove() {
		String searchKeyword = "";
		if(searchLayout.getVisibility() == View.VISIBLE) {
			searchKeyword = searchInput.getText().toString().trim();
		}
		if(editMode != 0) {
			unselectAll();
		}
		bookRepository.loadBooks(shelf.title, true, books, searchKeyword);
		thumbnailAdapter.buildRows();
		if(books.size() == 0) {
			resetShelf();
		}

		refreshAdapters(1);
		dismissDialogs();
	}

	/**
	 * Every row is flagged, including the placeholder. The grid rebuilds its rows before it is
	 * notified, as every selection change in this class does.
	 */
	private void selectAll() {
		for(int i = 0; i < books.size(); i++) {
			BookItem info = books.get(i);
			info.selected = 1;
		}
		// The placeholder row gets selected = 1 like the others but is not counted, so selecting
		// all on an empty shelf leaves the count at 0. headerYn "Y" marks that
		// placeholder row.
		if(books.size() == 1 && books.get(0).headerYn.equals("Y")) {
			selectedCount = 0;
		} else {
			selectedCount = books.size();
		}
		updateSelectionUi();

		if(AppPrefs.getBookListKind(context) == 1) {
			listAdapter.notifyDataSetChanged();
		} else {
			thumbnailAdapter.buildRows();
			thumbnailAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Flags and the badge are touched only when something is selected. The current view is
	 * refreshed in every case.
	 */
	void unselectAll() {
		if(selectedCount > 0) {
			for(int i = 0; i < books.size(); i++) {
				BookItem info = books.get(i);
				if(info.selected == 1) {
					info.selected = 0;
				}
			}
			selectedCount = 0;
			updateSelectionUi();
		}

		if(AppPrefs.getBookListKind(context) == 1) {
			listAdapter.notifyDataSetChanged();
		} else {
			thumbnailAdapter.buildRows();
			thumbnailAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Ignored while a change is pending or a save is running. With nothing selected it just
	 * returns to browsing; otherwise a daemon BookMoveThread does the work.
	 */
	private void addSelectedBooks() {
		pendingAction = 0;
		if(!hasChanges && !isSaving) {
			if(selectedCount > 0) {
				BookMoveThread thread = new BookMoveThread(this);
				thread.setDaemon(true);
				thread.start();
			} else {
				setEditMode(0);
			}
		}
	}
	
	/**
	 * Same guard as addSelectedBooks, but starts a BookDeleteThread.
	 */
	private void removeSelectedBooks() {
		pendingAction = 0;
		if(!hasChanges && !isSaving) {
			if(selectedCount > 0) {
				BookDeleteThread thread = new BookDeleteThread(this);
				thread.setDaemon(true);
				thread.start();
			} else {
				setEditMode(0);
			}
		}
	}

	/**
	 * scrollType 1 refreshes only the visible view (kind 1 is the list) and scrolls it to the top.
	 * Any other value refreshes and scrolls both.
	 */
	void refreshAdapters(int scrollType) {
		if(scrollType == 1) {
			if(AppPrefs.getBookListKind(context) == 1) {
				listAdapter.notifyDataSetChanged();
				shelfListView.setSelectionFromTop(0, 0);
			} else {
				thumbnailAdapter.notifyDataSetChanged();
				thumbnailListView.setSelectionFromTop(0, 0);
			}
		} else {
			listAdapter.notifyDataSetChanged();
			thumbnailAdapter.notifyDataSetChanged();
			shelfListView.setSelectionFromTop(0, 0);
			thumbnailListView.setSelectionFromTop(0, 0);
		}
	}

	/**
	 * Only sub-code 30 acts, and position is used directly as an index into books.
	 */
	private void onSelectCode(int position, int actionCode) {
		if(actionCode == 30) {
			toggleSelection(position);
		}
	}

	/**
	 * 300 is a tap: in an edit mode it toggles the book at the index that toIndex computes from
	 * the grid position and row; while browsing it opens the book. 400 switches between browsing
	 * and remove mode and rebuilds the grid. 500 toggles selection in any mode.
	 */
	private void onActionCode(int posiotn, int actionCode, BookItem info, int row) {
		if(actionCode == 300) {
			if(editMode != 0) {
				toggleSelection(thumbnailAdapter.toIndex(posiotn, row));
			} else {
				super.openBookById(info.bookId);
			} 	
		} else if(actionCode == 400) {
			if(editMode == 0) {
				setEditMode(2);
			} else {
				setEditMode(0);
			}
			
			thumbnailAdapter.buildRows();
			thumbnailAdapter.notifyDataSetChanged();
		} else if(actionCode == 500) {
			toggleSelection(thumbnailAdapter.toIndex(posiotn, row));
		}
	}

	/**
	 * The list adapter's position is an index straight into books.
	 */
	private void openBookAt(int position) {
		if(editMode != 0) {
			toggleSelection(position);
		} else {
			super.openBookById(books.get(position).bookId);
		}
	}

	/**
	 * editMode is set first because updateActionBar reads it. After 70 ms, code 150 is posted for
	 * adding and code 100 for browsing or removing.
	 */
	final void setEditMode(int mode) {
		editMode = mode;
		updateActionBar();
		
		if(mode == 0) {
			listAdapter.selectionMode = false;
			thumbnailAdapter.selectMode = false;
			handler.sendEmptyMessageDelayed(100, 70);
		} else {
			listAdapter.selectionMode = true;
			thumbnailAdapter.selectMode = true;
			if(mode == 1) {
				handler.sendEmptyMessageDelayed(150, 70);
			} else {
				handler.sendEmptyMessageDelayed(100, 70);
			}
		}
	}

	/**
	 * The placeholder row is skipped so it never counts. Every flag flip moves selectedCount by
	 * one in the same direction, which keeps the count in step with the flags.
	 */
	private void toggleSelection(int position) {
		BookItem info = books.get(position);
		if("Y".equals(info.headerYn)) {
			return;
		}
		if(info.selected == 1) {
			info.selected = 0;
			selectedCount--;
		} else {
			info.selected = 1;
			selectedCount++;
		}

		updateSelectionUi();

		if(AppPrefs.getBookListKind(context) == 1) {
			listAdapter.notifyDataSetChanged();
		} else {
			thumbnailAdapter.buildRows();
			thumbnailAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Cover bitmaps are recycled and cleared before the list is emptied. It ends with exactly one
	 * unselectable placeholder row. Any exception is caught and ignored.
	 */
	final void resetShelf() {
		try {
			for(int i = 0; i < books.size(); i++) {
				if(books.get(i).coverBitmap != null) {
					books.get(i).coverBitmap.recycle();
					books.get(i).coverBitmap = null;
				}
			}
			books.clear();
			// placeholder entry shown when the collection has no books
			BookItem empty = new BookItem();
			empty.selectable = 0;
			empty.itemType = 0;
			empty.headerYn = "Y";
			books.add(empty);
			thumbnailAdapter.buildRows();
		} catch(Exception e) {
			;
		}
	}

	/**
	 * Builds the whole screen: the custom action bar view, all buttons, the search bar, the guide
	 * views, and both list views with adapters over the shared books list.
	 */
	private void dismissLoadingOrRefresh() {
		shelfLayout = (LinearLayout)findViewById(R.id.book_collection_shelf);
		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		addBooksTitle = getResources().getString(R.string.book_collection_list_add_books_title);
		removeBooksTitle = getResources().getString(R.string.book_collection_list_remove_books_title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(new ColorDrawable(getResources().getColor(R.color.transparent)));
		actionBar.setDisplayShowCustomEnabled(true);
		actionBarView = (LinearLayout) getLayoutInflater().inflate(R.layout.action_bar_book_collection_shelf, null);
		ActionBar.LayoutParams actionBarViewParam = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		actionBar.setCustomView(actionBarView, actionBarViewParam);
		
		actionBarMainLayout = (LinearLayout)findViewById(R.id.book_collection_shelf_action_bar_main_layout);
		addButton = (ImageView)findViewById(R.id.action_add_btn);
		addButton.setOnClickListener(this);
		removeButton = (ImageView)findViewById(R.id.action_remove_btn);
		removeButton.setOnClickListener(this);

		editLayout = (LinearLayout)findViewById(R.id.book_collection_shelf_action_bar_edit_layout);
		selectAllButton = (ImageView)findViewById(R.id.action_select_all_btn);
		selectAllButton.setOnClickListener(this);
		unselectAllButton = (ImageView)findViewById(R.id.action_unselect_all_btn);
		unselectAllButton.setOnClickListener(this);
		addDoneButton = (ImageView)findViewById(R.id.action_add_done_btn);
		addDoneButton.setOnClickListener(this);
		removeDoneButton = (ImageView)findViewById(R.id.action_remove_done_btn);
		removeDoneButton.setOnClickListener(this);
		doneBadge = (TextView)findViewById(R.id.action_done_btn_badge);
		// At this point editMode is 0, so updateActionBar touches only the action bar, editLayout
		// and actionBarMainLayout, which are already assigned.
		updateActionBar();

		bottomBarLayout = (LinearLayout)findViewById(R.id.bottom_bar_layout);
		thumbButton = (Button)findViewById(R.id.list_thumb_btn);
		thumbButton.setOnClickListener(this);
		sortRecentButton = (Button)findViewById(R.id.sort_recent_btn);
		sortRecentButton.setOnClickListener(this);
		sortTitleButton = (Button)findViewById(R.id.sort_title_btn);
		sortTitleButton.setOnClickListener(this);
		sortAuthorButton = (Button)findViewById(R.id.sort_author_btn);
		sortAuthorButton.setOnClickListener(this);
		searchButton = (ImageView)findViewById(R.id.search_btn);
		searchButton.setOnClickListener(this);

		searchLayout = (LinearLayout)findViewById(R.id.book_search_layout);
		// The search bar starts hidden, so applyAdd and applyRemove ignore the keyword until it is
		// opened.
		searchLayout.setVisibility(View.GONE);
		searchLayout.setOnClickListener(this);
		searchBoxLayout = (RelativeLayout)findViewById(R.id.book_search_box_layout);
		searchInput = (EditText)findViewById(R.id.book_search_text);
		searchInput.setOnEditorActionListener(new ShelfEditorActionListener(this));
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		searchClearButton = (ImageButton)findViewById(R.id.book_search_clear_btn);
		searchClearButton.setOnClickListener(this);
		
		guideListCellHeight = (ImageView)findViewById(R.id.guide_list_cell_height);
		guideListBookCover = (ImageView)findViewById(R.id.guide_list_book_cover);
		guideThumbCellHeight = (ImageView)findViewById(R.id.guide_thumb_cell_height);
		guideThumbBookShadow = (ImageView)findViewById(R.id.guide_thumb_book_shadow);
		guideThumbBookCover = (ImageView)findViewById(R.id.guide_thumb_book_cover);
		guideThumbBookBottomSpace = (ImageView)findViewById(R.id.guide_thumb_book_bottom_space);

		shelfListView = (ListView)findViewById(R.id.book_collection_shelf_listview);
		listAdapter = new BookBuyAdapter(context, books);
		shelfListView.setAdapter(listAdapter);
		shelfListView.setOnItemClickListener(this);
		shelfListView.setOnItemLongClickListener(this);
		shelfListView.setDividerHeight(0);
		thumbnailListView = (ListView)findViewById(R.id.book_collection_shelf_thumbnailview);
		thumbnailAdapter = new ShelfGridAdapter(context, books);
		thumbnailListView.setAdapter(thumbnailAdapter);
		thumbnailListView.setOnItemClickListener(this);
		thumbnailListView.setOnItemLongClickListener(this);
		thumbnailListView.setDividerHeight(0);
	}

	/**
	 * A selected toggle means the list (kind 1) is showing, so it stores 2 for the grid; otherwise
	 * it stores 1. The new view then scrolls to the top.
	 */
	private void toggleThumbnailView() {
		if(thumbButton.isSelected()) {
			AppPrefs.setBookListKind(context, 2);
		} else {
			AppPrefs.setBookListKind(context, 1);
		}
		updateViewToggle();
		refreshAdapters(1);
	}

	/**
	 * The text is cleared whichever way the bar toggles, so no old filter remains after hiding or
	 * reopening it.
	 */
	private void toggleSearch() {
		searchInput.setText("");

		if(searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
			searchInput.requestFocus();
		}
	}

	/**
	 * Uses the search field's window token. Tapping the search layout around the box calls this.
	 */
	final void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
	}

	/**
	 * Action 1 passes the position straight to the selection codes, and action 2 passes the grid
	 * position and row to the action codes. Other actions are ignored.
	 */
	@Override
	public void onItemSelected(View viewItem, int position, int action, int subCode, BookItem info, int row) {
		if(action == 1) {
			onSelectCode(position, subCode);
		} else if(action == 2) {
			onActionCode(position, subCode, info, row);
		}
	}

	/**
	 * Back first leaves an edit mode; only while browsing does it exit the shelf.
	 */
	@Override
	public void onBackPressed() {
		if(editMode == 0) {
			exitShelf();
		} else {
			setEditMode(0);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Clicks on the footers are deliberately ignored.
		if(id == R.id.listview_footer || id == R.id.shelf_footer) {
			;
		} else if(id == R.id.action_add_btn) {
			setEditMode(1);
		} else if(id == R.id.action_remove_btn) {
			setEditMode(2);
		} else if(id == R.id.action_select_all_btn) {
			selectAll();
		} else if(id == R.id.action_unselect_all_btn) {
			unselectAll();
		} else if(id == R.id.action_add_done_btn) {
			addSelectedBooks();
		} else if(id == R.id.action_remove_done_btn) {
			removeSelectedBooks();
		} else if(id == R.id.list_thumb_btn) {
			toggleThumbnailView();
		} else if(id == R.id.book_search_layout) {
			hideKeyboard();
		} else if(id == R.id.search_btn) {
			toggleSearch();
		} else if(id == R.id.book_search_clear_btn) {
			clearSearch();
		} else if(id == R.id.sort_recent_btn) {
			sortByRecent();
		} else if(id == R.id.sort_title_btn) {
			sortByTitle();
		} else if(id == R.id.sort_author_btn) {
			sortByAuthor();
		}
	}

	/**
	 * Registers the pre-draw listener again so it runs after the new configuration's layout is
	 * measured.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		shelfLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	/**
	 * The order matters: the content view must exist before views are found, and the views before
	 * loadShelf sets the buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_book_collection_shelf);
		dismissLoadingOrRefresh();
		loadShelf();
		shelfLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	/**
	 * Only clicks through the list adapter open or toggle books; clicks on the thumbnail list are
	 * ignored here.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if(parent.getAdapter() instanceof BookBuyAdapter) {
			openBookAt(position);
		}		
	}

	/**
	 * Switches between browsing and remove mode. Returning true consumes the long click, so no
	 * item click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		if(editMode == 0) {
			setEditMode(2);
		} else {
			setEditMode(0);
		}
		return true;
	}

	/**
	 * Home behaves like back: it leaves an edit mode first, otherwise it exits.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if(editMode == 0) {
				exitShelf();
			} else {
				setEditMode(0);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * On every resume, a loading indicator with an empty message is shown and ShelfRefreshTask
	 * runs 120 ms later.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showLoading("");
		new Handler().postDelayed(new ShelfRefreshTask(BookCollectionShelfList.this), 120);

	}
}
