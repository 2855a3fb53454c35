/*
 * Base activity for reader screens: it receives catalog and store callbacks and turns them into
 * dialog handling and book opening. onCreate sets context and builds the data manager, store
 * client and catalog loader, and every method that uses them depends on that having run. Whether
 * the stored login id decrypts to "calrovio user" decides most flows: that user gets local checks
 * and opening, while any other user goes through the store client. Steps are chained through
 * messageHandler, whose codes 131211, 131212 and 131213 call back into openBook, routeBookAction
 * and dismissLoadingOrRefresh, and a ReaderSettings scrollPosition of 1 to 3 picks the next step.
 */
package com.calrovio.epub.reader.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.atom.AtomDocument;
import com.calrovio.epub.catalog.CatalogCallback;
import com.calrovio.epub.catalog.CatalogLoader;
import com.calrovio.epub.catalog.CatalogParams;
import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.app.CalrovioReaderApplication;
import com.calrovio.epub.reader.manager.AppComponent;
import com.calrovio.epub.reader.manager.DataManager;
import com.calrovio.epub.reader.custom.FixedZoomView;
import com.calrovio.epub.reader.custom.LoadingDialog;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.ReaderSettings;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.request.RequestException;
import com.calrovio.epub.store.StoreCallback;
import com.calrovio.epub.store.StoreClient;
import com.calrovio.epub.store.StoreParams;
import com.calrovio.epub.store.order.OrderDialogs;

/**
 * Implements both callback interfaces so that the store client and catalog loader built in
 * onCreate can report back to this activity; several of the callbacks are empty hooks.
 */
public abstract class ReaderBaseActivity extends Activity implements CatalogCallback, StoreCallback {

	/**
	 * Holds null whenever no loading dialog is kept. showLoading and showLoadingOverlay create a
	 * dialog only while this is null, and dismissDialogs sets it back to null after dismissing a
	 * dialog that is showing.
	 */
	protected LoadingDialog loadingDialog = null;
	protected ProgressDialog progressDialog = null;
	/**
	 * Package-private so that ErrorDialogClickListener can clear it; only onError sets it, and
	 * dismissDialogs does not touch it.
	 */
	AlertDialog alertDialog = null;

	public Context context = null;
	/**
	 * Several methods declare a local bookRepository that holds the AppComponent, and within their
	 * scope that local hides this field.
	 */
	public DataManager bookRepository;
	StoreClient bookController;
	private CatalogLoader eventDispatcher;

    /**
     * Created together with the instance, so it is bound to the main looper; login, order and open
     * flows post to it so that their next step runs on a later loop pass.
     */
    public final Handler messageHandler = new ReaderMessageHandler(this);

    /**
     * For the default user this only closes dialogs. Otherwise a book owned by
     * "CALROVIO_EPUB_READER" opens at once, and any other book first syncs its read status, with
     * onReadSync taking the flow onwards. getBookInfo must return a record for settings.loginToken.
     */
    void openBook(ReaderSettings settings) {
		String plainUserId = DrmUtil.decrypt(AppPrefs.getLoginId(context));
		if (plainUserId.equals("calrovio user")) {
			dismissDialogs();
		} else {
			// In this flow loginToken holds a book id, as openBookById puts it in the settings it
			// posts.
			EntityBookInfo bookInfo = bookRepository.getBookInfo(settings.loginToken);
			if (bookInfo.loginId.equals("CALROVIO_EPUB_READER")) {

				AppComponent bookRepository = CalrovioReaderApplication.getInstance().getDataManager();
				bookRepository.openBook(ReaderBaseActivity.this, settings.loginToken);
				
			} else {
				bookController.syncReadStatus(settings);
			}
		}
	}

	/**
	 * Reached through message 131213, which onActivityResult posts. The default user only has its
	 * dialogs closed, and any other user gets a write sync through the store client.
	 */
	void dismissLoadingOrRefresh() {

		String plainUserId = DrmUtil.decrypt(AppPrefs.getLoginId(context));

		if (plainUserId.equals("calrovio user")) {
			dismissDialogs();
		} else {
			bookController.syncWriteBooks();
		}
	}
	
