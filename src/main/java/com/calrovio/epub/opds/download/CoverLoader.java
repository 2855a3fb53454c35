/*
 * Shows cover images of catalog entries in ImageViews and fills a file cache in the background.
 * loadThumbnail and loadCover use the bitmap held on the entry; failing that, they decode the
 * cache file named by the hashed and encrypted image URL, and failing that, a blank cover asset
 * chosen from the entry's PDF and EPUB links. Only when the blank was used and a URL exists is a
 * CoverRetryTask submitted to a ten-thread pool. That task calls downloadToFile and posts
 * COVER_IMG_RETRY_OK or COVER_IMG_RETRY_NG to handler. maxSize is shared by both load methods and
 * by the pool threads that decode the cache.
 */
package com.calrovio.epub.opds.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calrovio.epub.reader.entity.EntityOpdsCatalogEntryInfo;
import com.calrovio.epub.reader.entity.LayoutMetrics;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 表紙画像のローダ
 */
public class CoverLoader {

	// 制御用コード
	static final int COVER_IMG_RETRY_NG = 7654;
	/**
	 * Message codes posted by CoverRetryTask: OK carries no object, NG carries the entry whose
	 * download failed.
	 */
	static final int COVER_IMG_RETRY_OK = 4567;
	
	/** 実際の処理を行う非同期スレッド生成用executor */
    ExecutorService executor;

    /** 処理結果の通知先ハンドラ */
    Handler handler;
    
    /** ストレージ取得と画像読み込み用のコンテキスト */
    Context context;
    
    /** キャッシュ保存用ディレクトリ */
    File cacheDir;
    
    /** ビットマップのファイルキャッシュサイズ */
	int maxSize;
    
	public CoverLoader(Context context, Handler handler) {
		this.context = context;
		this.cacheDir = FileUtil.getStorageDirectory(context);
        // Up to ten covers download at once; further tasks wait in the pool's queue.
        executor = Executors.newFixedThreadPool(10);
        this.handler = handler;
        // Decode limit passed to decodeScaledBitmap. Each load method overwrites it (264 for
        // thumbnails, 528 for covers), and downloadToFile on a pool thread reads whatever value
        // was set last.
        this.maxSize = 264;
	}

	/* キャッシュファイル生成処理 */
	private File cacheFile(String dst)
	{
        // The name is the key the callers compute from the image URL, so one URL always maps to
        // one file in cacheDir.
        return new File(this.cacheDir, dst);
	}

    /* 画像のダウンロードを非同期で実行 */
	private void submitDownload(EntityOpdsCatalogEntryInfo data, String url, String dst)
	{
        CoverTask coverTask = new CoverTask(this, data, url, dst);
        // The task is wrapped so that a failed download is retried before the UI is told.
        executor.submit(new CoverRetryTask(this, coverTask));		
	}
    
