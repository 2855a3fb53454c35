/*
 * Runs one HTTP request on its own thread and turns the reply into a result object for a
 * RequestListener. start2 builds the task, and the constructor starts the thread. run builds the
 * payload, sends it as a GET query or a POST body through a client shared by all tasks, reads a
 * 200 reply and hands it to a ResultFactoryBase with the URL, class name, options and context.
 * deliverError turns failures into a small result XML and feeds it through the same factory, using
 * ResultCodes values chosen by the kind of failure.
 */
package com.calrovio.epub.request;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpRequestTask extends ResultCodes implements Runnable {

	private boolean silent = false;
	private RequestListener listener;
	/**
	 * Must be a ResultFactoryBase subclass with a no-argument constructor; null selects
	 * DefaultResultFactory through ResultFactory.createInstance.
	 */
	private Class resultClass = null;

	private String charset = null;
	private String url;
	private String method = null;
	private ApiRequest request;
	private String className;
	private RequestOptions options = null;
	private Context context = null;

	/**
	 * Built by the first task and reused by every later one, so its timeouts are those of the
	 * first request.
	 */
	private static DefaultHttpClient sharedClient;
	private static SocketFactory sslSocketFactory;
	private static int maxConnectionsPerRoute = 5;

	private DefaultHttpClient createClient() {
		synchronized (HttpRequestTask.class) {
		if (sharedClient == null) {
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, this.request
					.getConnectTimeout());
			HttpConnectionParams.setSoTimeout(params, this.request
					.getReadTimeout());
			ConnManagerParams.setMaxConnectionsPerRoute(params,
					new ConnPerRouteBean(maxConnectionsPerRoute));
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// When sslSocketFactory is null, the library's default SSL socket factory is used.
			registry.register(new Scheme("https",
					sslSocketFactory == null ? SSLSocketFactory
							.getSocketFactory() : sslSocketFactory, 443));
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
					params, registry);
			sharedClient = new DefaultHttpClient(manager, params);

		}
		return sharedClient;
		}
	}

	private HttpRequestTask(Context ctx, Class resultClass,
			RequestListener listener, String url, ApiRequest request,
			boolean silent, String charset, String method, RequestOptions options) {
		super();
		this.resultClass = resultClass;
		this.listener = listener;
		this.url = url;
		// Only the simple name is kept, and XmlPayload prefixes the data package, so a request
		// class Foo resolves to com.calrovio.epub.store.data.Foo.
		this.className = request.getClass().getSimpleName();
		this.request = request;
		this.silent = silent;
		this.charset = charset;
		this.method = method;
		this.options = options;
		this.context = ctx;
		// The thread starts only after every field is set, because run reads all of them; starting
		// it earlier would expose unset fields.
		new Thread(this).start();
	}

	public static void start2(Context ctx, Class resultClass,
			RequestListener listener, String url, ApiRequest request,
			String charset, String method, RequestOptions options) {
		new HttpRequestTask(ctx, resultClass, listener, url, request, false,
				charset, method, options);
	}

	private void deliverError(String code, String msg) {
		// The XML holds the fixed code N and, as the CDATA description, the code argument. A
		// result class that reads the result element therefore sees code N and that description.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<result>"
				+ "<code>N</code>" + "<desc><![CDATA[" + code + "]]></desc>"
				+ "</result>";
		ResultFactoryBase factory;
		try {
			if (resultClass != null) {
				factory = (ResultFactoryBase) resultClass.newInstance();
			} else {
				factory = (ResultFactoryBase) ResultFactory.createInstance();
			}
			factory.setXml(xml);
			factory.setUrl(url);
			factory.setClassName(className);
			factory.setOptions(options);
			factory.setContext(this.context);
			ApiRequest result = factory.createResult();
			listener.onResult(result);
		} catch (Exception e) {
			listener.onError(new RequestException(code));
			listener.onStart();
		}
	}

	@Override
	public void run() {
		// stage of the request: 0 preparing, 1 executing, 2 reading the response
		int what = 0;

		try {
			// silent only gates these progress callbacks: a 200 reply still reaches onResult
			// whenever a listener is set.
			if (listener != null && !silent)
				listener.onFinish();
			Payload payload = request.buildPayload();
			HttpClient client = createClient();
			HttpGet uri = null;
			HttpPost httppost = null;
			// The comparison is case-sensitive, so any other value, including "GET", sends a POST.
			// A null method throws here and is reported as stage 0.
			if (method.equals("get")) {
				String qs = payload.toString();
				// An empty param string adds no "?". Otherwise url becomes, for example,
				// base?os_type=x&lang=y, and this longer url is what the listener and the factory
				// receive later.
				if (qs != null && !qs.isEmpty()) {
					this.url += "?" + qs;
				}
				uri = new HttpGet(url);
				// charset only names the header's charset and picks the reply decoder; XmlPayload
				// always encodes the params as UTF-8.
				if (charset == null) {
					uri.setHeader("Content-Type",
							"application/x-www-form-urlencoded;charset=utf-8");
				} else {
					uri.setHeader("Content-Type",
							"application/x-www-form-urlencoded;charset="
									+ charset);
				}
			} else {
				httppost = new HttpPost(url);
				if (charset == null) {
					httppost.setHeader("Content-Type",
							"application/x-www-form-urlencoded;charset=utf-8");
				} else {
					httppost.setHeader("Content-Type",
							"application/x-www-form-urlencoded;charset="
									+ charset);
				}
				byte[] entity = payload.getBody();
				httppost.setEntity(new ByteArrayEntity(entity));
			}
			if (listener != null && !silent)
				listener.onCancel();
			if (listener != null && !silent)
				listener.onStartMessage(url);
			what = 1;
			HttpResponse response = null;
			if (httppost != null) {
				response = client.execute(httppost);
			} else if (uri != null) {
				response = client.execute(uri);
			}
			what = 2;
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == 200) {
				PushbackInputStream pbis = new PushbackInputStream(
						response.getEntity().getContent(), 3);
				byte[] head = new byte[3];
				// Reads up to three bytes and pushes them back unless exactly the three marker
				// bytes arrived. An empty stream returns -1, so nothing is pushed back.
				int headLen = pbis.read(head, 0, 3);
				// skip a UTF-8 byte order mark
				if (headLen > 0 && (headLen < 3 || head[0] != -17 || head[1] != -69 || head[2] != -65))
					pbis.unread(head, 0, headLen);
				BufferedReader reader;
				// Without a charset, the reader uses the platform default.
				if (charset == null)
					reader = new BufferedReader(new InputStreamReader(pbis));
				else
					reader = new BufferedReader(new InputStreamReader(pbis,
							charset));
				StringWriter writer = new StringWriter();
				char[] buffer = new char[10240];
				while (true) {
					int len = reader.read(buffer);
					if (-1 == len)
						break;
					writer.write(buffer, 0, len);
				}
				reader.close();
				if (listener != null && !silent) {
					listener.onTimeout();
					listener.onFinishMessage(url);
				}
				ResultFactoryBase factory;
				if (resultClass != null) {
					factory = (ResultFactoryBase) resultClass.newInstance();
				} else {
					factory = (ResultFactoryBase) ResultFactory
							.createInstance();
				}
				factory.setXml(writer.toString());
				factory.setUrl(url);
				factory.setClassName(className);
				factory.setOptions(options);
				factory.setContext(this.context);
				// With no listener, the factory is configured but createResult never runs, so
				// nothing is parsed.
				if (listener == null) {
					return;
				}
				ApiRequest result = factory.createResult();
				listener.onResult(result);
				return;
			}
			// Draining the entity returns the connection to the shared pool, which allows five
			// connections per route.
			if (response.getEntity() != null)
				response.getEntity().consumeContent();
			// Non-200 replies are reported only to a listener that is not silent.
			if (listener != null && !silent) {
				listener.onTimeout();
				listener.onFinishMessage(url);
				deliverError(codeHttpError, status.getReasonPhrase());
			}
			return;
		} catch (RequestException error) {
			if (listener != null && !silent) {
				listener.onTimeout();
				listener.onFinishMessage(url);
				// The exception message becomes the code in the built XML.
				deliverError(error.getMessage(), "");
			}
		} catch (ConnectTimeoutException error) {
			if (listener != null && !silent) {
				listener.onTimeout();
				listener.onFinishMessage(url);
			}
			if (listener != null && !silent) {
				deliverError(codeNetworkError, "");
			}
			return;
		} catch (SocketTimeoutException error) {
			if (listener != null && !silent) {
				listener.onTimeout();
				listener.onFinishMessage(url);
			}
			if (listener != null && !silent) {
				deliverError(codeNetworkError, "");
			}
			return;
		} catch (Throwable error) {
			if (listener != null && !silent) {
				listener.onTimeout();
				listener.onFinishMessage(url);
			}
			String msg = "";
			// An exception at stage 0 reports codeSuccess, at stage 1 codeCancel and at stage 2
			// codeHttpError. For example, a reflection or parse failure in the factory after a 200
			// reply arrives with stage 2, and so does an exception thrown by listener.onResult.
			switch (what) {
			case 0:
				msg = codeSuccess;
				break;
			case 1:
				msg = codeCancel;
				break;
			case 2:
				msg = codeHttpError;
				break;
			}
			if (listener != null && !silent) {
				deliverError(msg, "");
			}
		}
	}

}
