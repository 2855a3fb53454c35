package com.calrovio.epub.store;

import android.content.Context;

import com.calrovio.epub.drm.EpubDRM;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.SyncRecordDao;
import com.calrovio.epub.reader.database.SyncRecordStore;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.request.ApiRequest;
import com.calrovio.epub.request.BaseResult;
import com.calrovio.epub.request.DefaultResultFactory;
import com.calrovio.epub.request.HttpRequestTask;
import com.calrovio.epub.request.ListenerHandler;
import com.calrovio.epub.request.RequestException;
import com.calrovio.epub.request.RequestOptions;
import com.calrovio.epub.request.ResultCallback;
import com.calrovio.epub.store.data.BookBuyListData;
import com.calrovio.epub.store.data.BookBuyOneBookData;
import com.calrovio.epub.store.data.DeviceUnregisterData;
import com.calrovio.epub.store.data.LoginData;
import com.calrovio.epub.store.data.ReadBookSyncsData;
import com.calrovio.epub.store.data.WriteBookSyncsData;

/**
 * Calls and handles server API data retrieval and initiates results processing.
 */
public final class StoreClient implements ResultCallback
{
	// when set, no request is started
	protected static boolean disabled = false;

	private Context    context    = null;
	private StoreCallback callback  = null;
	private ListenerHandler dispatcher = null;
	
	/**
	 * Source of the locally queued records that syncWriteBooks sends.
	 */
	private SyncRecordStore syncStore = null;
	
    /**
	 * Constructor
	 * @param context
	 * @param callback
	 */
	public StoreClient(Context context, StoreCallback callback) {
		
		this.context    = context;
		this.callback   = callback;
		
		this.dispatcher = new ListenerHandler(this);
		this.syncStore  = new SyncRecordDao(context);

		// Resets the class-wide flag, so any new client re-enables requests for every instance.
		disabled = false;
	}
	
	/** Send API request and parse result */
	private void post(BaseResult data, RequestOptions options) {

		send(data, options, "post");
	}
	
	/** Send API request and parse result */
	private void send(BaseResult data, RequestOptions options, String method) {
		
		if (disabled) { return; }
		
		if (options == null) {
			options = new StoreParams(); // provided the calling code doesn't set any values
		}

		// Every request is stamped with platform and UI language here, so the per-call builders
		// need not set them.
		data.osType   = "android";
		data.language = DeviceUtil.getSupportedLanguage(context);

		// The endpoint is the base address plus the payload's title (the API name); every builder
		// in this class sets it empty, so all calls reach the same address.
		String url = PathConfig.storeUrl("https://api.ebookstore.example/storeapi/index.asp") + data.title;
		HttpRequestTask.start2(context, DefaultResultFactory.class, dispatcher, url, data, "UTF-8", method, options);
    }

	@Override
	public void onStart() {
		
		callback.onRequestFinished();
	}

	/**
	 * Fetch the list of bought books
	 * @param options
	 */
	public void fetchBookBuyList(StoreParams options) {
		
		// The login id is stored encrypted and is decrypted for each request.
		String userId = DrmUtil.decrypt(AppPrefs.getLoginId(context));
		
		BookBuyListData parameters = new BookBuyListData();
		parameters.params.id       = userId;
		// book id "all" asks for the whole list.
		parameters.params.deviceId = DeviceUtil.getDeviceUuid(context);
		parameters.params.bookId   = "all";
		parameters.title           = "";
		
		post(parameters, options);
	}
	
	@Override
	public void onResult(ApiRequest request) {

		BaseResult  data    = (BaseResult) request;
		String code = data.getCode();
		String       des   = data.getDescription(); 
		StoreParams params = (StoreParams) data.getOptions();
		
		// Dispatch goes by the concrete payload type; a type not listed here produces no callback
		// at all.
		if (request instanceof BookBuyListData) {
			callback.onBookBuyList(code, des, params);
		}
		else if (request instanceof BookBuyOneBookData) {
			callback.onBookBought(code, des, params);
		}
		else if (request instanceof LoginData) {
			callback.onLogin(code, des, params);
		}
		else if (request instanceof WriteBookSyncsData) {
			callback.onWriteSync(code, des);
		}
		else if (request instanceof ReadBookSyncsData) {
			callback.onReadSync(code, des, params);
		}
		else if (request instanceof DeviceUnregisterData) {
			callback.onUnregister(code, des, params);
		}
	}

	@Override
	public void onError(RequestException e) {
		
		callback.onError(e);
	}
	
	@Override
	public void onStartMessage(String message) {
		
		callback.onStatus(message);
	}
	
	@Override
	public void onTimeout() {
		
		callback.onPause2();
	}
	
	@Override
	public void onNoData() {
		
		callback.onCancel();
	}
	
