/*
 * Runs pre-download checks, then starts a DownloadTask for the book URL. startDownload first
 * requires mounted external storage, then creates the download folder, then requires a network
 * connection and free space above requiredBytes. On the first failed check it posts a
 * DownloadStatus with a localized message to the handler and returns.
 */
package com.calrovio.epub.reader.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.DownloadStatus;

import java.io.InputStream;

public class DownloadStarter {
	Context context;
	Handler handler;
	
	private String bookName;
	private String downloadUrl;
	private long requiredBytes;
	
	/**
	 * These public fields are read inside startDownload, so set them before calling it; status and
	 * fileId are copied into every DownloadStatus and into the task.
	 */
	public int status = 0;
	public String folderName = "download";
	public String fileId;
	
	public volatile boolean cancelled = false;
	
	private String protocol = "http";
	private InputStream inputStream = null;
	
	public DownloadStarter(Context context, String bookName, String downloadUrl, Handler handler) {
		super();
		
		this.context = context;
		this.handler = handler;
		this.bookName = bookName;
		this.downloadUrl = downloadUrl;
		
		this.cancelled = false;
	}
	
	/**
	 * Only this constructor can set a scheme other than the default http and a non-null input
	 * stream; both go to the task unchanged.
	 */
	public DownloadStarter(Context context, String bookName,
			String downloadUrl, Handler handler, String protocol, InputStream inputStream) {
		super();
		
		this.context = context;
		this.handler = handler;
		this.bookName = bookName;
		this.downloadUrl = downloadUrl;
		
		this.cancelled = false;
		
		this.protocol = protocol;
		this.inputStream = inputStream;
	}
	
	/**
	 * if sdcard space left is more than required bytes
	 */
	private boolean hasEnoughSpace(long requiredBytes) {
		String sdcardPath = Environment.getExternalStorageDirectory().getPath();
		StatFs stat = new StatFs(sdcardPath);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		// Free bytes are block size times available blocks, e.g. 4096 × 1000 = 4,096,000. The test
		// is strict, so exactly requiredBytes free counts as not enough.
		if ((blockSize * availableBlocks) > requiredBytes) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isSdCardMounted() {
		boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        }
        return mExternalStorageAvailable;
	}
	
	public void startDownload() {
		if(!isSdCardMounted()) {
			DownloadStatus result = new DownloadStatus();
			result.fileName = bookName;
			result.title = fileId;
			result.position = status;
			result.message = context.getString(R.string.open_in_sdcard_no_permission);
			
			// Every failure is sent as message what 2. All three failure branches fill the same
			// DownloadStatus fields and differ only in the message string.
			Message msg = handler.obtainMessage(2);
			msg.obj = result;
			
			handler.sendMessage(msg);
			return;
		}
		
		// A failure to create the folder is swallowed, so the flow still goes on to the network
		// and space checks.
		try {
			FileUtil.createExternalDirectory(folderName);
		} catch (Exception e) {
			
		}
		
		// Check network
		if (!(NetworkUtil.isNetworkConnected(context) || NetworkUtil.isNetworkAvailable(context))) {
			DownloadStatus result = new DownloadStatus();
			result.fileName = bookName;
			result.title = fileId;
			result.position = status;
			result.message = context.getString(R.string.open_in_network_error);
			
			Message msg = handler.obtainMessage(2);
			msg.obj = result;
			
			handler.sendMessage(msg);
			
			return;
		}

		// Check sdcard space
		if (!hasEnoughSpace(requiredBytes)) {
			DownloadStatus result = new DownloadStatus();
			result.fileName = bookName;
			result.title = fileId;
			result.position = status;
			result.message = context.getString(R.string.open_in_no_space_sdcard);
			
			Message msg = handler.obtainMessage(2);
			msg.obj = result;
			
			handler.sendMessage(msg);

			return;
		}
		
		// Reached only after all three checks pass; execute receives downloadUrl as its only
		// argument.
		DownloadTask downloadTask = new DownloadTask(this);
		downloadTask.setFileName(bookName);
		downloadTask.setTitle(fileId);
		downloadTask.setPosition(status);
		downloadTask.setScheme(protocol);
		downloadTask.setInputStream(inputStream);

		downloadTask.execute(downloadUrl);
	}
}
