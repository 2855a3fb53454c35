/*
 * Supplies cover bitmaps for book list and thumbnail views. It tries the bitmap already held on
 * the BookItem, then a cache file in the book directory named by bookId, and otherwise a
 * placeholder taken from resources or assets or built by loadCoverImage. When no cover was found
 * and the item has a non-blank cover URL, bindCover and bindCoverWithLayout queue a CoverLoadTask
 * on a five-thread pool. That task calls fetchBitmap, which downloads into the same cache file and
 * decodes it, then sends empty message 0 to the handler. A later bind finds the cached file and
 * stores that bitmap on the BookItem.
 */
package com.calrovio.epub.store.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.LayoutMetrics;
import com.calrovio.epub.reader.entity.BookItem;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DrmUtil;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookCoverLoader
{
	Context context;
	/**
	 * Receives message 0 from CoverLoadTask after a successful fetch; a failed fetch sends nothing
	 * here.
	 */
	Handler handler;
	/**
	 * Shared by every queued cover load, so at most five fetches run at once and further tasks
	 * wait in the pool's queue.
	 */
	ExecutorService executor;
	File cacheDir;
	/**
	 * Size limit passed to every decodeScaledBitmap call, for cache reads and for freshly
	 * downloaded files alike.
	 */
	int maxSize;

	public BookCoverLoader(Context context, Handler handler)
	{
		this.context = context;
		this.cacheDir = FileUtil.getBookDirectory(context);
		this.executor = Executors.newFixedThreadPool(5);
		this.handler = handler;
		this.maxSize = 264;
	}

	/**
	 * The bind methods pass the item's bookId as filename, and fetchBitmap writes to the same
	 * name, so a cover fetched once is found by the next bind.
	 */
	private File cacheFile(String filename)
	{
		return new File(cacheDir, filename);
	}

	/**
	 * Appends one URL-encoded key=value pair, adding "&" only when base is non-empty; e.g. base
	 * "a=1", key "b", value "x y" gives "a=1&b=x+y". A null or empty key returns an empty string
	 * instead of base, and a null value is sent as empty.
	 */
	private String appendParam(String base, String key, String value) throws UnsupportedEncodingException
	{
		if(key == null || key.length() == 0) return "";
		if(value == null || value.length() == 0) value = "";

	  	//UTF-8로 이스케이프 처리
		String encodedKey = URLEncoder.encode(key, "UTF-8");
		String encodedValue = URLEncoder.encode(value, "UTF-8");
		String newParam = base;

	  	//POST용 문자열을 생성. 두번째부터는 "&" 구분자를 추가
		if(newParam.length() > 0) newParam += "&";
		newParam += encodedKey + "=" + encodedValue;

		return newParam;
	}

	/**
	 * Returns at once; the result reaches the UI only through the handler message sent by
	 * CoverLoadTask. A repeated bind can queue the same bookId again before the first fetch ends.
	 */
	private void submitLoad(String url, String filename)
	{
		CoverRequest request = new CoverRequest(this, url, filename);
		executor.submit(new CoverLoadTask(this, request));
	}

	/**
	 * Runs on a pool thread. Returns null when the response reports no positive length, when the
	 * copy or decode yields nothing, or when an exception inside the try is swallowed by the empty
	 * catch.
	 */
	final Bitmap fetchBitmap(String url, String filename)
	{
		Bitmap bitmap = null;
		int count;

		HttpURLConnection conn = null;
		File file = cacheFile(filename);

		// A cache file that decodes short-circuits the network entirely, so an existing cover is
		// never fetched again while its file still decodes.
		bitmap = ReaderUtil.decodeScaledBitmap(file, maxSize);
		if(bitmap != null) return bitmap;

		FileUtil.getBookDirectory(context);
		String postAddress = "";
		String base;

		// With no POST address the cover is fetched directly from the decrypted url
		if(postAddress.isEmpty())
		{
			// The url argument is held encrypted and decrypted here; this call sits outside the
			// try block, so anything it throws propagates to the caller rather than yielding null.
			base = DrmUtil.decrypt(url);
		}
		else
		{
			base = "http://www.ebookstore.example/was/index.asp";
		}

		try
		{
			URL imageUrl = new URL(base);
			conn = (HttpURLConnection) imageUrl.openConnection();
			// Ten seconds to connect and fifteen between reads; a timeout throws and ends in a
			// null return.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);

			if(postAddress.isEmpty())
			{
				conn.connect();
			}
			else
			{
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

				String id = DrmUtil.decrypt(AppPrefs.getLoginId(context));
				String bookid = DrmUtil.decrypt(filename);
				String deviceId = DeviceUtil.getDeviceUuid(context);
				String param = "";

				param = appendParam(param, "url_gubun", "");
				param = appendParam(param, "os_type", "android");
				param = appendParam(param, "lang", DeviceUtil.getSupportedLanguage(context));
				param = appendParam(param, "id", CalrovioReaderCipher.encrypt(id));
				param = appendParam(param, "device_id", CalrovioReaderCipher.encrypt(deviceId));
				param = appendParam(param, "book_id", CalrovioReaderCipher.encrypt(bookid));

				dos.writeBytes(param);
				dos.flush();
				dos.close();
			}

			// getContentLength gives -1 when the server sends no length, so such a response writes
			// nothing and returns null.
			int contentLength = conn.getContentLength();

			if(contentLength > 0)
			{
				if(file.exists())
				{
					file.delete();
				}
				else file.createNewFile();

				InputStream input = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(input);
				// Opened with append false, so the file is truncated and rewritten from the start.
				OutputStream fos = new FileOutputStream(file, false);
				BufferedOutputStream bfos = new BufferedOutputStream(fos);
				byte[] buf = new byte[1024 * 10];

				try
				{

					// Copies in 10 KB chunks until end of stream; if a read fails midway, the
					// partial file stays in the cache and a later call tries to decode it first.
					while ((count = bis.read(buf)) != -1)
					{
						bfos.write(buf, 0, count);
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

				// Decodes the file just written rather than the stream, so fresh downloads are
				// scaled exactly like cache hits.
				bitmap = ReaderUtil.decodeScaledBitmap(file, maxSize);
			}
		} catch (Exception e)
		{
			
		}
		finally
		{
		//HttpURLConnetion은 finally 구문에서 반드시 해당 연결을 닫아준다.
			if (conn != null)
			{
				conn.disconnect();	
			}
		}

		return bitmap;
	}
 
	/**
	 * Picks a bitmap like bindCover but uses the thumbnail drawable for productType 2, then sizes
	 * the cover view, the shadow backview and a spacer in layout from the thumb fields of size.
	 * With size null only the bitmap choice, caching on info and download queueing happen. If size
	 * is given and no bitmap at all can be produced, the view is cleared and the method returns
	 * before queueing a download.
	 */
	public void bindCoverWithLayout(BookItem info, ImageView view, ImageView backview, LinearLayout layout, LayoutMetrics size)
	{
		Bitmap bitmap = null;
		FrameLayout.LayoutParams lparam = null;
		boolean keepBitmap = true, needDownload = false;
		String url = info.coverUrl;
		String blankUri = "img/blank_book_EPUB.png";

		bitmap = info.coverBitmap;

		// coverUrl is dereferenced without a null check, so it must be non-null. A blank URL skips
		// the cache file, since no download could have filled it.
		if(!url.trim().equals("") && bitmap == null)
		{
			bitmap = ReaderUtil.decodeScaledBitmap(cacheFile(info.bookId), maxSize);
			// Marks the placeholder chosen below as temporary, so it is not stored on info and the
			// next bind still checks the cache file.
			if(bitmap == null) keepBitmap = false;
		}

		if(bitmap == null)
		{
			needDownload = true;

			// "Y" selects a static image: a drawable for productType 2, else the EPUB blank asset.
			// Otherwise a PDF file name switches the asset; productType 1 uses it plainly, and
			// other types pass title, author, publisher and colors to loadCoverImage with it.
			if(info.noCover.equals("Y"))
			{
				if(info.productType == 2)
				{
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.go_collection_thumb);
				}
				else
				{
					bitmap = ReaderUtil.decodeAssetBitmap(context, blankUri, 200);
				}
			}
			else
			{
				if(info.fileName != null && info.fileName.toLowerCase().endsWith(".pdf"))
					blankUri = "img/blank_book_PDF.png";
			
				if(info.productType == 1)
				{
					bitmap = ReaderUtil.decodeAssetBitmap(context, blankUri, 200);
				}
				else
				{
					bitmap = ReaderUtil.loadCoverImage(context, 200, blankUri, info.title, info.author, info.publisher, info.coverColor, info.fontColor, null).bitmap;
				}
			}
		}

		// Stores either the bitmap decoded from the cache file or, for items with a blank URL, the
		// placeholder; an item's existing coverBitmap is never replaced.
		if(keepBitmap && info.coverBitmap == null && bitmap != null)
		{
			info.coverBitmap = bitmap;
		}

		if(size != null)
		{
			if(bitmap == null)
			{
				view.setImageBitmap(null);
				return;
			}

			final int bw = bitmap.getWidth();
			final int bh = bitmap.getHeight();

			int width = size.thumbCoverWidth;
			int maxHeight = size.thumbCoverHeight;
			int w = size.thumbShadowWidth;
			int h = size.thumbShadowHeight;
			// Worked: thumbCoverWidth 100 on a 200x300 bitmap gives height 150. With thumbCoverHeight
			// 140 the branch below makes width round(140/300*200)=93, and the shadow width scales
			// by 93/100.
			int height = Math.round(((float)width / bw) * bh);
			// Shadow height follows the cover's share of maxHeight; e.g. height 150, maxHeight 140
			// and h 160 give round(150/140*160)=171, which the branch below then replaces by h.
			int backHeight = Math.round(((float)height / maxHeight) * h);

			// Too tall for the frame: fit the height and scale the widths accordingly
			if(height > maxHeight)
			{
				int fitWidth = Math.round(((float)maxHeight / bh) * bw);
				w = Math.round(((float)fitWidth / width) * w);
				width = fitWidth;
				height = maxHeight;
				backHeight = h;
			}

			// The spacer is 1 px wide. When the cover fills thumbCoverHeight, backHeight equals h and
			// the spacer is 1 px tall. Halves truncate by integer division.
			layout.setLayoutParams(new LinearLayout.LayoutParams(1, (h - maxHeight) / 2 + 1 - (backHeight - height) / 2));

			// backview and view are expected to sit in FrameLayouts, since their params are cast
			// to FrameLayout.LayoutParams, while layout receives LinearLayout params.
			lparam = (FrameLayout.LayoutParams) backview.getLayoutParams();
			lparam.width = w;
			lparam.height = backHeight;
			backview.setLayoutParams(lparam);

			lparam = (FrameLayout.LayoutParams) view.getLayoutParams();
			lparam.width = width;
			lparam.height = height;
			view.setLayoutParams(lparam);

			view.setImageBitmap(bitmap);
		}

		if(needDownload && url.trim().equals("") == false)
		{
			submitLoad(url, info.bookId);
		}
	}

	/**
	 * Follows the same selection, caching and download rules as bindCoverWithLayout, with the list
	 * drawable for productType 2, and sizes only the single view from listCoverWidth and
	 * listCoverHeight.
	 */
	public void bindCover(BookItem info, ImageView view, LayoutMetrics size)
	{
		Bitmap bitmap = null;
		boolean keepBitmap = true, needDownload = false;
		String url = info.coverUrl;
		String blankUri = "img/blank_book_EPUB.png";

		bitmap = info.coverBitmap;

		if(!url.trim().equals("") && bitmap == null)
		{
			bitmap = ReaderUtil.decodeScaledBitmap(cacheFile(info.bookId), maxSize);
			if(bitmap == null) keepBitmap = false;
		}

		if(bitmap == null)
		{
			needDownload = true;

			if(info.noCover.equals("Y"))
			{
				if(info.productType == 2)
				{
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.go_collection_list);
				}
				else
				{
					bitmap = ReaderUtil.decodeAssetBitmap(context, blankUri, 200);
				}
			}
			else
			{
				if(info.fileName != null && info.fileName.toLowerCase().endsWith(".pdf"))
					blankUri = "img/blank_book_PDF.png";
			
				if(info.productType == 1)
				{
					bitmap = ReaderUtil.decodeAssetBitmap(context, blankUri, 200);
				}
				else
				{
					bitmap = ReaderUtil.loadCoverImage(context, 200, blankUri, info.title, info.author, info.publisher, info.coverColor, info.fontColor, null).bitmap;
				}
			}
		}

		if(keepBitmap && info.coverBitmap == null && bitmap != null)
		{
			info.coverBitmap = bitmap;
		}

		if(size != null)
		{
			if(bitmap == null)
			{
				view.setImageBitmap(null);
				return;
			}

			final int bitmapWidth = bitmap.getWidth();
			final int bitmapHeight = bitmap.getHeight();
			int finalWidth = size.listCoverWidth;
			// Casts truncate here, where the thumbnail path rounds: a 200x300 bitmap at
			// listCoverWidth 100 gives height 150, and with listCoverHeight 125 the width becomes
			// (int)(125/300*200)=83.
			int finalHeight = (int) (((float)finalWidth / bitmapWidth) * bitmapHeight);

			if(finalHeight > size.listCoverHeight)
			{
				finalHeight = size.listCoverHeight;
				finalWidth = (int) (((float)finalHeight / bitmapHeight) * bitmapWidth);
			}

			FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams) view.getLayoutParams();

			lparam.width = finalWidth;
			lparam.height = finalHeight;
			view.setLayoutParams(lparam);
			view.setImageBitmap(bitmap);
		}

		// When the fetch succeeds, handler message 0 is the only signal; a rebind then picks the
		// cover up from the cache file.
		if(needDownload && url.trim().equals("") == false)
		{
			submitLoad(url, info.bookId);
		}
	}
}