	@Override
	public void onCancel() {
		
		callback.onRetry();
	}
	
	@Override
	public void onCancelMessage(String message) {
		
		callback.onNotice(message);
	}
	
	@Override
	public void onFinish() {
		
		callback.onComplete();
	}
	
	@Override
	public void onFinishMessage(String message) {
		
		callback.onMessage(message);
	}
	
	/**
	 * Checks that one book is bought, before it is downloaded.
	 * @param options
	 */
	public void prepareBook(StoreParams options) {
		
		String userId = DrmUtil.decrypt(AppPrefs.getLoginId(context));

		BookBuyOneBookData parameters = new BookBuyOneBookData();
		parameters.params.id       = userId;
		parameters.params.deviceId = DeviceUtil.getDeviceUuid(context);
		// The caller's loginToken holds the book id as stored (encrypted); it is decrypted and
		// sent as the book id.
		parameters.params.bookId   = DrmUtil.decrypt(options.loginToken);
		parameters.title           = "";
		
		post(parameters, options);
	}
	
	/**
	 * Request login using user ID and password
	 * @param options
	 */
	public void login(StoreParams options) {
		
		LoginData parameters = new LoginData();
		parameters.params.id = options.userId;
		// When the stored company id equals this literal, the password passes through the native
		// login-key routine before sending; otherwise it is sent as given.
		if (AppPrefs.getCompanyId(context).equals("Calrovio")) {
			EpubDRM epubDRM = new EpubDRM(context);
			parameters.params.password    = epubDRM.getLoginKeyString(options.password);
		} else {
			parameters.params.password    = options.password;
		}
		// Cleared on the caller's object after being copied, so the options later passed to post
		// no longer hold it.
		options.password = "";
		parameters.params.deviceId                = DeviceUtil.getDeviceUuid(context);
		// The device name typed in the login dialog comes in options.deviceId, while deviceId
		// takes the local device UUID.
		parameters.params.deviceName              = options.deviceId;
		parameters.title                          = "";
		
		post(parameters, options);
	}

	/**
	 * Request read status sync data for one book
	 * @param options
	 */
	public void syncReadStatus(StoreParams options) {
		
		String userId = DrmUtil.decrypt(AppPrefs.getLoginId(context));
		
		ReadBookSyncsData parameters = new ReadBookSyncsData();
		// This call asks for one book, the one in loginToken (stored encrypted); verifyLogin asks
		// for all books.
		parameters.params.allBooks = false;
		parameters.params.id       = userId;
		parameters.params.deviceId = DeviceUtil.getDeviceUuid(context);
		parameters.params.bookId   = DrmUtil.decrypt(options.loginToken);
		parameters.title           = "";
		
		post(parameters, options);
	}
	
	/**
	 * Get read book info of all books from server to sync, for the signed-in user and this
	 * device; the result comes back in onReadSync with the same options.
	 * @param options
	 */
	public void verifyLogin(StoreParams options) {

		String userId = DrmUtil.decrypt(AppPrefs.getLoginId(context));

		ReadBookSyncsData parameters = new ReadBookSyncsData();
		parameters.params.id         = userId;
		parameters.params.deviceId   = DeviceUtil.getDeviceUuid(context);
		parameters.title             = "";
		
		post(parameters, options);
	}
	
	/**
	 * Send the locally stored sync records to the server
	 */
	public void syncWriteBooks() {

		String userId = DrmUtil.decrypt(AppPrefs.getLoginId(context));
		
		WriteBookSyncsData parameters = new WriteBookSyncsData();

		String records = syncStore.serializeRecords();
		// With nothing queued the network is skipped and code "N" with an empty description goes
		// straight to the callback.
		if (records.equals("")) {
		
			callback.onWriteSync("N", "");
			
		} else { 

			parameters.params.syncData = records;
			parameters.params.id       = userId;
			parameters.title           = "";
			
			// Null options are replaced by a blank StoreParams in send.
			post(parameters, null);		
		}
	}

	/**
	 * Send device unregister request
	 * @param options
	 */
	public void unregisterDevice(StoreParams options) {

		DeviceUnregisterData parameters = new DeviceUnregisterData();
		parameters.params.id       = options.userId;
		// Same password handling as login, including clearing the caller's copy afterwards.
		if (AppPrefs.getCompanyId(context).equals("Calrovio")) {
			EpubDRM epubDRM = new EpubDRM(context);
			parameters.params.password    = epubDRM.getLoginKeyString(options.password);
		} else {
			parameters.params.password    = options.password;
		}
		options.password = "";		
		parameters.params.deviceId   = DeviceUtil.getDeviceUuid(context);
		parameters.title             = "";
		
		post(parameters, options);
	}
}
