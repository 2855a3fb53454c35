/*
 * Lists the saved OPDS catalogs in a drag-and-drop list, with add, edit and done buttons in a
 * custom action-bar view. Tapping a row stores its id and opens OpdsCatalogViewer for a result.
 * Edit mode, entered by the edit button or a long press, marks one entry selected and enables
 * dragging it to reorder the in-memory list; rows report edit or delete requests through
 * onDimensionsChanged. Startup, successful deletes, viewer results and leaving edit mode without a
 * drop all post message 100 to handler. The deleting and busy flags block dialogs and back
 * navigation while work is pending.
 */
package com.calrovio.epub.opds.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.adapter.OpdsCatalogAdapter;
import com.calrovio.epub.reader.custom.DimensionListener;
import com.calrovio.epub.reader.custom.DragListener;
import com.calrovio.epub.reader.custom.DragNDropListView;
import com.calrovio.epub.reader.custom.ScrollListener;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.NameResult;
import com.calrovio.epub.reader.entity.CatalogEntry;
import com.calrovio.epub.reader.main.ReaderBaseActivity;

import java.util.ArrayList;

public class OpdsCatalogList extends ReaderBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DimensionListener, DragListener, ScrollListener{
	
	private DragNDropListView listView;
	private ActionBar actionBar;
	private String title;
	private ImageView addButton, editButton, doneButton;
	private LinearLayout contentsLayout, actionBarView;
	private OpdsCatalogAdapter adapter;
	/**
	 * Holds CatalogEntry objects and is shared with the adapter, so clearing, refilling or
	 * reordering it changes the rows after a notify or invalidate.
	 */
	ArrayList catalogs = new ArrayList();
	boolean editing = false;
	/**
	 * -1 means no entry is selected; startEditing clears the old entry's flag before setting a new
	 * one, so at most one entry is flagged through it.
	 */
	private int selectedPosition = -1;
	boolean deleting = false, busy = false;
	final Handler handler=new CatalogListHandler( this);

