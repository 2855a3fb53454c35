/*
 * Runs the pre-download checks on the calling thread and, when all pass, starts a DownloadTask.
 * While running, that task reads this object's context, handler, downloadDir, info and cancelled
 * flag. The caller sets bookName and status after construction and before start, since both are
 * copied into the task and into every failure message. Setting cancelled while the task copies
 * data stops it at the next chunk.
 */
package com.calrovio.epub.store.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.DownloadStatus;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.NetworkUtil;

import java.io.InputStream;

/**
 * Checks storage, network and free space, then hands the download to a DownloadTask. Every failure
 * goes to the handler as message 2 with a DownloadStatus.
 */
public class BookDownloader
{
	/**
	 * Neither scheme nor inputStream is reassigned in this class, so every task started here gets
	 * "http" and a null stream and takes the network path.
	 */
	private String scheme = "http";
	private long requiredSpace;
	public String downloadDir = "Download";
	private InputStream inputStream = null;
	public boolean cancelled = false;

	private String fileName;
	public int status = 0;
	public String bookName;
	Context context;
	private String url;
	Handler handler;
	public DownloadRequest info = null;
	
	public BookDownloader(Context context, String fileName, String url, Handler handler, DownloadRequest info) 
	{
		this.context = context;
		this.handler = handler;
		this.fileName = fileName;
		this.url = url;
		this.info = info;
		this.cancelled = false;
	}

	/**
	 * Free space is the number of available blocks times the block size of the external storage
	 * root; the comparison is strict, so exactly equal space counts as too little.
	 */
	private boolean hasEnoughSpace(long fileSpace)
	{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long availableSize = availableBlocks * blockSize;
		
		if(availableSize > fileSpace)
			return true;
		else
			return false;
	}


	private boolean isSdCardMounted()
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			return true;
		} else
		{
			return false;
		}
	}
	
	/**
	 * Checks run in the order mount, network, space; the first failure sends its message and
	 * returns, so one call reports at most one error.
	 */
	public void start()
	{	  
		if(!isSdCardMounted())
		{
			DownloadStatus item = new DownloadStatus();
			item.fileName 		= fileName;
			item.title 	= bookName;
			item.position 	= status;
			item.message 	= context.getString(R.string.open_in_sdcard_no_permission);
			
			Message msg = handler.obtainMessage(2);
			msg.obj = item;
			handler.sendMessage(msg);
			
			return;
		}
	  
		// A failure to create the directory is ignored here; the task calls
		// createExternalDirectory again before it writes.
		try
		{
			FileUtil.createExternalDirectory(downloadDir);
		}
		catch(Exception ex)
		{
			
		}
	  
		// Either Wi-Fi or mobile data is enough; the download is refused only when both report
		// unavailable.
		if(!NetworkUtil.isWifiAvailable(context) && !NetworkUtil.isMobileAvailable(context))
	  	{
			DownloadStatus item = new DownloadStatus();
			item.fileName 		= fileName;
			item.title 	= bookName;
			item.position 	= status;
			item.message 	= context.getString(R.string.open_in_network_error);
			
			Message msg = handler.obtainMessage(2);
			msg.obj = item;
			handler.sendMessage(msg);
			
			return;
	  	}
	  
	  
		if(!hasEnoughSpace(requiredSpace))
		{
			DownloadStatus item = new DownloadStatus();
			item.fileName 		= fileName;
			item.title 	= bookName;
			item.position 	= status;
			item.message 	= context.getString(R.string.open_in_no_space_sdcard);
			
			Message msg = handler.obtainMessage(2);
			msg.obj = item;
			handler.sendMessage(msg);
			
			return;
		}
	
		// execute passes the URL to doInBackground on a background thread and start returns
		// immediately; progress and results arrive later as handler messages.
		DownloadTask down = new DownloadTask(this);
		down.setSaveFileName(fileName);
		down.setTitle(bookName);
		down.setStatus(status);
		down.setScheme(scheme);
		down.setInputStream(inputStream);
		down.execute(new String[]{url});
	}
}