	/* 画像の取得処理 */
    final boolean downloadToFile(String srcUrl, String dstFilename) {
       	// 画像キャッシュ探索
       	File cache = cacheFile(dstFilename);
       	// If the cache file already decodes, success is reported without any network access, so
       	// repeated tasks for the same URL finish at once.
       	Bitmap bitmap = ReaderUtil.decodeScaledBitmap(cache, this.maxSize);
       	if (bitmap == null) {
        		
       	    // キャッシュ用ディレクトリを確認
       	    FileUtil.getStorageDirectory(context);

            HttpURLConnection con = null;
            InputStream is = null;
            BufferedInputStream ir = null;
            OutputStream os = null;
            BufferedOutputStream ot= null;
            try {

        	    // 通信系ヘッダ初期化
                con = (HttpURLConnection) new URL(srcUrl).openConnection();
    	        // Connect timeout is 10 s and read timeout is 15 s.
    	        con.setConnectTimeout(1000 * 10);
    	        con.setReadTimeout(1000 * 15);
                con.connect();
                
                // 存在チェック
            	if (cache.exists()) {
            		cache.delete();
            	} else {
            	    cache.createNewFile();
            	}
 
            	// レスポンスをキャッシュファイルに書き出す
            	is = con.getInputStream();
		        ir = new BufferedInputStream(is);
		        // Opening with append false truncates the file, so writing starts from an empty
		        // file whichever branch ran above.
		        os = new FileOutputStream(cache, false);
			    ot = new BufferedOutputStream(os);
				
			    byte[] b = new byte[10240];

			    int i;
			    // Copies the response in 10240-byte chunks until read returns -1.
			    while ((i = ir.read(b)) != -1) {
			       ot.write(b, 0, i);
			    }
			    ot.flush();
			    os.flush();
            } catch (Exception e) {
                // 書きかけのキャッシュを削除
                cache.delete();
                // Any exception while connecting, reading or writing removes the partial file
                // first, so a later decode never sees a truncated image and CoverRetryTask can try
                // again from scratch.
                return false;
            } finally {
                // Closes the outermost stream first, each close in its own try, so one failing
                // close does not skip the rest or the disconnect.
                try { if (ot != null) ot.close(); } catch (Exception ignore) {};
                try { if (os != null) os.close(); } catch (Exception ignore) {};
                try { if (ir != null) ir.close(); } catch (Exception ignore) {};
                try { if (is != null) is.close(); } catch (Exception ignore) {};
                try { if (con != null) con.disconnect();  } catch (Exception ignore) {};  
            }
        }
        // Reached after a cache hit or a completed copy; the copied bytes are not decoded here.
        return true;
    }
    
	/* 画像の表示処理（サムネイル用） */
	public void loadThumbnail(EntityOpdsCatalogEntryInfo data, ImageView imgv, LayoutMetrics metrics)
	{
        // ローカルキャッシュサイズ計算
        this.maxSize = 264;

        // イメージデコード情報を取得
        boolean noImg = false;
        boolean cache;
        String dst;
        String src = data.coverUrl;
        Bitmap bitmap = data.coverBitmap;
        // A blank or whitespace-only URL skips the cache lookup and leaves dst null; such an entry
        // never gets a download.
        if (!src.trim().equals("")) {
            dst = DrmUtil.encrypt(ReaderUtil.digestToHex(src));

            // 画像をデコード取得
            if (bitmap == null) {
                bitmap = ReaderUtil.decodeScaledBitmap(cacheFile(dst), this.maxSize);
                // cache records whether the bitmap is a real image from the entry or the file
                // cache; a file-cache miss leaves it false.
                cache = bitmap != null;
            } else {
                cache = true;
            }
        } else {
            cache = true;
            dst = null;
        }

        // 画像がない場合は空の表紙を使う
        if (bitmap == null) {
            // Both links non-empty gives the PDF/EPUB blank and a PDF link alone the PDF blank;
            // any other case, including no links, gives the EPUB blank.
            String blank = data.pdfLink != null && !data.pdfLink.isEmpty()
                    ? data.epubLink != null && !data.epubLink.isEmpty() ? "img/blank_book_PDF_EPUB.png" : "img/blank_book_PDF.png"
                    : "img/blank_book_EPUB.png";
            bitmap = ReaderUtil.decodeAssetBitmap(context, blank, 200);
            noImg = true;
        }

        // 取得した画像をエントリに保持
        if (cache && data.coverBitmap == null && bitmap != null) {
            // A blank is kept on the entry only when there is no URL to fetch. After a cache miss
            // it is not kept, so the next call checks the file cache again and can pick up the
            // downloaded image.
            data.coverBitmap = bitmap;
        }
        
        // サイズ調整
        if (metrics != null) {
            // Reached only if the blank asset also failed to decode; the view is cleared and no
            // download is queued.
            if (bitmap == null) {
        	    imgv.setImageBitmap(null);
        	    return;
            } else {
                int ow = bitmap.getWidth();
                int oh = bitmap.getHeight();
        	    int dw = metrics.listCoverWidth;
                int dh = metrics.listCoverHeight;
        	    // Fits the list cover width first, then refits to the height if the image would be
        	    // too tall; the casts truncate the sizes.
        	    float ratiow = Float.valueOf(dw)/Float.valueOf(ow);
                // Upscaling is capped at 1.5x. For example, 100x150 in a 200-wide box becomes
                // 150x225. If listCoverHeight is 200, it is refit to 133x200.
                if (ratiow > 1.5F) {
                    dw = (int)(ow * 1.5F);
                    ratiow = 1.5F;
        	    }
                float ratioh = ratiow;
                dh = (int)(ratioh * oh);
                if (dh > metrics.listCoverHeight) {
                    ratioh = Float.valueOf(metrics.listCoverHeight)/Float.valueOf(oh);
                    dh = metrics.listCoverHeight; 
                    dw = (int)(ratioh * ow);
                }
                // 画像表示枠に設定
        	    FrameLayout.LayoutParams loparams = (FrameLayout.LayoutParams)imgv.getLayoutParams();
        	    loparams.width = dw;
        	    loparams.height = dh;
        	    imgv.setLayoutParams(loparams);
        	    
        	    // 画像を設定
                imgv.setImageBitmap(bitmap);       
            }
        }
        
        // 画像再取得
	    if (!noImg) return;
	    // A download is queued only when a blank was shown and a URL exists, and each such call
	    // queues another task.
	    if (src.trim().equals("")) return;
        submitDownload(data, src, dst);
	}

