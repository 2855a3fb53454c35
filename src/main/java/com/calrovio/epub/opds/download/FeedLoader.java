/*
 * Fetches adjacent pages of an OPDS Atom feed on a single-thread executor. loadAdjacentFeed checks
 * the entry's relation and link, wraps them in a FeedRequest and submits a FeedTask. It then shuts
 * the executor down, so no second request is taken until renewExecutor replaces it. FeedTask calls
 * fetchFeed, which downloads the URL through one HTTP client shared by all instances, drops a
 * UTF-8 byte order mark and parses the text into an AtomDocument. Results reach handler as
 * FeedRequest codes.
 */
package com.calrovio.epub.opds.download;

import android.os.Handler;

import com.calrovio.atom.AtomDocument;
import com.calrovio.epub.reader.entity.EntityOpdsCatalogEntryInfo;
import com.calrovio.mime.RelationType;
import com.calrovio.opds.AtomLinkRel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * フィードのローダを実装しています。
 */
public class FeedLoader
{
	/** 実際の処理を行う非同期スレッド生成用executor */
    private ExecutorService executor;

    /** 処理結果の通知先ハンドラ */
    Handler handler;
    
    public FeedLoader(Handler handler) {
        this.executor = Executors.newSingleThreadExecutor();
        this.handler = handler;
    }

    /**
     * Static, so the first fetchFeed call creates the client and every FeedLoader reuses it.
     */
    private static DefaultHttpClient httpClient = null;
    private static SocketFactory sslSocketFactory = null;

	/**
     * HTTP経由で指定されたURLからフィードを取得し、AtomDocumentオブジェクトを返す。
     * 
     * @param url 取得対象リソースのURL
     * @return 取得したドキュメント
     */
    final AtomDocument fetchFeed(String url)
    {
    	
    	// HTTPクライアント用コネクションマネージャ生成
	    if (httpClient == null) {
	    	
	    	 // 通信設定パラメーターのインスタンス生成
		     HttpParams params = new BasicHttpParams();
		
			 // タイムアウト（接続時/受信時）
			 HttpConnectionParams.setConnectionTimeout(params, 1000 * 10);
	         // Read timeout is 15 s. The next setting allows one connection per host route, so
	         // requests to the same server run one at a time.
	         HttpConnectionParams.setSoTimeout(params, 1000 * 15);
			
			 // 同一リモートホストへの接続を制限
			 ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(1));

			 // バッファサイズ（receive/send）
	         HttpConnectionParams.setSocketBufferSize(params, 8192);
	         
	         // スキーム登録
			 SchemeRegistry schemeRegistry = new SchemeRegistry();
			 schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			 // When sslSocketFactory holds no factory, the library's default SSL factory is
			 // registered.
			 schemeRegistry.register(new Scheme("https", 
					 sslSocketFactory == null? SSLSocketFactory.getSocketFactory() : sslSocketFactory, 443));
			
			 // マルチスレッド対応のHttpClientを生成
			 ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
			 httpClient = new DefaultHttpClient(cm, params);
	    }
    	
    	// HTTPコンテント取得とドキュメント生成処理
    	int status = 0;
        PushbackInputStream ps = null;
        AtomDocument feed = null;
        HttpResponse response = null;
        try {
            InputStream is = null;
            InputStreamReader rd = null;

            // GETでダウンロード実行
            HttpGet get = new HttpGet(url);
			response = httpClient.execute(get);
			status = response.getStatusLine().getStatusCode();

            if (status == 200) {

            	// BOMが混入していた場合への対策
            	is = response.getEntity().getContent();
            	ps = new PushbackInputStream(is, 3);
            	byte[] b = new byte[3];
            	int len = 0;
            	int r;
            	// Reads until three bytes are in hand or the stream ends, since a single read may
            	// return fewer.
            	while (len < 3 && (r = ps.read(b, len, 3 - len)) != -1) {
            		len += r;
            	}
            	// The bytes are pushed back unless they are exactly EF BB BF, so a UTF-8 mark is
            	// the only thing dropped; a body shorter than three bytes is pushed back whole.
            	if (len < 3 || b[0] != (byte)0xEF || b[1] != (byte)0xBB || b[2] != (byte)0xBF) {
            		if (len > 0) {
                        ps.unread(b, 0, len);
            		}
            	}
            	
            	// リーダを生成
				rd = new InputStreamReader(ps); 
            
            	// リスポンスをストリームリーダ経由で文字列に復元
                int n = -1;
                // The reader above was built without a charset, so the platform default decodes
                // the body before it is gathered into one string.
                char[] cbuf = new char[10240];
                StringWriter st = new StringWriter();
                BufferedReader br = new BufferedReader(rd);
                while ((n = br.read(cbuf)) != -1) {
                   st.write(cbuf, 0, n); 
                }

            	// ドキュメント生成
                feed = AtomDocument.parse(url, st.toString());
            
                // インプットストリームを閉じておく
				ps.close();
            } else if (response.getEntity() != null) {
                // For any other status the body is consumed so the connection can be reused, and
                // feed stays null.
                response.getEntity().consumeContent();
            }

        } catch (Exception e) {
			// 例外時はそれまでの結果を返す
 		} finally {
			// Errors above are swallowed and the method returns feed, which is null unless parsing
			// had already succeeded; the stream is closed here whenever it was opened.
			if (ps != null) {
				try {
					ps.close();
				} catch (IOException e) {
				}
			}
        }
        
        // そのまま終了		
    	return feed;
    }

	/**
	 * 終了済みのexecutorを作り直す
	 */
	public void renewExecutor() {
        // A new executor is made only after a shutdown; a running one is left as it is.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
	}
	
	/**
     * 前のページ、次のページのフィード取得クエリを実行する。
     * 後に処理が終了するとハンドラに通知される。
     * 実行中は新しい要求は受け付けない。
     * 
     * @param data 要求元のエントリ（リレーションとURLを保持）
     * @param items 取得したエントリの追加先
     */
    public void loadAdjacentFeed(EntityOpdsCatalogEntryInfo data, ArrayList items)
    {
    	// 該当スレッドの処理開始
    	RelationType rel = data.format;
        String url = data.extra;
    	// PREVIOUS and NEXT need a non-empty URL in extra, or the matching NG code is sent; any
    	// other relation gets FETCH_URL_NG.
    	if (rel == AtomLinkRel.PREVIOUS) {
    	   if (url.isEmpty()) {
    		    handler.sendEmptyMessage(FeedRequest.FETCH_PREVIOUS_FEED_NG);
    		    return;
    	   }
        } else if (rel == AtomLinkRel.NEXT) {
        	if (url.isEmpty()) {
        	   handler.sendEmptyMessage(FeedRequest.FETCH_NEXT_FEED_NG);
        	   return;
        	}
        } else {
            handler.sendEmptyMessage(FeedRequest.FETCH_URL_NG);
            return;
        }
    	// While the executor is shut down, the call returns with no message. shutdown() still lets
    	// the task just submitted run; it only refuses later submissions.
    	if (!executor.isShutdown()) {
            FeedRequest feedRequest = new FeedRequest(this, url, rel, items);
            executor.submit(new FeedTask(this, feedRequest));
            executor.shutdown();
        }
    }
}