	/**
	 * For the default user, scrollPosition picks the step: 1 calls onBookReady when no book id is
	 * set and otherwise opens that book, 2 opens the book, 3 reports an order result, and any
	 * other value does nothing. Any other user has the settings passed to verifyLogin.
	 */
	void routeBookAction(ReaderSettings settings) {

		String plainUserId = DrmUtil.decrypt(AppPrefs.getLoginId(context));

		if (plainUserId.equals("calrovio user")) {

			if (settings.scrollPosition != 0) {

				if (settings.scrollPosition == 1) {

					// loginToken must not be null here; an empty id goes to the onBookReady hook
					// instead of opening a book.
					if(settings.loginToken.isEmpty() == true) 
					{
						onBookReady(settings);
					}
					else
					{  
						openBookById(settings.loginToken);
					}
				} else if (settings.scrollPosition == 2) {

					openBookById(settings.loginToken);

				} else if (settings.scrollPosition == 3) {

					// The store is not contacted on this path, so the hook receives a fixed "N"
					// result and an empty message.
					onOrderComplete("N", "", settings);
				}
			}
		} else {
			bookController.verifyLogin(settings);
		}
	}

	@Override
	public void onRequestFinished() {
		dismissDialogs();
	}

	@Override
	public final void onReadSync(String result, String message, StoreParams stored) {

		ReaderSettings settings = (ReaderSettings) stored;

		if (settings.scrollPosition == 0) {

			dismissDialogs();

		} else if (settings.scrollPosition == 1) {

			bookController.fetchBookBuyList(stored);

		} else if (settings.scrollPosition == 2) {

			dismissDialogs();

			AppComponent core = CalrovioReaderApplication.getInstance().getDataManager();
			core.openBook(this, stored.loginToken);

		} else if (settings.scrollPosition == 3) {

			onOrderComplete(result, message, stored);
		}

	}

	@Override
	public final void onWriteSync(String resultCode, String message) {
		dismissDialogs();
	}

	@Override
	public void onBookBuyList(String result, String message, StoreParams stored) {
		// An "N" result with a message shows that message but does not stop the open. Only an
		// empty book id stops it, and then the dialogs stay up.
		if (result.equals("N") && !message.isEmpty()) {
			DialogUtil.showInfoDialogText(context, message);
		}

		String bookId = stored.loginToken;
		if (!bookId.equals("")) {

			dismissDialogs();

			
			// Setting this flag to "Y" lets openBookById check access directly for the default
			// user, instead of showing the login dialog.
			AppPrefs.setLoginForBookOpen(context, "Y");
			
			AppComponent bookRepository = CalrovioReaderApplication
					.getInstance().getDataManager();
			bookRepository.openBook(ReaderBaseActivity.this, bookId);
			
		}
	}

	/**
	 * Empty hook; routeBookAction calls it for the default user when scrollPosition is 1 and the
	 * book id is empty.
	 */
	protected void onBookReady(ReaderSettings settings) {
	}

	@Override
	public void onComplete() {
		if (loadingDialog == null) {
			showLoading("");
		}
	}

	@Override
	public void onError(RequestException exception) {

		String errMessage = exception.getMessage();

		// The dialog shows the exception message and a confirm button that runs
		// ErrorDialogClickListener; it stays in alertDialog until that button clears it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alert_title_info);

		if (exception instanceof RequestException) {

			builder.setPositiveButton(R.string.alert_confirm, new ErrorDialogClickListener(this));
			builder.setMessage(errMessage);
		}

		alertDialog = builder.create();
		alertDialog.show();
	}

	public final void dispatchCatalog(CatalogParams params) {
		// eventDispatcher is set in onCreate, so this must not be called before onCreate.
		eventDispatcher.fetchCatalog(params);
	}