	/* 画像の表示処理（カタログ用） */
	public void loadCover(EntityOpdsCatalogEntryInfo data, ImageView imgv, LayoutMetrics metrics)
	{
        // ローカルキャッシュサイズ計算
        this.maxSize = 528;
        
        // イメージデコード情報を取得
        boolean noImg = false;
        // Same flow as loadThumbnail, but with the larger decode limit, the entry's thumbUrl and
        // thumbBitmap, and metrics.coverWidth and coverHeight.
        String src = data.thumbUrl;
        String dst;
        boolean cache;
        Bitmap bitmap = data.thumbBitmap;
        if (!src.trim().equals("")) {
            dst = DrmUtil.encrypt(ReaderUtil.digestToHex(src));

            // 画像をデコード取得
            if (bitmap == null) {
                bitmap = ReaderUtil.decodeScaledBitmap(cacheFile(dst), this.maxSize);
                cache = bitmap != null;
            } else {
                cache = true;
            }
        } else {
            cache = true;
            dst = null;
        }

        // 画像がない場合は空の表紙を使う
        if (bitmap == null) {
            String blank = data.pdfLink != null && !data.pdfLink.isEmpty()
                    ? data.epubLink != null && !data.epubLink.isEmpty() ? "img/blank_book_PDF_EPUB.png" : "img/blank_book_PDF.png"
                    : "img/blank_book_EPUB.png";
            bitmap = ReaderUtil.decodeAssetBitmap(context, blank, 200);
            noImg = true;
        }

        // 取得した画像をエントリに保持
        if (cache && data.thumbBitmap == null && bitmap != null) {
            data.thumbBitmap = bitmap;
        }
        
        // サイズ調整
        if (metrics != null) {
            if (bitmap == null) {
        	    imgv.setImageBitmap(null);
        	    return;
            } else {
                int ow = bitmap.getWidth();
                int oh = bitmap.getHeight();
        	    int dw = metrics.coverWidth;
                int dh = metrics.coverHeight;
        	    // Unlike loadThumbnail there is no upscaling cap, and sizes are rounded. For
        	    // example, 300x450 in a 200x250 frame: ratio 0.667 gives height 300, which is too
        	    // tall, so ratio 250/450 gives 167x250.
        	    float ratiow = Float.valueOf(dw)/Float.valueOf(ow);
                dh = Math.round(ratiow * oh);
                if (dh > metrics.coverHeight) {
                    float ratioh = Float.valueOf(metrics.coverHeight)/Float.valueOf(oh);
                    dh = metrics.coverHeight; 
                    dw = Math.round(ratioh * ow);
                }
                // 画像表示枠に設定
        	    FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams)imgv.getLayoutParams();
        	    lparams.width = dw;
        	    lparams.height = dh;
        	    imgv.setLayoutParams(lparams);
        	    
        	    // 画像を設定
                imgv.setImageBitmap(bitmap);       
            }
        }
        
        // 画像再取得
	    if (!noImg) return;
	    if (src.trim().equals("")) return;
        submitDownload(data, src, dst);
	}
}
