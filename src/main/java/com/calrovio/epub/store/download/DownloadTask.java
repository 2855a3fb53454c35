/*
 * Downloads one book into downloadDir on a background thread and reports to the owner's handler:
 * message 3 with progress text, message 1 with a DownloadStatus 900 ms after success, and message
 * 2 with the download error text on failure or cancellation. For any scheme other than "content"
 * it POSTs user, device and book fields from owner.info and saves the body under a generated name.
 * For "content" it copies the stream given to setInputStream into saveFileName. The setters must
 * run before execute, since doInBackground reads the fields they fill.
 */
package com.calrovio.epub.store.download;

import android.os.AsyncTask;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.DownloadStatus;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.store.cipher.CalrovioReaderCipher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class DownloadTask extends AsyncTask
{
	private String saveFileName = "";
	private String title = "";
	/**
	 * Copied into DownloadStatus.position of every message; it stays -1 unless setStatus is
	 * called.
	 */
	private int status = -1;
	private String scheme = "http";
	private InputStream inputStream = null;
	/**
	 * Set only on the network path, so the content path keeps 0 and publishes no progress.
	 */
	private long totalSize = 0;
	private long downloadedBytes = 0;
	private String sizeText = "";
	/**
	 * Accumulated by addPostParam and never reset; an AsyncTask runs only once, so one request is
	 * built per task.
	 */
	private String postParams = "";
	final BookDownloader owner;

	DownloadTask(BookDownloader owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Deletes the file saveFileName now names, which after a server response is the generated
	 * Store_ name, then sends message 2. It is called from the background thread, and the message
	 * is delivered on the handler's own thread.
	 */
	private void reportError()
	{
		String downloadDir = FileUtil.createExternalDirectory(owner.downloadDir);
		File f = new File(downloadDir, saveFileName);
		if(f.exists())
			f.delete();

		DownloadStatus item = new DownloadStatus();
		item.fileName 		= saveFileName;
		item.title 	= title;
		item.position 	= status;
		item.message 	= owner.context.getString(R.string.open_in_download_error);
		
		Message msg = owner.handler.obtainMessage(2);
		msg.obj = item;
		owner.handler.sendMessage(msg);		
	}
	
	/**
	 * Encodes like BookCoverLoader.appendParam but adds to postParams; an empty key adds nothing
	 * and keeps the earlier pairs.
	 */
	private void addPostParam(String key, String value) throws UnsupportedEncodingException
	{
		if(key == null || key.length() == 0) return;
		if(value == null || value.length() == 0) value = "";

		//UTF-8로 이스케이프 처리
		String encodedKey = URLEncoder.encode(key, "UTF-8");
		String encodedValue = URLEncoder.encode(value, "UTF-8");

	  	//POST용 문자열을 생성. 두번째부터는 "&" 구분자를 추가
		if(postParams.length() > 0) postParams += "&";
		postParams += encodedKey + "=" + encodedValue;
	}
	  
	/**
	 * Returns "1" on success and "fail" otherwise; every "fail" path has already sent message 2
	 * through reportError, so handleResult only handles success.
	 */
	protected String download(String... params)
	{
		int count;

		if(!scheme.equals("content"))
		{
			HttpURLConnection conn = null;

			// A cancel before the request fails at once, without opening a connection.
			if(owner.cancelled)
			{
				reportError();
				return "fail";		
			}

			String address = params[0];

			try
			{
				URL url = new URL(address);
				
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(15000);
				
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false); 
				
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			  	//이어붙일 파라미터에 값을 살펴서 없으면 공란 처리
				addPostParam("url_gubun", owner.info.requestType);
				addPostParam("os_type", owner.info.osType);
				addPostParam("lang", owner.info.language);
				// The three identifiers are encrypted with CalrovioReaderCipher before URL
				// encoding; a null owner.info throws here, and the catch turns that into
				// reportError.
				addPostParam("id", CalrovioReaderCipher.encrypt(owner.info.userId));
				addPostParam("device_id", CalrovioReaderCipher.encrypt(owner.info.deviceUuid));
				addPostParam("book_id", CalrovioReaderCipher.encrypt(owner.info.bookId));
				
				// writeBytes keeps only the low byte of each char, which is enough because
				// URLEncoder output is ASCII.
				dos.writeBytes(postParams);		  	
				dos.flush();
				dos.close();

				// Keeps the text after the last "filename=", and past the last "/" if present.
				// E.g. "filename=a/calrovio_DRM_x.epub" gives "calrovio_DRM_x.epub".
				String disposition = conn.getHeaderField("Content-Disposition");
				String filename = "";
				
				if(disposition != null && !disposition.isEmpty())
				{
					final String s1 = "filename=";
					int index = disposition.lastIndexOf(s1);
		
					if (index != -1)
					{
						String temp = disposition.substring(index + s1.length());
						int index2 = temp.lastIndexOf("/");
						
						if(index2 != -1)
						{
							filename = temp.substring(index2+1).trim();
						}
						else
						{
							filename = temp.trim();
						}
					}
				}
				
				// With no usable header, the caller's saveFileName decides the prefix; with
				// neither, the download fails before any body is read.
				if(filename.isEmpty())
				{
					if(saveFileName != null && !saveFileName.isEmpty())
					{
						filename = saveFileName;
					}
					else
					{
						reportError();
						return "fail";						
					}
				}
				
				// The server name only decides the "calrovio_DRM_" prefix. The saved file is always
				// Store_ plus a timestamp, and that name replaces saveFileName for later messages.
				String name = "Store_" + ReaderUtil.currentTimestamp() + ".epub";
				
				saveFileName = (filename.indexOf("calrovio_DRM") != -1) ? "calrovio_DRM_" + name : name;

				// A missing Content-Length gives -1 and an empty body gives 0; both go to the
				// failure branch.
				totalSize = conn.getContentLength();

				if(totalSize > 0)
				{
					sizeText = ReaderUtil.formatMegabytes(totalSize);
					String downloadDir = FileUtil.createExternalDirectory(owner.downloadDir);
					File f = new File(downloadDir, saveFileName);
	
					if(f.exists())
					{
						f.delete();
					}
					else f.createNewFile();
	
					InputStream input = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(input);
					OutputStream fos = null;
					BufferedOutputStream bfos = null;
					try
					{
						fos = new FileOutputStream(f, false);
						bfos = new BufferedOutputStream(fos);
						byte[] buffer = new byte[10240]; // 10k chunks

						// cancelled is checked after each read, so a cancel stops the copy within
						// one 10 KB chunk, and reportError then removes the partial file.
						while ((count = bis.read(buffer)) != -1 && !owner.cancelled)
						{
							bfos.write(buffer, 0, count);
							downloadedBytes += count;
							// The byte count is passed as an int, so counts past Integer.MAX_VALUE
							// wrap.
							if(totalSize > 0) publishProgress(new Integer[]{(int) downloadedBytes});
						}

						bfos.flush();
						fos.flush();
					}
					finally
					{
						//입출력 스트림들을 제대로 닫는다
						try{bfos.close();}catch(Exception ex){}
						try{fos.close();}catch(Exception ex){}
						try{bis.close();}catch(Exception ex){}
						try{input.close();}catch(Exception ex){}
					}
	
					if(owner.cancelled)
					{
						reportError();
						return "fail";
					}
					else
					{
						// The success result is the string "1", which handleResult compares
						// against.
						return Integer.toString(1);
					}
				}
				else
				{
					reportError();
					return "fail";
				}
			}
			catch (Exception e)
			{
				reportError();
				return "fail";
			} 
			finally
			{
				//HttpURLConnetion은 finally 구문에서 반드시 해당 연결을 닫아준다.
				if (conn != null)
				{
					conn.disconnect();	
				}
			}
		}
		else
		{
			// Content path: copies the supplied stream into saveFileName with no network or
			// Content-Length step; a null stream makes the read throw, which ends in reportError.
			try
			{
				String downloadDir = FileUtil.createExternalDirectory(owner.downloadDir);
				File f = new File(downloadDir, saveFileName);

				if(f.exists())
				{
					f.delete();
				}
				else f.createNewFile();

				BufferedInputStream bis = new BufferedInputStream(inputStream);
				OutputStream fos = null;
				BufferedOutputStream bfos = null;
				try
				{
					fos = new FileOutputStream(f, false);
					bfos = new BufferedOutputStream(fos);
					byte[] buffer = new byte[10240]; // 10k chunks

					while ((count = bis.read(buffer)) != -1 && !owner.cancelled)
					{
						bfos.write(buffer, 0, count);
						downloadedBytes += count;
						if(totalSize > 0) publishProgress(new Integer[]{(int) downloadedBytes});
					}

					bfos.flush();
					fos.flush();
				}
				finally
				{
					//입출력 스트림들을 제대로 닫는다
					try{bfos.close();}catch(Exception ex){}
					try{fos.close();}catch(Exception ex){}
					try{bis.close();}catch(Exception ex){}
					try{inputStream.close();}catch(Exception ex){}
				}

				if(owner.cancelled)
				{
					reportError();	
					return "fail";
				}
				else
				{
					return Integer.toString(1);
				}
			}
			catch (Exception e)
			{
				reportError();
				return "fail";
			}
		}
	}

	public void setStatus(int value)
	{
		this.status = value;
	}	

	public void setInputStream(InputStream value)
	{
		this.inputStream = value;
	}

	public void setSaveFileName(String value)
	{
		this.saveFileName = value;
	}

	/**
	 * Formats the running count with the same helper as the total and sends text of the form done
	 * / total MB as message 3.
	 */
	public void updateProgress(Integer... progress)
	{
		Message msg = owner.handler.obtainMessage(3);
		msg.obj = ReaderUtil.formatMegabytes(progress[0].intValue()) + " / " + sizeText + " MB";
		owner.handler.sendMessage(msg);
	}

	public void setTitle(String value)
	{
		this.title = value;
	}

	public void setScheme(String value)
	{
		this.scheme = value;
	}

	/**
	 * Only a "1" result posts message 1, delayed 900 ms; "fail" sends nothing here because
	 * reportError already did.
	 */
	protected void handleResult(String result)
	{
		if(result.compareTo(Integer.toString(1)) == 0)
		{
			DownloadStatus item = new DownloadStatus();
			item.fileName = saveFileName;
			item.title = title;
			item.position = status;
					
			Message msg = owner.handler.obtainMessage(1);
			msg.obj = item;
			owner.handler.sendMessageDelayed(msg, 900);
		}
	}
	  
	
	@Override
	protected Object doInBackground(Object... params)
	{
		// The cast holds because BookDownloader passes a String[] to execute, which becomes the
		// varargs array itself.
		return download((String[])params);	
	}
	  
	@Override
	protected void onCancelled()
	{
		// Runs on the main thread in place of onPostExecute when AsyncTask.cancel is used; it
		// sends message 2 but, unlike reportError, does not delete the file.
		super.onCancelled();
		
		DownloadStatus item = new DownloadStatus();
		item.fileName 		= saveFileName;
		item.title 	= title;
		item.position 	= status;
		item.message 	= owner.context.getString(R.string.open_in_download_error);
		
		Message msg = owner.handler.obtainMessage(2);
		msg.obj = item;
		owner.handler.sendMessage(msg);		
	}
	  
	@Override
	protected void onPostExecute(Object result)
	{
		handleResult((String)result);
	}
	  
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	  
	@Override
	public void onProgressUpdate(Object... values)
	{
		// AsyncTask calls this on the main thread with the Integer[] built in download.
		updateProgress((Integer[])values);
	}
}
