/*
 * Lists book collections in a drag-and-drop list and lets the user create, rename, delete,
 * reorder, search and sort them. The items list is shared with the adapter: reloadItems refills it
 * from bookRepository, loading either every collection or a search on the trimmed search text, and
 * then notifies the adapter. Many actions post message 100 to the handler instead of acting at
 * once. Edit mode is tracked by editing and selectedPosition: startEditing sets one item's
 * isFavorite flag and enables dragging, and stopEditing clears both. A drop made during edit mode
 * is checked through listView.wasDropped before leaving edit mode or the screen. The deleting and
 * busy flags gate create, rename, delete and exitScreen.
 */
package com.calrovio.epub.reader.epub;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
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
import com.calrovio.epub.reader.adapter.BookCollectionAdapter;
import com.calrovio.epub.reader.custom.DimensionListener;
import com.calrovio.epub.reader.custom.DragListener;
import com.calrovio.epub.reader.custom.DragNDropListView;
import com.calrovio.epub.reader.custom.ScrollListener;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.NameResult;
import com.calrovio.epub.reader.entity.BookSummary;
import com.calrovio.epub.reader.main.ReaderBaseActivity;

import java.util.ArrayList;

public class BookCollectionList extends ReaderBaseActivity implements
	View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DimensionListener, DragListener, ScrollListener {
	
	private ActionBar actionBar;
	private LinearLayout actionBarView;
	private ImageView newButton;
	private ImageView editButton;
	private ImageView doneButton;
    Button sortCustomButton;
    Button sortNameButton;
    Button sortDateButton;
    private ImageView searchButton;
    private LinearLayout searchLayout = null;
    RelativeLayout searchBoxLayout = null;
    private EditText searchEdit;
    private ImageButton searchClearButton;
	private String title;
	
	private DragNDropListView listView;
	private BookCollectionAdapter adapter;
    /**
     * Holds BookSummary objects. It is the same list the adapter displays, so changes show only
     * after notifyDataSetChanged or invalidateViews.
     */
    ArrayList items = new ArrayList();
    LinearLayout contentsLayout;
    /**
     * -1 means no row is selected; otherwise it indexes the one item whose isFavorite flag is set.
     */
    private int selectedPosition = -1;
    boolean editing = false;
    boolean deleting = false;
	boolean busy = false;
	/**
	 * Several methods post message 100 to it, either at once or after 70 or 500 ms.
	 */
	final Handler handler = new BookCollectionHandler(this);
	ViewTreeObserver.OnPreDrawListener preDrawListener = new BarLayoutPreDrawListener(this);

	/**
	 * The previous item's flag is cleared first, so at most one item carries it. newPosition must
	 * be a valid index into items, or get throws.
	 */
	private void startEditing(int newPosition) {
		editing = true;
		editButton.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        
        if(selectedPosition > -1) {
        	BookSummary item = (BookSummary) items.get(selectedPosition);
        	item.isFavorite = false;
        }
        selectedPosition = newPosition;
        BookSummary item = (BookSummary) items.get(newPosition);
        item.isFavorite = true;
        adapter.notifyDataSetChanged();
        listView.setDragEnabled(true, newPosition);
	}
	
	void reloadItems(boolean scrollToTop) {
		String text = "";
		// Search text counts only while the search bar is visible, so text left in a hidden bar
		// still loads every collection.
		if(searchLayout.getVisibility() == View.VISIBLE) {
			text = searchEdit.getText().toString().trim();
		}
		items.clear();
		if(text.isEmpty()) {
			bookRepository.loadCollections(items);
		} else {
			bookRepository.searchCollections(items, text);
		}
		
		if(items.isEmpty()) {
			if(editing) {
				// Reset before stopEditing and startEditing, because both would otherwise look up
				// the old selectedPosition in the refilled list, which may now be shorter.
				selectedPosition = -1;
				stopEditing();
			}
		} else {
			if(editing) {
				selectedPosition = -1;
				// Edit mode survives a reload but restarts on row 0. Example: editing with row 3
				// selected, then a search that returns 2 rows, leaves row 0 selected.
				startEditing(0);
			}
		}
		
		adapter.notifyDataSetChanged();
		
		if(scrollToTop) {
			listView.setSelectionFromTop(0, 0);
		}
	}
	
	/**
	 * The delete runs on the calling thread between showProgress and dismissDialogs, so deleting
	 * is true only during that span. Only NameResult.SUCCESS posts message 100, after 70 ms; a
	 * null item or a failed delete leaves the list as it is.
	 */
	void deleteItem(int position) {
		deleting = true;
		showProgress(getString(R.string.book_collection_deleting_msg));
		
		BookSummary item = (BookSummary) items.get(position);
		NameResult result = NameResult.FAIL;
		if(item != null){
			result = bookRepository.deleteCollection(item.title);
		}
		deleting = false;
		dismissDialogs();
		if(result == NameResult.SUCCESS) {
			handler.sendEmptyMessageDelayed(100, 70L);
		}
	}
	
	void confirmExit(final boolean exitScreen) {
		// Both dialog listeners receive exitScreen. Without a drop, true finishes at once and
		// false only posts message 100.
		boolean reordered = listView.wasDropped();
		if(reordered) {
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.book_collection_reorder_title))
				.setMessage(getString(R.string.book_collection_reordered_msg))
				.setPositiveButton(getString(R.string.alert_yes), new ConfirmSaveClickListener(this, exitScreen))
				.setNegativeButton(getString(R.string.alert_no), new ExitClickListener(this, exitScreen))
				.create()
				.show();
		} else {
			if(exitScreen) {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			} else {
				handler.sendEmptyMessage(100);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_book_collection_list);

		initLayout();
		refreshSortState();
		// Registered only after initLayout, because contentsLayout is assigned there.
		contentsLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

		// The first load is not done inline; it happens when message 100 arrives 70 ms later.
		handler.sendEmptyMessageDelayed(100, 70L);
	}
	
	private void initLayout() {
		actionBar = getActionBar();
		String appLogoTitle = getResources().getString(R.string.home_menu_local_list);
		String loadingTitle = getResources().getString(R.string.book_collection_list_title);		
		title = appLogoTitle + " : " + loadingTitle;		
		actionBar.setTitle(title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(new ColorDrawable(getResources().getColor(R.color.transparent)));
		actionBar.setDisplayShowCustomEnabled(true);

		actionBarView = (LinearLayout) getLayoutInflater().inflate(R.layout.action_bar_book_collection_list, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		actionBar.setCustomView(actionBarView, lp);

		newButton = (ImageView) findViewById(R.id.action_new_btn);
		newButton.setOnClickListener(this);

		editButton = (ImageView) findViewById(R.id.action_edit_btn);
		editButton.setOnClickListener(this);
		
		doneButton = (ImageView) findViewById(R.id.action_done_btn);
		doneButton.setOnClickListener(this);

		contentsLayout = (LinearLayout) findViewById(R.id.contents_layout);
		searchLayout = (LinearLayout) findViewById(R.id.search_layout);
		searchLayout.setOnClickListener(this);
		searchBoxLayout = (RelativeLayout) findViewById(R.id.search_box_layout);
		searchEdit = (EditText) findViewById(R.id.search_text_edit_view);
		searchEdit.setOnEditorActionListener(new NameEditorActionListener(this));
		searchEdit.addTextChangedListener(new SearchTextWatcher(this));
		searchClearButton = (ImageButton) findViewById(R.id.search_text_clear_button);
		searchClearButton.setOnClickListener(this);
		listView = (DragNDropListView) findViewById(R.id.book_collection_listview);
		// The adapter wraps this activity's items list itself, so clearing and refilling items
		// followed by notifyDataSetChanged is how the list changes.
		adapter = new BookCollectionAdapter(context, items);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setListItemDragListener(this);
		// The activity acts as both drag and drop listener, which routes list gestures to
		// onStartDrag, onStopDrag, onDrop and onScrolled.
		listView.setListItemDropListener(this);
		listView.setDividerHeight(0);
		sortCustomButton = (Button) findViewById(R.id.sort_by_custom_button);
		sortCustomButton.setOnClickListener(this);
		sortNameButton = (Button) findViewById(R.id.sort_by_name_button);
		sortNameButton.setOnClickListener(this);
		sortDateButton = (Button) findViewById(R.id.sort_by_date_button);
		sortDateButton.setOnClickListener(this);
		
		searchButton = (ImageView) findViewById(R.id.search_button);
		searchButton.setOnClickListener(this);
	}
	
	private void refreshSortState() {
		updateSortButtons();		
	}

	/**
	 * Always hides the keyboard, but posts a reload only when the trimmed text is not empty, so
	 * text made only of spaces triggers nothing.
	 */
	final void hideSearchKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);	
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		
		String text = searchEdit.getText().toString().trim();
		boolean empty = text.equals("");
		
		if(!empty) {			
			handler.sendEmptyMessage(100);
		}
	}

	/**
	 * Stored values 1, 2 and 3 select the custom, name and date buttons. Any other value leaves
	 * all three buttons' selected states unchanged.
	 */
	final void updateSortButtons() {
		int sortPref = AppPrefs.getCollectionSort(context);
		if(sortPref == 1) {
			sortCustomButton.setSelected(true);
			sortNameButton.setSelected(false);
			sortDateButton.setSelected(false);
		} else if(sortPref == 2) {
			sortCustomButton.setSelected(false);
			sortNameButton.setSelected(true);
			sortDateButton.setSelected(false);
		} else if(sortPref == 3) {
			sortCustomButton.setSelected(false);
			sortNameButton.setSelected(false);
			sortDateButton.setSelected(true);
		}
	}
	
	private void showCreateDialog() {
		// Does nothing while a delete is running or busy is set.
		if(!deleting && !busy) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_book_collection_name, null);
			TextView textView = (TextView) layout.findViewById(R.id.collection_name);
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.book_collection_create_title))			
				.setView(layout)
				.setPositiveButton(getString(R.string.alert_create), null)
				.setNegativeButton(getString(R.string.alert_cancel), null).create();
			
			// Both buttons were given null listeners; the dialog and its name field are handed to
			// NameDialogShowListener when the dialog shows.
			dialog.setOnShowListener(new NameDialogShowListener(this, dialog, textView));
			dialog.setOnDismissListener(new BookCollectionDialogDismissListener(this));
			dialog.show(); 
		}		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			exitScreen();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 100:
				if(resultCode == RESULT_OK){
					AppPrefs.setCollectionId(context, "");
					handler.sendEmptyMessageDelayed(100, 500L);	
				}
			break;
		}
	}
	
	/**
	 * The item flag is cleared only when a row is selected. With selectedPosition at -1, the call
	 * just swaps the buttons, refreshes the list and turns off dragging.
	 */
	private void stopEditing() {
		editing = false;
		editButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.INVISIBLE);
        
        if(selectedPosition > -1) {
        	BookSummary item = (BookSummary) items.get(selectedPosition);
        	item.isFavorite = false;
        	selectedPosition = -1;
        }
        adapter.notifyDataSetChanged();   
        listView.setDragEnabled(false, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(editing) {
			startEditing(position);
		} else {
			BookSummary info = (BookSummary) items.get(position);
			// The item's title is stored as the collection id before the shelf screen starts;
			// onActivityResult clears it again on RESULT_OK.
			AppPrefs.setCollectionId(context, info.title);
			Intent intent = new Intent(context, BookCollectionShelfList.class);
			startActivityForResult(intent, 100);
			overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press toggles edit mode. confirmExit runs before stopEditing, so the drop check
		// happens while dragging is still enabled.
		if(editing) {
			confirmExit(false);
			stopEditing();
		} else {
			startEditing(position);
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		(new Handler()).postDelayed(new AddPreDrawListenerTask(this), 50L);
	}

	@Override
	public void onDimensionsChanged(int position, int action) {
		switch(action) {
			// rename
			case 0 :
				if(!deleting && !busy) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.dialog_book_collection_name, null);
					
					BookSummary info = (BookSummary) items.get(position);
					// The dialog shows author as the current name, while title is passed on as the
					// folder; deleteItem also passes title to the repository.
					String oldName = info.author;
					String oldFolder = info.title;
					EditText editText = (EditText) layout.findViewById(R.id.collection_name);
					editText.setText(oldName);
					
					AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.book_collection_rename_title))		
						.setView(layout)
						.setPositiveButton(getString(R.string.alert_confirm), null)
						.setNegativeButton(getString(R.string.alert_cancel), null).create();
					
					int position1 = editText.getText().length();
					// Places the cursor after the prefilled name. Example: "Novels" has length 6,
					// so the cursor goes to 6.
					editText.setSelection(position1);
					dialog.setOnShowListener(new EditDialogShowListener(this, editText, dialog, oldName, oldFolder));
					dialog.setOnDismissListener(new BookCollectionDismissListener(this));
					// Asks for the soft keyboard to be shown as soon as the rename dialog appears.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					dialog.show(); 
				}
				
				break;
			// delete
			case 1 :
				if (!deleting && !busy) {
					BookSummary item = (BookSummary) items.get(position);
					// A positive progress value asks for confirmation before deleting; zero or
					// less deletes at once.
					if(item.progress > 0) {
						new AlertDialog.Builder(this)
							.setTitle(getString(R.string.book_collection_deleting_msg))		
							.setMessage(getString(R.string.book_collection_not_empty_msg))		
							.setPositiveButton(getString(R.string.alert_yes), new BookCollectionClickListener(this, position))
							.setNegativeButton(getString(R.string.alert_no), null)
							.create()
							.show();
					} else {
						deleteItem(position);
					}
				}
				break;								
		}
	}

	@Override
	public void onDrop(View dragView, int dragPosition, View dropView, int dropPosition) {
    	// Removing at dragPosition shifts later items down, then the item is inserted at
    	// dropPosition. Example: [A,B,C,D] dragged from 1 to 3 gives [A,C,D,B]. selectedPosition
    	// follows the moved item.
    	BookSummary item = (BookSummary) items.get(dragPosition);
		items.remove(dragPosition);
		items.add(dropPosition, item);
		listView.invalidateViews();
		dragView.setVisibility(View.VISIBLE);
		dropView.setVisibility(View.INVISIBLE);
		selectedPosition = dropPosition;
	}

	@Override
	public void onStartDrag(View view) {
		// Locks the orientation to the current one while dragging; sensor landscape or portrait
		// still allows either direction of that orientation. onStopDrag releases the lock.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		view.setVisibility(View.INVISIBLE);
		view.setSelected(true);
	}

	@Override
	public void onStopDrag(View view) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		view.setVisibility(View.VISIBLE);
		view.setSelected(false);
	}

	@Override
	public void onScrolled(int position, int dropPosition) {
    	// Makes the same move as onDrop, but leaves view visibility alone.
    	BookSummary item = (BookSummary) items.get(position);
		items.remove(position);
		items.add(dropPosition, item);
		selectedPosition = dropPosition;
		listView.invalidateViews();
	}
	
	private void sortByCustom() {
		int sortPref = AppPrefs.getCollectionSort(context);
		// Does nothing if custom sort is already stored. In edit mode, confirmExit handles a
		// pending drop before any reload.
		if(sortPref != 1) {
			AppPrefs.setCollectionSort(context, 1);
			updateSortButtons();
			if(editing) {
				confirmExit(false);
			} else {
				handler.sendEmptyMessage(100);
			}
		}
	}
	
	private void sortByName() {
		int sortPref = AppPrefs.getCollectionSort(context);
		if(sortPref != 2) {
			// Follows the same flow as sortByCustom, with value 2.
			AppPrefs.setCollectionSort(context, 2);
			updateSortButtons();
			if(editing) {
				confirmExit(false);
			} else {
				handler.sendEmptyMessage(100);
			}
		}
	}
	
	private void sortByDate() {
		int sortPref = AppPrefs.getCollectionSort(context);
		if(sortPref != 3) {
			// Follows the same flow as sortByCustom, with value 3.
			AppPrefs.setCollectionSort(context, 3);
			updateSortButtons();
			if(editing) {
				confirmExit(false);
			} else {
				handler.sendEmptyMessage(100);
			}
		}
	}
	
	private void exitScreen() {
		// Set before every branch, so whichever path finishes the screen reports RESULT_OK.
		setResult(RESULT_OK, new Intent());
		
		if(deleting) {
			if(!busy) {
				// Used only while a delete is running and busy is not set; as a daemon thread it
				// does not keep the JVM alive. When busy is set, exitScreen does nothing.
				Thread exitWaitThread = new ExitWaitThread(this);
				exitWaitThread.setDaemon(true);
				exitWaitThread.start();
			}
		} else if (!busy) {
			if (editing) {
				confirmExit(true);
			} else {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.action_new_btn) {
			showCreateDialog();
		} else if(id == R.id.action_edit_btn) {
			if(items.size() > 0) {
				// Editing starts on the first visible row, so the selected row is on screen.
				int position = listView.getFirstVisiblePosition();
				startEditing(position);
			}
		} else if(id == R.id.action_done_btn) {
			confirmExit(false);
			stopEditing();
		} else if(id == R.id.search_layout) {
			hideSearchKeyboard();
		} else if(id == R.id.search_text_clear_button) {
			searchEdit.setText("");
		} else if(id == R.id.sort_by_custom_button) {
			sortByCustom();
		} else if(id == R.id.sort_by_name_button) {
			sortByName();
		} else if(id == R.id.sort_by_date_button) {
			sortByDate();
		} else if(id == R.id.search_button) {
			toggleSearch();
		}
	}

	private void toggleSearch() {
		// Cleared before either branch, so the search bar always opens empty.
		searchEdit.setText("");
		if(searchLayout.getVisibility() == View.VISIBLE) {	
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
			searchEdit.requestFocus();			
		}
	} 

	@Override
	public void onBackPressed() {
		// Back goes through exitScreen, so the same delete, busy and edit checks apply as for the
		// home button.
		exitScreen();
	}
}