	/**
	 * Moves the single selection to index and enables dragging for that row. Example: with entry 2
	 * selected, startEditing(5) clears entry 2, flags entry 5 and sets selectedPosition to 5.
	 */
	private void startEditing(int index) {
		editing = true;
		editButton.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.VISIBLE);
		if (selectedPosition > -1) {
			((CatalogEntry) catalogs.get(selectedPosition)).selected = false;
		}
		selectedPosition = index;
		((CatalogEntry) catalogs.get(index)). selected = true;
		adapter.notifyDataSetChanged();
		listView.setDragEnabled(true, index);
	}
	
	void exitWithConfirm(final boolean exit) {
		// A reorder made by dropping is confirmed first, and both dialog listeners receive the
		// exit flag. With no drop, exit finishes the activity and a non-exit posts message 100.
		if (listView.wasDropped()) {
			AlertDialog alertDialog = new AlertDialog.Builder(this)
	        	.setTitle(getString(R.string.opds_catalog_reorder_title))
			    .setMessage(getString(R.string.opds_catalog_reordered_msg))
			    .setPositiveButton(getString(R.string.alert_yes), new ListDeleteConfirmListener(this, exit))
			    .setNegativeButton(getString(R.string.alert_no), new ListCancelListener(this, exit))
			    .create();
			alertDialog.show();
		} else {
			if (exit) {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			} else {
				handler.sendEmptyMessage( 100);	
			}
		}
	}
		
	/**
	 * Runs on the calling thread, so the progress dialog is shown and dismissed within this call.
	 * A missing entry counts as FAIL, and only SUCCESS posts message 100 after 70 ms.
	 */
	private void deleteCatalog(int index) {
		deleting = true;
		showProgress(getString(R.string.opds_catalog_deleting_msg));
		CatalogEntry entryInfo = (CatalogEntry) catalogs.get(index);
		NameResult result = NameResult.FAIL;
		if (entryInfo != null) {
			result = bookRepository.deleteCatalog(entryInfo.catalogId);
		}
		deleting = false;
		dismissDialogs();
		if (result == NameResult.SUCCESS) {
			handler.sendEmptyMessageDelayed( 100, 70);	
		}
	}
	
	/**
	 * Sets up the action bar with the custom view that holds the add, edit and done buttons, which
	 * are looked up after it is set.
	 */
	private void dismissLoadingOrRefresh(){
		actionBar = getActionBar();
		String homeMenuStr = getResources().getString(R.string.home_menu_buy_list);
		title = homeMenuStr +  " : " + getResources().getString(R.string.opds_catalog_list_title); 
		actionBar.setTitle(title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(new ColorDrawable(getResources().getColor(R.color.transparent)));
		
		actionBar.setDisplayShowCustomEnabled(true);
		LayoutInflater inflater = getLayoutInflater();
		actionBarView = (LinearLayout) inflater.inflate(R.layout.action_bar_opds_catalog_list,null);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		actionBar.setCustomView(actionBarView, layout);
				
		addButton = (ImageView) findViewById(R.id.action_add_btn);
		addButton.setOnClickListener(this);
		editButton = (ImageView) findViewById(R.id.action_edit_btn);
		editButton.setOnClickListener(this);
		doneButton = (ImageView) findViewById(R.id.action_done_btn);
		doneButton.setOnClickListener(this);
		
		contentsLayout = (LinearLayout) findViewById(R.id.contents_layout);
		
		listView = (DragNDropListView) findViewById(R.id.opds_catalog_listview);
		// The adapter is given the same catalogs list this activity mutates.
		adapter = new OpdsCatalogAdapter(context,catalogs);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setListItemDragListener(this);
		listView.setListItemDropListener(this);	
		listView.setDividerHeight( 0);		
	}
	
	/**
	 * Refills the list from the repository. selectedPosition is reset before startEditing or
	 * stopEditing, because the old index may be past the end of the new list. In edit mode, an
	 * empty list leaves edit mode, and any other list reselects entry 0. The view then scrolls to
	 * the top.
	 */
	final void reloadCatalogs() {
		this.catalogs.clear();		
		bookRepository.fillCatalogs(catalogs);
		if (catalogs.isEmpty()) {
			if (editing) {
				selectedPosition = -1;
				stopEditing();
			}
		} else {
			if (editing) {
				selectedPosition = -1;
				startEditing( 0);
			}
		}		
		adapter.notifyDataSetChanged();
		listView.setSelectionFromTop( 0 , 0);
	}
	
	/**
	 * Does nothing while a delete or other work is pending. The buttons get no click listeners
	 * here; DialogShowListener receives the dialog and both inputs once it is shown.
	 */
	private void showAddDialog() {
		if (deleting || busy) {
			return;
		}
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View promptView = layoutInflater.inflate(R.layout.dialog_opds_catalog_edit, null);
		final TextView nameInput = (TextView) promptView.findViewById(R.id.catalog_name);
		final TextView urlInput = (TextView) promptView.findViewById(R.id.catalog_url);
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		    .setTitle(getString(R.string.opds_catalog_add_title))
		    .setView(promptView)
		    .setPositiveButton(getString(R.string.alert_add), null)
		    .setNegativeButton(getString(R.string.alert_cancel), null)
		    .create();
		alertDialog.setOnShowListener(new DialogShowListener(this, alertDialog, nameInput, urlInput));
		alertDialog.setOnDismissListener(new ListDismissListener(this) );
		alertDialog.show();
	}
	
	/**
	 * Clears the one selected entry and turns off dragging.
	 */
	private void stopEditing() {
		editing = false;
		editButton.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.INVISIBLE);
		if (selectedPosition > -1) {
			((CatalogEntry) catalogs.get(selectedPosition)). selected = false;
			selectedPosition = -1;
		}
		adapter.notifyDataSetChanged();
		listView.setDragEnabled(false, 0);
	}
	
	/**
	 * The OK result is set before any branch, so every later finish reports it. While deleting and
	 * not busy, a daemon ListRefreshThread is started instead of finishing; when busy, nothing
	 * happens. In edit mode, leaving goes through the reorder confirmation with exit set.
	 */
	private void handleBack() {
		Intent data = new Intent();
		setResult(Activity.RESULT_OK, data);
		if (deleting) {
			if (!busy) {
				ListRefreshThread waiter = new ListRefreshThread(this);
				waiter.setDaemon( true);
				waiter.start();
			}
		} else if (!busy) {
			if (editing) {
				exitWithConfirm( true);
			} else {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);	
			}
		}
	}
	
	@Override
	public void onDimensionsChanged(int position, int type) {
		// Type 0 opens the edit dialog and type 1 deletes; both are ignored while deleting or
		// busy.
		switch (type) {
			case 0 : {
				// Edit the catalog
				if (deleting || busy) {
					return;
				}
				LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    final View pv = layoutInflater.inflate(R.layout.dialog_opds_catalog_edit, null);
			    String catalogUrl = ((CatalogEntry) catalogs.get(position)).catalogUrl;
			    String catalogName = ((CatalogEntry) catalogs.get(position)).catalogName;
			    String catalogId = ((CatalogEntry) catalogs.get(position)).catalogId;
				EditText inputName = (EditText) pv.findViewById(R.id.catalog_name);
				EditText inputUrl = (EditText) pv.findViewById(R.id.catalog_url);
				inputName.setText(catalogName);
				inputUrl.setText(catalogUrl);
				AlertDialog alertDialog = new AlertDialog.Builder(this)
				    .setTitle(getString(R.string.opds_catalog_edit_title))
				    .setView(pv)
				    .setPositiveButton(getString(R.string.alert_confirm), null)
				    .setNegativeButton(getString(R.string.alert_cancel), null)
				    .create();
				// Puts each cursor at the end of the prefilled text.
				inputName.setSelection(inputName.getText().length() );
				inputUrl.setSelection(inputUrl.getText().length() );
				// The original name, URL and id are handed to the listener, which can then tell
				// what changed.
				alertDialog.setOnShowListener(new EditDialogShowListener(this, inputName, inputUrl, alertDialog, catalogName, catalogUrl, catalogId) );
				alertDialog.setOnDismissListener(new EditDismissListener(this) );
		    	// Forces the soft keyboard to show with the dialog.
		    	alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				alertDialog.show();
				break;
			}
			case 1 : {
				// Delete the catalog
				if (deleting || busy) {
					return;
				}
				deleteCatalog(position);
				break;
			}
		}
	}
	
	@Override
	public void onDrop(View dragView, int dragViewPosition, View dropView, int dropViewPosition) {
		// Moves the dragged entry to the drop index. Example: for [A,B,C,D] dragged from 1 to 3,
		// removing B gives [A,C,D], and inserting at 3 gives [A,C,D,B]. selectedPosition follows
		// the moved entry.
		CatalogEntry entry = (CatalogEntry) catalogs.get(dragViewPosition);
		catalogs.remove( dragViewPosition);
		catalogs.add( dropViewPosition, entry);
		listView.invalidateViews();	
		dragView.setVisibility(View.VISIBLE);
		dropView.setVisibility(View.INVISIBLE);
		selectedPosition = dropViewPosition;
	}
	
	@Override
	public void onScrolled(int index, int scrollOffset) {
		// Same move as onDrop, with scrollOffset used as the target index.
		CatalogEntry entry = (CatalogEntry) catalogs.get(index);
		catalogs.remove(index);
		catalogs.add(scrollOffset, entry);
		selectedPosition = scrollOffset;
		listView.invalidateViews();		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// 100 is the request code used when onItemClick starts OpdsCatalogViewer.
			case 100 : {
				// Back from OpdsCatalogViewer
				if (resultCode == Activity.RESULT_OK) {
					// On OK, clears the stored collection id and posts message 100 after 500 ms.
					AppPrefs.setCollectionId(context, "");
					handler.sendEmptyMessageDelayed(100, 500);
				}
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		handleBack();				
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.action_add_btn : {
				showAddDialog();
				break;
			}
			case R.id.action_edit_btn : {
				// Selects the first visible row; an empty list leaves edit mode off.
				if (catalogs.size() > 0) {
					startEditing(listView.getFirstVisiblePosition() );
				}
				break;
			}
			case R.id.action_done_btn : {
				// The confirmation runs first, while the list can still report whether a drop
				// happened; stopEditing then turns dragging off.
				exitWithConfirm( false);
				stopEditing();
				break;
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A local handler that shadows the field; it only posts NoOpRunnable after 50 ms.
		Handler handler = new Handler();
		handler.postDelayed(new NoOpRunnable(this), 50);		
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_opds_catalog_list);		
		dismissLoadingOrRefresh();
		// The list starts empty and is first filled through the delayed message 100.
		handler.sendEmptyMessageDelayed(100, 70);
	}

	@Override
	public void onItemClick(AdapterView listView, View view, int position, long id) {
		if (editing) {
			startEditing(position);
		} else {
			String catalogId = ((CatalogEntry) catalogs.get(position)).catalogId;
			// The chosen id is stored in preferences before the viewer is started with request
			// code 100.
			AppPrefs.setCatalogId(context, catalogId);
			startActivityForResult(new Intent(context, OpdsCatalogViewer.class), 100);
			overridePendingTransition(R.anim.slide_in_right, R.anim.hold);	
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView listView, View view, int position, long id) {
		// A long press toggles edit mode: in edit mode it leaves, otherwise it enters with the
		// pressed row selected.
		if (editing) {
			exitWithConfirm(false);
			stopEditing();
		} else {
			startEditing(position);
		}
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch(item.getItemId()){
			case android.R.id.home:
				handleBack();				
				return true;
		}
		return super.onOptionsItemSelected(item); 
	}

	@Override
	public void onStartDrag(View dragView) {
		// Locks the screen to its current orientation class for the drag; the sensor variants
		// still allow that class's reversed rotation. onStopDrag releases the lock.
		int orient = getResources().getConfiguration().orientation;
        if(orient == Configuration.ORIENTATION_LANDSCAPE) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {        	
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
		dragView.setVisibility( View.INVISIBLE);
		dragView.setSelected(true);
	}
	
	@Override
	public void onStopDrag(View dragView) {	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		dragView.setVisibility( View.VISIBLE);
		dragView.setSelected( false);
	}

}
