/*
 * Shows a browsable folder list that holds only subfolders and .epub or .pdf files, lets the user
 * select books, and starts an import on a background thread. buildFileList scans a folder, passes
 * the list through a BaseFileListStore and fills fileItems, which the ImportFileAdapter shares,
 * and loadDirectory then messages the handler. Selection state lives both in each BookFile's
 * selected flag and in selectedCount, and updateSelectionUi reflects the counts in the action bar.
 * While an import runs, opening a folder, going up or leaving starts an ImportStopThread instead
 * of acting at once. onCreate must build the views before initStorageAndPath loads the first
 * folder.
 */
package com.calrovio.epub.reader.epub;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.adapter.ImportFileAdapter;
import com.calrovio.epub.reader.custom.PageDrawListener;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.BaseFileListStore;
import com.calrovio.epub.reader.database.BookCollectionTask;
import com.calrovio.epub.reader.database.FileListLoader;
import com.calrovio.epub.reader.database.RestrictedFileListLoader;
import com.calrovio.epub.reader.entity.BookFile;
import com.calrovio.epub.reader.entity.PageRange;
import com.calrovio.epub.reader.main.ReaderBaseActivity;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImportBookList extends ReaderBaseActivity implements 
	View.OnClickListener, AdapterView.OnItemClickListener, PageDrawListener {
	
	private ActionBar actionBar;
	private LinearLayout actionBarView;	
	private ImageView unselectAllButton;	
	private ImageView selectAllButton;
	private ImageView importButton;
	private TextView importBadge;
	private LinearLayout summaryLayout;
	
	ListView fileListView;
	ImportFileAdapter adapter;	
	TextView importedCountView = null;
	TextView filePathView = null;
	ArrayList<BookFile> fileItems = new ArrayList<BookFile>();
	
	/**
	 * Created in initStorageAndPath before the first folder loads, because buildFileList saves
	 * each new list through it and reads it back.
	 */
	private BaseFileListStore storage = null;
	BookCollectionTask dataStore = null;
	
	private final String rootPath = "/";
	/**
	 * Indexed by item depth: startPage holds the first visible list position and endPage the
	 * clicked position at the time a folder was entered from that level.
	 */
	ArrayList<PageRange> folderPositions = new ArrayList<PageRange>();
	
	// number of currently selected book files
	int selectedCount = 0;
	// number of book files that can be selected
	int selectableCount = 0;
	// number of books imported, returned as the activity result
	int importedCount = 0;
	/**
	 * Set when a back press has already stored the current path in AppPrefs, so repeated back
	 * presses store it once; clicking a folder clears it.
	 */
	boolean pathSaved = false;
	int currentDepth = 0;
	// true while an import is running
	boolean isImporting = false;
	// true once a running import is being stopped
	boolean isCancelled = false;
	// true after the first back press, a second one leaves the screen
	boolean backPressedOnce = false;
	
	/**
	 * Receives message 100 from loadDirectory each time the list is rebuilt.
	 */
	final Handler handler = new ImportBookHandler(this);
	
	private void importSelected() {
		// Selection and import requests are ignored while an import runs or is being stopped.
		if(isImporting || isCancelled) return;
		int countToImport = 0;
		for (int i = 0; i < fileItems.size(); i++) {
			if((fileItems.get(i).selected == 1)) {
				countToImport++;
			}
		}
		
		// With nothing selected, no thread is started.
		if (countToImport == 0) {
			return;
		}
		BookImportThread importThread = new BookImportThread(this);
		importThread.setDaemon(true);
		importThread.start();
	}
	
	private void selectAll() {
		if(isImporting || isCancelled) return;
		// Only book files not yet imported are marked; folders and imported books keep their flag.
		// The count is then taken from selectableCount rather than recounted.
		for (int i = 0; i < fileItems.size(); i++) {
			if (fileItems.get(i).isDirectory == 0 
					&& fileItems.get(i).alreadyImported == 0) {			
				fileItems.get(i).selected = 1;
			}
		}
		selectedCount = selectableCount;
		updateSelectionUi();
		fileListView.invalidateViews();
	}
	
	private void unselectAll() {
		if(isImporting || isCancelled) return;
		for (int i = 0; i < fileItems.size(); i++) {
			if (fileItems.get(i).isDirectory == 0 
					&& fileItems.get(i).alreadyImported == 0) {			
				fileItems.get(i).selected = 0;
			}
		}
		selectedCount = 0;
		updateSelectionUi();
		fileListView.invalidateViews();
	}
	
	/**
	 * Flips a 0 or 1 selected flag and moves selectedCount with it. Any other value changes
	 * nothing, but the adapter is still notified.
	 */
	private void toggleItemSelected(int position) {
		BookFile file = fileItems.get(position);
		switch (file.selected) {
		case 0:
			file.selected = 1;
			selectedCount++;
			updateSelectionUi();
			break;
		case 1:
			file.selected = 0;
			selectedCount--;
			updateSelectionUi();
			break;
		}
		adapter.notifyDataSetChanged();
		
	}
	
	@Override
	public void onPagePositioned(View page, int position, int max) {
		toggleItemSelected(position);
	}
	
	/**
	 * Clicking on a folder in the list makes it current, and
	 * updates displayed items. Clicking on a book file that is
	 * not yet on the shelf toggles its selection.
	 *
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {		
		// An unreadable folder only shows a toast. For a readable one, pathSaved is cleared so the
		// next back press stores the path again.
		if (fileItems.get(position).isDirectory == 1) {
			if (fileItems.get(position).canRead == 0) {
				DialogUtil.showShortToastText(context, "no permission.");
				return;
			}
			if (pathSaved) {
				pathSaved = false;
			}
			// During an import the folder is not opened here; a stop thread gets mode 1 and the
			// position. If a stop is already under way, the click is dropped.
			if(isImporting) {
				if(!isCancelled) {
					ImportStopThread stopThread = new ImportStopThread(this, 1, position);
					stopThread.setDaemon(true);
					stopThread.start();
				}
			} else {	
				openItem(position);
			}
		} else if(fileItems.get(position).alreadyImported == 0) {
			toggleItemSelected(position);
		}
	}
	
	@Override
	public void onBackPressed() {
		// When the first item's depth is above 1, back goes up one level by opening item 0, which
		// buildFileList adds first as the up-folder entry outside the root. Otherwise two back
		// presses are needed to leave, and ImportFlagResetTask is posted for two seconds later.
		if(fileItems.size() > 0
				&& fileItems.get(0).depth > 1 ) {
			if(!pathSaved) {
				pathSaved = true;
				AppPrefs.setLastImportFilePath(context, filePathView.getText().toString());
			}
			if(isImporting) {
				if(!isCancelled) {
					ImportStopThread stopThread = new ImportStopThread(this, 1, 0);
					stopThread.setDaemon(true);
					stopThread.start();
				}
			} else {
				openItem(0);	
			}
		}  else {
			if (backPressedOnce) {
				finishWithResult();
			} else {
				backPressedOnce = true;
				DialogUtil.showShortToast(context, R.string.alert_double_click_to_book_shelf);
				new Handler().postDelayed(new ImportFlagResetTask(this), 2000L);
			}
		}
	}

	/**
	 * Only folders are handled; a book file at the position does nothing.
	 */
	void openItem(int position) {
		BookFile file = fileItems.get(position);
		if(file.isDirectory == 1) {
			// remember the list position when descending into a folder
			if (file.rootDir == 0) {
				if (folderPositions.size() > file.depth) {
					folderPositions.get(file.depth).startPage = 
							fileListView.getFirstVisiblePosition();
					folderPositions.get(file.depth).endPage = 
							position;
				} else {
					PageRange pageRange = new PageRange();
					pageRange.startPage = fileListView.getFirstVisiblePosition();
					pageRange.endPage = position;
					folderPositions.add(pageRange);
				}
			}
			// rootDir doubles as the action: 1 makes buildFileList lower the depth, 0 raises it.
			loadDirectory(file.filePath, 
					file.depth, 
					file.rootDir);
		}
	}
	
	private void loadDirectory(String path, int currentDepth,
			int action) { 
        showPath(path);
        // The list is hidden while its items are replaced; this method never shows it again. The
        // message carries the depth passed in, not the new one, and the direction in arg2.
        fileListView.setVisibility(View.INVISIBLE);
        fileItems.clear();
        buildFileList(fileItems, path, currentDepth, action);
        adapter.notifyDataSetChanged();
        // let the handler know the list has been rebuilt
		Message msg = handler.obtainMessage(100);
        msg.arg1 = currentDepth;
        msg.arg2 = action;
		handler.sendMessage(msg);
	}

	/**
	 * The depth of every new item is currentDepth minus 1 for an up move and plus 1 otherwise. For
	 * example, loadDirectory("/storage/emulated/0", 3, 0) gives depth 4 for the up entry and for
	 * each child.
	 */
	private void buildFileList(ArrayList fileItems, String folderPath, int currentDepth,
			int action) {
		File[] files = new File(folderPath).listFiles();
		// listFiles() returns null for folders that cannot be listed
		if(files == null){
			files = new File[0];
		}
		int depth;
		// an up-folder entry moves one level up, any other entry one level down
		if(action == 1) {
			depth = currentDepth - 1;
		} else {
			depth = currentDepth + 1;
		}
        if(!folderPath.equals(rootPath)){
        	// Add a folder-up link at top if not already at root.
        	BookFile bf = new BookFile();
        	bf.selected = 0;
        	bf.depth = depth;
        	bf.rootDir = 1;
        	bf.isDirectory = 1;
        	// The parent is cut at the last slash: "/storage/emulated" gives "/storage", while
        	// "/storage" has its slash at index 0 and gives "/".
        	if(folderPath.lastIndexOf("/") > 0) {
        		bf.filePath = folderPath.substring(0, folderPath.lastIndexOf("/"));
        	} else {
        		bf.filePath = "/";
        	}
        	bf.fileName = getString(R.string.import_book_list_up_folder);
        	bf.fileSize = "";
        	bf.fileDate = "";
        	// Treat folder link files as "readable" (that is, clickable).
        	bf.canRead = 1;
        	fileItems.add(bf);
		}
        // Now populate the ArrayList with book and folder files.
		for (File file : files) {
			int isDir = 0;
			if (file.isDirectory()) {
				isDir = 1;
			}
			String fileName = file.getName();			
			// exclude file that name begin with dot.
			if(fileName.length() >= 1 && fileName.substring(0, 1).equals("."))
				continue;
			// Files are kept only with an .epub or .pdf ending in any letter case; folders are
			// always kept.
			if (isDir == 0 && !(fileName.toLowerCase().endsWith(".epub")
					|| fileName.toLowerCase().endsWith(".pdf"))) {
				continue;
			}
			BookFile bf = new BookFile();
			bf.selected = 0;
			bf.depth = depth;
			bf.isDirectory = isDir;
			bf.filePath = file.getAbsolutePath();
			bf.fileName = fileName;
			bf.fileSize = ReaderUtil.formatFileSize(file.length(), isDir);
			bf.fileDate = ReaderUtil.formatDateTime(file.lastModified());
	        bf.canRead = file.canRead() ? 1 : 0;
			fileItems.add(bf);
		}
		// A copy is taken before the save, because fileItems is cleared before it is reloaded and
		// the built entries would be lost if that step throws.
		ArrayList<BookFile> builtItems = new ArrayList<BookFile>(fileItems);
		try {
			storage.saveFileList(fileItems);
			fileItems.clear();
			storage.loadFileList(fileItems);
		} catch (RuntimeException e) {
			// Not saved or not read back whole: the list just built is shown instead.
			fileItems.clear();
			fileItems.addAll(builtItems);
		}
	}
	
	private void showPath(String pathToShow) {
		filePathView.setText(pathToShow);
		filePathView.invalidate();
	}
	
	/**
	 * Despite its name, this wires the action bar buttons, the path and count views, and the list
	 * with its adapter. It must run before any folder loads, since loadDirectory uses
	 * filePathView, fileListView and adapter.
	 */
	private void dismissLoadingOrRefresh() {
		// get actionbar and configure
		actionBar = this.getActionBar();
		String title = this.getResources()
				.getString(R.string.import_book_list_title);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(new ColorDrawable(getResources().getColor(R.color.transparent)));
		actionBar.setDisplayShowCustomEnabled(true);
		actionBarView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.action_bar_import_book_list, null);
    	android.app.ActionBar.LayoutParams lp1 = new android.app.ActionBar.LayoutParams(
    			ViewGroup.LayoutParams.WRAP_CONTENT,
    			ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
       	actionBar.setCustomView(actionBarView, lp1);
       	
       	selectAllButton = (ImageView)findViewById(R.id.action_select_all_btn);
       	selectAllButton.setOnClickListener(this);
       	unselectAllButton = (ImageView)findViewById(R.id.action_unselect_all_btn);
       	unselectAllButton.setOnClickListener(this);
       	importButton = (ImageView)findViewById(R.id.action_import_btn);
       	importButton.setOnClickListener(this);
       	importBadge = (TextView)findViewById(R.id.action_import_btn_badge);
       	
       	summaryLayout = (LinearLayout)findViewById(R.id.summary_info_layout);
       	summaryLayout.setOnClickListener(this);
       	importedCountView = (TextView)findViewById(R.id.book_imported_count);
		filePathView = (TextView)findViewById(R.id.file_path);
		// initialize file list view
		fileListView = (ListView)findViewById(R.id.import_file_listview);
		adapter = new ImportFileAdapter(context, fileItems);
		fileListView.setAdapter(adapter);
		fileListView.setOnItemClickListener(this);
		fileListView.setDividerHeight(0);
	}

	private void initStorageAndPath() {
		switch (1) {
		case 1:
			storage = new RestrictedFileListLoader(context);
			break;
		case 2:
			storage = new FileListLoader(context);
			break;
		}
				
		// load files
		String startPath =	AppPrefs.getLastImportFilePath(context);
		// Without a saved path, browsing starts at external storage.
		if(startPath.isEmpty()) {
			startPath = FileUtil.getExternalStoragePath();
		}
		int rootPosition = 0;
		if(startPath.equals(rootPath)) {
			rootPosition = 1;
		}
		// The depth is the number of slashes in the start path: "/storage/emulated/0" gives 3, so
		// four zeroed PageRange entries (indices 0 to 3) are added before loading. For "/" the
		// depth is 1, and rootPosition 1 makes the first list use the up-move depth rule.
		int folderDepth = 0;
		Matcher matcher = Pattern.compile("/").matcher(startPath);
        while(matcher.find()){
        	folderDepth ++;
        }
		for(int i = 0 ; i < folderDepth + 1; i++) {
			PageRange pageRange = new PageRange();
			pageRange.startPage = 0;
			pageRange.endPage = 0;
			folderPositions.add(pageRange);
		}
		loadDirectory(startPath, folderDepth, rootPosition);
	}
	
	/**
	 * Ends the import state: clears isImporting (still set after a failed folder check) and closes
	 * the progress dialog.
	 */
	final void resetLoadingState() {
		isImporting = false;
		dismissDialogs();
	}

	final void updateSelectionUi() {
		// Select-all is swapped for unselect-all only when at least one item is selected and every
		// selectable item is. For example, 3 of 3 shows unselect-all, while 0 of 0 shows
		// select-all.
		if (selectedCount > 0
				&& selectedCount == selectableCount) {
			selectAllButton.setVisibility(View.INVISIBLE);
			unselectAllButton.setVisibility(View.VISIBLE);
		} else {
			selectAllButton.setVisibility(View.VISIBLE);	
			unselectAllButton.setVisibility(View.INVISIBLE);
		}
		importBadge.setText("" + selectedCount);
		if (selectedCount > 0) {
			importBadge.setVisibility(View.VISIBLE);
		} else {
			importBadge.setVisibility(View.INVISIBLE);
		}
	}
	
	private void finishWithResult() {
		// The result is set before the import check, so the imported count is in place whichever
		// way the screen closes.
		Intent intent=new Intent();
		intent.putExtra("intent_imported_book_count", importedCount);
		setResult(RESULT_OK, intent);
		// During an import, mode 2 is passed to the stop thread and the activity is not finished
		// here. If a stop is already running, the call just returns.
		if(isImporting) {
			if(!isCancelled) {
				ImportStopThread stopThread = new ImportStopThread(this, 2, 0);
				stopThread.setDaemon(true);
				stopThread.start();
			}
			return;
		} 
		this.finish();
		overridePendingTransition(0, R.anim.slide_out_right);  
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())    
		{
			case android.R.id.home:   
				// The path is stored before finishWithResult, so it is saved even when an import
				// is running and the screen stays open.
				AppPrefs.setLastImportFilePath(context, filePathView.getText().toString());
				finishWithResult();
			return true;
		}
		return super.onOptionsItemSelected(item); 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_import_book_list);
		dismissLoadingOrRefresh();
		initStorageAndPath();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_import_btn:
			importSelected();
			break;
		case R.id.action_select_all_btn:
			selectAll();
			break;
		case R.id.action_unselect_all_btn:
			unselectAll();
			break;
		case R.id.summary_info_layout:
			// At the root there is no up-folder entry, so the summary click does nothing.
			if (filePathView.getText().toString().equals("/")) {
				return;
			}
			// Tapping the summary area is handled as a click on item 0, which is the up-folder
			// entry.
			View viewToClick = fileListView.getChildAt(0);
			long id = adapter.getItemId(0);
			onItemClick(fileListView, viewToClick, 0, id);
			break;
		default:
            break;
		}		
	}
	
}