	/**
	 * Follows the same rules as showLoading but passes a zoom view. create may return null, hence
	 * the check, and touches outside the dialog do not close it.
	 */
	protected void showLoadingOverlay(String message, FixedZoomView book) {
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.createWithZoom(context, ((Activity) context).getWindow(), message, true, book, new FixedZoomCancelListener(this));

			if (loadingDialog != null) {
				loadingDialog.setCanceledOnTouchOutside(false);
			}
		}
	}

	@Override
	public void onBookBought(String result, String message, StoreParams stored) {

		dismissDialogs();
	}

	@Override
	public void onLogin(String result, String message, StoreParams stored) {
		// On "N" the dialogs close and the message is shown. Any other result stores the new user
		// id and device alias, then posts message 131212 with scrollPosition 1, so routeBookAction
		// runs after this callback returns while the dialogs stay up.
		if (result.equals("N")) {

			dismissDialogs();

			DialogUtil.showInfoDialogText(context, message);

		} else {
			AppPrefs.setLoginId(context, stored.userId);
			AppPrefs.setDeviceAliasName(context, stored.deviceId);

			// the handler routes the book action for this book
			Message msg = messageHandler.obtainMessage(131212);
			ReaderSettings settings = new ReaderSettings();
			settings.loginToken = stored.loginToken;
			settings.scrollPosition = 1;

			msg.obj = settings;
			messageHandler.sendMessage(msg);

		}
	}

	@Override
	public void onUnregister(String result, String message, StoreParams stored) {
		// Only "Y" counts as success: it calls deleteBook with an empty id and true, toasts the
		// message, clears the device alias and resets the login id. Any other result only shows
		// the message, and both paths close the dialogs afterwards.
		if (result.equals("Y")) {
			bookRepository.deleteBook("", true);
			DialogUtil.showShortToastText(context, message);
			AppPrefs.setDeviceAliasName(context, "");
			resetUser();
		} else {
			DialogUtil.showInfoDialogText(context, message);
		}

		dismissDialogs();
	}

	/**
	 * Does nothing while a loading dialog is held, so repeated calls keep a single dialog and the
	 * new message is not applied to it.
	 */
	public void showLoading(String message) {
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(context, ((Activity) context).getWindow(), message, true, new OverlayCancelListener(this));
			if (loadingDialog != null) {
				loadingDialog.setCanceledOnTouchOutside(false);
			}
		}
	}

	/**
	 * The status, message, notice, result, retry, pause and cancel callbacks are left empty here,
	 * and a subclass can override them.
	 */
	@Override
	public void onStatus(String message) {
	}

	@Override
	public void onMessage(String message) {
	}

	@Override
	public void onNotice(String message) {
	}

	@Override
	public void onResult(AtomDocument document, CatalogParams args) {
	}

	@Override
	public void onRetry() {
	}

	@Override
	public void onPause2() {
	}

	@Override
	public void onCancel() {
	}

	/**
	 * Hook that onActivityResult runs for request 100 on every path except a reload.
	 */
	protected void onRefresh() {
	}

	/**
	 * Hook for order results: routeBookAction passes a fixed "N" with an empty message, and
	 * onReadSync passes the store's own values.
	 */
	protected void onOrderComplete(String result, String message, StoreParams stored) {
	}

    public void onPageIndexChanged(int index) {}

	/**
	 * Runs after ErrorDialogClickListener has already cleared alertDialog.
	 */
	protected void onErrorDismissed() {}

	public void showProgress(String message) {
		// Always creates a new indeterminate, cancelable dialog and overwrites progressDialog
		// without dismissing any earlier one; showOrUpdateProgress avoids stacking dialogs this
		// way.
		progressDialog = ProgressDialog.show(context, "", message, true, true,
                new ProgressCancelListener(this));

		if (progressDialog != null) {
			progressDialog.setCanceledOnTouchOutside(false);
		}
	}

	protected void updateProgressMessage(String message) {
		// Only a visible dialog gets the new text; otherwise the message is dropped.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setMessage(message);
		}
	}

	/**
	 * Handles three cases. With no dialog, one is created. With a dialog that is no longer
	 * showing, for example after a cancel, the reference is dropped and a new dialog is created.
	 * With a showing dialog, only its text changes.
	 */
	public void showOrUpdateProgress(String message) {

		if (progressDialog == null) {

			showProgress(message);

		} else {
			if (!progressDialog.isShowing()) {
				progressDialog = null;

				showProgress(message);
			} else {
				updateProgressMessage(message);
			}
		}
	}

	public final void openBookById(String bookId) {

		// Read through the field; the local bookRepository on the next line is the AppComponent
		// and hides the field from there on.
		EntityBookInfo bookInfo = bookRepository.getBookInfo(bookId);
		AppComponent bookRepository = CalrovioReaderApplication.getInstance().getDataManager();

		String loggedInUser = AppPrefs.getLoginId(context);
		// Login id and book owner are compared here in their stored, encrypted form, so the
		// default name is encrypted before the comparison.
		String defaultUser = DrmUtil.encrypt("calrovio user");

		if (loggedInUser.equals(defaultUser)) {

			// The default user has access checked only once the login-for-book-open flag is "Y",
			// as onBookReady's caller onBookBuyList sets it; otherwise the login dialog is shown
			// for this book id.
			if (AppPrefs.getLoginForBookOpen(context).equals("Y")) {
				// && binds tighter than ||, so this reads as (non-empty drmVersion that parses to 0
				// or less) or owned by the default user. For example, drmVersion "0" passes and "3"
				// fails unless the owner matches.
				if (!bookInfo.drmVersion.isEmpty() && ReaderUtil.parseIntOrZero(bookInfo.drmVersion) <= 0 || bookInfo.loginId.equals(defaultUser)) {

					bookRepository.openBook(this, bookId);
				} else {
					DialogUtil.showInfoDialog(context, R.string.login_for_book_open_dont_have_authority);
				}
			}
			else
			{
				OrderDialogs.showLoginForBookOpenDialog(
						context,
						"",
						"",
						"",
						messageHandler, 1, bookId);
			}			
		} else {
			// Applies the same test as above with one more allowed owner, the logged-in user. For
			// example, drmVersion "2" owned by the logged-in user passes, while an empty
			// drmVersion fails the first test and needs an owner match.
			if (!bookInfo.drmVersion.isEmpty() && ReaderUtil.parseIntOrZero(bookInfo.drmVersion) <= 0 || bookInfo.loginId.equals(defaultUser) || bookInfo.loginId.equals(loggedInUser)) {

				ReaderSettings settings = new ReaderSettings();
				// With scrollPosition 2, onReadSync opens the book once the read sync started in
				// openBook returns these settings.
				settings.scrollPosition = 2;
				settings.loginToken = bookId;
				
				// autoBuyYn must be non-null, and only an exact "Y" turns autoBuy on.
				if (bookInfo.autoBuyYn.equals("Y")) {
					settings.autoBuy = true;
				}

				// the handler opens the book
				Message message = messageHandler.obtainMessage(131211);
				message.obj = settings;

				messageHandler.sendMessage(message);

			} else {
				DialogUtil.showInfoDialog(context, R.string.login_for_book_open_dont_have_authority);
			}

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 100 is handled. On RESULT_OK data must be non-null: a reload extra of
		// 1 reopens book_id after one second, and any other value, including a missing extra that
		// reads as 0, posts message 131213 and calls onRefresh. Every path ends with showLoading.
		if (requestCode == 100) {

			if (resultCode == RESULT_OK) {

				int reload = data.getIntExtra("reload", 0);

				if (reload == 1) {
					String bookId = data.getStringExtra("book_id");

					System.gc();

					// This Handler binds to the main looper, because onActivityResult runs on the
					// main thread.
					Handler h = new Handler();

					h.postDelayed(new OpenBookRunnable(this, bookId), 1000);
				} else {

					// the handler dismisses the dialogs or syncs the books
					messageHandler.sendEmptyMessageDelayed(131213, 20);

					onRefresh();

				}

				// This runs before the delayed 131213 message is handled, so the loading dialog
				// already exists when dismissLoadingOrRefresh may close it.
				showLoading("");
			} else {
				onRefresh();
				showLoading("");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Subclasses must call this before they use context, bookRepository, bookController or the
		// catalog loader.
		super.onCreate(savedInstanceState);

        AppComponent core = CalrovioReaderApplication.getInstance().getDataManager();
		context = this;

		bookRepository = core.createDataManager(this);
		bookController = core.createStoreClient(this, this);
		eventDispatcher = core.createCatalogLoader(this, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a showing loading or progress dialog so that none outlives the activity;
		// alertDialog is not closed here.
		dismissDialogs();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The saved brightness is applied again each time the activity resumes.
		int value = AppPrefs.getScreenBright(context);
		DeviceUtil.setScreenBrightness(context, value);
	}

	/**
	 * Only a showing dialog is dismissed and cleared; a dialog that exists but is hidden keeps its
	 * reference.
	 */
	public void dismissDialogs()
	{
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void launchMainFinishAll() {
		Intent i = new Intent(this, AppMainLauncher.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing AppMainLauncher forward and removes the
		// activities above it. The extras request finish-all without a splash, and the zero
		// transition turns off the animation.
		i.setFlags(i.FLAG_ACTIVITY_CLEAR_TOP | i.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("APP_FINISH_ALL", true);
		i.putExtra("APP_NEED_SPLASH", false);
		startActivity(i);
		overridePendingTransition(0, 0);
	}

	protected void launchMainWithSplash() {
		Intent i = new Intent(this, AppMainLauncher.class);
		// Same launch as launchMainFinishAll, but with the two extras flipped.
		i.setFlags(i.FLAG_ACTIVITY_CLEAR_TOP | i.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("APP_FINISH_ALL", false);
		i.putExtra("APP_NEED_SPLASH", true);
		startActivity(i);
		overridePendingTransition(0, 0);
	}

	protected final void requestOrder()
	{
		OrderDialogs.showLoginDialog(
				context,
				"",
				"",
				"",
				messageHandler, 1);
	}

	protected final void confirmLogout()
	{
		String username = DrmUtil.decrypt(AppPrefs.getLoginId(context));
		if (!username.equals("calrovio user")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(username);
			builder.setPositiveButton(R.string.alert_yes, new LogoutClickListener(this));
			builder.setNegativeButton(R.string.alert_no, null);
			builder.setMessage(getString(R.string.logout_msg));
			builder.show();
		}
	}

	/**
	 * Overridable; the base version writes the default name as the login id.
	 */
	protected void resetUser() {
		AppPrefs.setLoginId(context, "calrovio user");
	}

	protected final void unregisterDevice() {
		// The default user gets a titled notice that login is needed, and any other user gets the
		// unregister dialog for that name, wired to messageHandler.
		String username = DrmUtil.decrypt(AppPrefs.getLoginId(context));
		if (username.equals("calrovio user")) {
			DialogUtil.showTitledDialog(context, context.getString(R.string.device_unregister_title), R.string.device_unregister_need_to_login);
		} else {
			OrderDialogs.showUnregisterDialog(
					context,
					username,
					"",
					messageHandler, 2);
		}
	}

	/**
	 * Sizes the brightness and font-size seek bar parts around the navigation bar. With debugMode
	 * 4, different views are resized and the casts expect other parent layouts, so each
	 * LayoutParams type must match the view's actual parent.
	 */
	protected void adjustSeekBarLayouts(int debugMode, LinearLayout llBrightnessSeekBarParent, LinearLayout llBrightnessSeekBar, LinearLayout llBrightnessRight,
			LinearLayout llFontSizeSeekBarParent, LinearLayout llFontSizeLeft, LinearLayout llFontSizeRight, LinearLayout llDimmedBottom) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the drawable's size, so the thumb width is known without
		// decoding the bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_bright_thumb, options);
		int seekThumbWidth = options.outWidth;

		// kit kat, and the device has no hardware back key
		if (DeviceUtil.getSdkLevel() >= Build.VERSION_CODES.KITKAT && DeviceUtil.hasKey(KeyEvent.KEYCODE_BACK) == false) {
				int navBarWidth = 0;
				int navBarHeight = 0;

				// check width / height of navBar
				int displayAspect = DeviceUtil.getDisplayAspect(this, context);
				Point navigationBarSize = DeviceUtil.getNavigationBarSize(context);
				// displayAspect 1 takes the bar height and 2 takes the bar width; any other value
				// leaves both at 0, so the views below get size 0.
				if (displayAspect == 1) {
					navBarHeight = navigationBarSize.y;
				} else if (displayAspect == 2) {
					navBarWidth = navigationBarSize.x;
				}

				// set seekBarParents Height
				if (debugMode == 4) {
					RelativeLayout.LayoutParams rlLayoutBrightnessSeekBarParent = (RelativeLayout.LayoutParams) llBrightnessSeekBarParent.getLayoutParams();
					rlLayoutBrightnessSeekBarParent.height = navBarHeight;
					llBrightnessSeekBarParent.setLayoutParams(rlLayoutBrightnessSeekBarParent);

					LinearLayout.LayoutParams llLayoutFontSizeSeekBarParent = (LinearLayout.LayoutParams) llFontSizeSeekBarParent.getLayoutParams();
					llLayoutFontSizeSeekBarParent.height = navBarHeight;
					llFontSizeSeekBarParent.setLayoutParams(llLayoutFontSizeSeekBarParent);
				} else {
					LinearLayout.LayoutParams llLayoutBrightnessSeekBarParent = (LinearLayout.LayoutParams) llBrightnessSeekBarParent.getLayoutParams();
					llLayoutBrightnessSeekBarParent.height = navBarHeight;
					llBrightnessSeekBarParent.setLayoutParams(llLayoutBrightnessSeekBarParent);
				}

				LinearLayout.LayoutParams llLayoutBrightnessSeekBar = (LinearLayout.LayoutParams) llBrightnessSeekBar.getLayoutParams();
				llLayoutBrightnessSeekBar.width = navBarWidth;
				llBrightnessSeekBar.setLayoutParams(llLayoutBrightnessSeekBar);

				if (debugMode == 4) {
					LinearLayout.LayoutParams llLayoutBrightnessRight = (LinearLayout.LayoutParams) llBrightnessRight.getLayoutParams();
					// Truncated to 1.3 bar widths, so a 96-pixel bar gives 124.
					llLayoutBrightnessRight.width = (int) ((float) navBarWidth * 1.3);
					llBrightnessRight.setLayoutParams(llLayoutBrightnessRight);
				} else {
					RelativeLayout.LayoutParams rlLayoutBrightnessRight = (RelativeLayout.LayoutParams) llBrightnessRight.getLayoutParams();
					rlLayoutBrightnessRight.width = navBarWidth;
					llBrightnessRight.setLayoutParams(rlLayoutBrightnessRight);
				}

				LinearLayout.LayoutParams llLayoutFontSizeLeft = (LinearLayout.LayoutParams) llFontSizeLeft.getLayoutParams();
				llLayoutFontSizeLeft.width = navBarWidth;
				llFontSizeLeft.setLayoutParams(llLayoutFontSizeLeft);

				if (debugMode == 4) {
					FrameLayout.LayoutParams flLayoutDimmedBottom = (FrameLayout.LayoutParams) llDimmedBottom.getLayoutParams();
					// With a 96-pixel bar and a 40-pixel thumb this is 124 + 160 = 284.
					flLayoutDimmedBottom.width = (int) ((float) navBarWidth * 1.3) + seekThumbWidth * 4;
					llDimmedBottom.setLayoutParams(flLayoutDimmedBottom);
				}

				LinearLayout.LayoutParams llLayoutFontSizeRight = (LinearLayout.LayoutParams) llFontSizeRight.getLayoutParams();
				llLayoutFontSizeRight.width = navBarWidth;
				llFontSizeRight.setLayoutParams(llLayoutFontSizeRight);
		} else {
			if (debugMode == 4) {
				FrameLayout.LayoutParams flLayoutDimmedBottom = (FrameLayout.LayoutParams) llDimmedBottom.getLayoutParams();
				// Without the bar only the four thumb widths remain, for example 160 for a
				// 40-pixel thumb.
				flLayoutDimmedBottom.width = seekThumbWidth * 4;
				llDimmedBottom.setLayoutParams(flLayoutDimmedBottom);
			}
		}
	}
}
