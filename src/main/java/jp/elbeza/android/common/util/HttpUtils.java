/*
 * Static helpers for the app's HTTP traffic: URL builders join a scheme, a host from Variables and
 * a module path. The POST helpers build a URL-encoded form or a multipart body from a key/value
 * map, run it and return the response body as text. Each request uses a new DefaultHttpClient that
 * bindHttpParams configures from the static timeout and connection settings. The public setters
 * change those statics, so they apply to every later request. Most public send methods catch
 * exceptions and return null, so callers must treat null as failure.
 */
package jp.elbeza.android.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import jp.elbeza.android.common.Variables;
import jp.elbeza.android.common.service.RpcThread;
import jp.elbeza.ccnmsg.common.DebugManager;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * HTTPのラッパー<br>
 * HTTP通信全てをこのクラスを通して<br>
 * 各APIへのURL生成も行う
 */
public final class HttpUtils {

	/**
	 * タグ
	 */
	private static final String tag = HttpUtils.class.getSimpleName();
	/**
	 * http標準ポート
	 */
	private static final int HTTP_PORT = 80;

	/**
	 * エンコード指定
	 */
	private static final String encoding = "utf-8";
	/**
	 * コネクション
	 */
	private static ClientConnectionManager connectionMgr;
	/**
	 * 最大コネクション個数
	 */
	private static int MAX_TOTAL_CONNECTIONS = 3;
	/**
	 * コネクションタイムアウト。
	 */
	private static int CONNECTION_TIMEOUT = 30000;
	/**
	 * ソケットタイムアウト
	 */
	private static int SOCKET_TIMEOUT = 10000;
	/**
	 * 接続可否判別
	 */
	private static TrustManager easyTrustManager = new X509TrustManager() {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {

		}

		// Validation is delegated to the first X509TrustManager from the platform's default
		// factory; if the factory offers none, the certificate is rejected.
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// 端末標準のTrustManagerで検証する
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trust store.
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						((X509TrustManager) manager).checkServerTrusted(chain, authType);
						return;
					}
				}
			} catch (GeneralSecurityException e) {
				// Wraps factory errors in CertificateException because that is the only checked
				// exception this method may throw.
				throw new CertificateException(e);
			}
			throw new CertificateException("no default trust manager");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	};

	/**
	 * 最大接続数セッター
	 * @param maxTotalConnections 最大コネクション個数
	 */
	public void setMaxTotalConnections(int maxTotalConnections) {
		// An instance method that writes a static field, so the new value applies to all later
		// requests once bindHttpParams runs.
		HttpUtils.MAX_TOTAL_CONNECTIONS = maxTotalConnections;
	}

	/**
	 * コネクションタイムアウト時間を設定します。
	 * @param connectionTimeout コネクションタイムアウト。<br>
	 * time in milliseconds.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		HttpUtils.CONNECTION_TIMEOUT = connectionTimeout;
	}

	/**
	 * タイムアウトを設定します。
	 * @param socketTimeout ソケットタイムアウト
	 * time in milliseconds
	 */
	public void setSocketTimeout(int socketTimeout) {
		HttpUtils.SOCKET_TIMEOUT = socketTimeout;
	}

	/**
	 * multipart/form-data 形式 post<br>
	 * <br>
	 * 
	 * @param uri
	 *            URL
	 * @param file
	 *            送信データ File
	 * @param filename
	 *            送信ファイル名
	 * @param param
	 *            パラメータ (key=keyname, value=valuename形式)
	 * @return サーバからのレスポンス文字列
	 */
	public static String postFileData(final String uri, final File file,
			final String filename, final Map<String, String> param) {
		String result = null;
		try {

			DebugManager.logd(uri);

			final HttpPost httppost = new HttpPost(uri);
			// param must not be null (an NPE here is caught and gives null); null values are sent
			// as "" via convertNull.
			final Iterator<String> keyIter = param.keySet().iterator();

			MultipartEntity reqEntity = null;
			try {
				reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				final FileBody bin = new FileBody(file);
				reqEntity.addPart("file", bin);
				// The filename is URL-encoded as UTF-8 before it is placed in a text part, e.g. "a
				// b.jpg" becomes "a+b.jpg"; a null filename throws and the method returns null.
				reqEntity.addPart("filename", new StringBody(URLEncoder.encode(
						filename, encoding)));

				while (keyIter.hasNext()) {
					String key = keyIter.next();
					reqEntity.addPart(key, new StringBody(URLEncoder.encode(
							convertNull(param.get(key)), encoding)));
				}
				httppost.setEntity(reqEntity);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			httppost.setEntity(reqEntity);

			// The body is returned whatever the HTTP status is; only an exception yields null.
			result = HttpUtils.getResponseBodyString(execute(httppost));

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * multipart/form-data 形式 post<br>
	 * <br>
	 * @param uri
	 *            URL
	 * @param type
	 *            送信データ type
	 * @param file
	 *            送信データ
	 * @param filename
	 *            送信ファイル名
	 * @param param
	 *            パラメータ (key=keyname, value=valuename形式)
	 * @return サーバからのレスポンス文字列
	 */
	public static String postMultipartData(final String uri, RpcThread.MultipartType type,
			byte[] file, final String filename, final Map<String, String> param) {
		String result = null;
		try {

			DebugManager.logd(uri);

			final HttpPost httppost = new HttpPost(uri);
			final Iterator<String> keyIter = param.keySet().iterator();

			MultipartEntity reqEntity = null;
			try {
				reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				ContentBody bab = null;
				String key = "";
				// The type chooses the part name and fixed MIME type and filename: IMAGE sends
				// part "images" as image/jpeg "photo.jpg", MOVIE sends part "mp4" as video/mp4
				// "video.mp4". A null type throws and the method returns null.
				switch(type) {
				case IMAGE:

					bab = new ByteArrayBody(file, "image/jpeg", "photo.jpg");
					key = "images";

					break;
				case MOVIE:

					bab = new ByteArrayBody(file, "video/mp4", "video.mp4");
					key = "mp4";

					break;
				}

				reqEntity.addPart(key, bab);
				reqEntity.addPart("filename", new StringBody(URLEncoder.encode(
						filename, encoding)));

				while (keyIter.hasNext()) {
					String k = keyIter.next();
					reqEntity.addPart(k, new StringBody(URLEncoder.encode(
							convertNull(param.get(k)), encoding)));
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			httppost.setEntity(reqEntity);

			result = HttpUtils.getResponseBodyString(execute(httppost));

		} catch (Exception e) {
		}

		return result;
	}




	/**
	 * POST送信
	 * @param uri
	 *            URL
	 * @param param
	 *            パラメータ (key=keyname, value=valuename 形式)
	 * @return サーバからのレスポンス
	 */
	public static String postData(String uri, Map<String, String> param) {

		String result = null;
		try {

			DebugManager.logd(" postData request url : " + uri);

			final HttpPost httppost = new HttpPost(uri);

			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			final Iterator<String> keyIter = param.keySet().iterator();

			UrlEncodedFormEntity entity = null;

			DebugManager.logd(" postData request params : " + param);

			try {
				while (keyIter.hasNext()) {
					String key = keyIter.next();
					// Values are URL-encoded here and the form entity encodes them again, so "a b"
					// goes on the wire as "a%2Bb" and the server decodes it to "a+b".
					params.add(new BasicNameValuePair(key, URLEncoder.encode(
							convertNull(param.get(key)), encoding)));
				}

				// The entity's charset does not matter because URLEncoder already left only ASCII
				// characters.
				entity = new UrlEncodedFormEntity(params);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			httppost.setEntity(entity);

			result = HttpUtils.getResponseBodyString(execute(httppost));

		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * SSLでのPOST送信。<br>
	 * @param uri
	 *            URL
	 * @param param
	 *            パラメータ (key=keyname, value=valuename 形式)
	 * @return サーバからのレスポンス
	 */
	public static String postSSLData(String uri, Map<String, String> param) {

		DebugManager.logd("postSSLData request url : " + uri);

		final HttpPost httppost = new HttpPost(uri);
		List <NameValuePair> params = new ArrayList <NameValuePair>();
		final Iterator<String> keyIter = param.keySet().iterator();
		String rt = null;
		try {
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				// Encodes each value the same way postData does; the key is passed but
				// escapeEncodeString ignores it.
				params.add(new BasicNameValuePair(key, escapeEncodeString(key, param.get(key))));
			}

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			httppost.setEntity(entity);
			// Differs from postData only in using the client built by getSSLClient instead of a
			// plain DefaultHttpClient.
			rt = HttpUtils.getResponseBodyString(execute(getSSLClient(), httppost));
		} catch (Exception e) {
			// Any failure, including building the client or a null value in param, is printed and
			// the method returns null.
			e.printStackTrace();
		}

		return rt;
	}

	/**
	 * 値をURLエンコードする（keyは使用しない）
	 * @param key param Key
	 * @param param param
	 * @return エンコ済み文字列
	 * @throws Exception 例外
	 */
	private static String escapeEncodeString(String key, String param) throws Exception {
		String result = param;
			result = URLEncoder.encode(
					convertNull(param), encoding);
		return result;
	}


	/**
	 * SSLの設定を生成して返す<br>
	 * 
	 * @return HttpClient
	 * @throws Exception 例外
	 */
	private static HttpClient getSSLClient() throws Exception{
		HttpClient httpclient;
		try{
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading from a null stream creates an empty KeyStore, which is then passed to
			// MySSLSocketFactory.
			trusted.load(null, null);
			SSLSocketFactory sf = new MySSLSocketFactory(trusted);
			// Host names are matched against the certificate with the library's browser-compatible
			// rules.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			// Registers http on 80 and https on 443 with a thread-safe connection manager built
			// from the same parameters.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			httpclient = new DefaultHttpClient(ccm, params);
		}catch(Exception e){
			// 生成に失敗した場合は標準のSSLSocketFactoryを使う
			e.printStackTrace();
            httpclient = new DefaultHttpClient();
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, new TrustManager[]{easyTrustManager}, null);
            // The fallback client uses the library's default SSLSocketFactory for https on port
            // 443.
            Scheme sch =new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
			httpclient.getConnectionManager().getSchemeRegistry().register(sch);
		}
		return httpclient;
	}

	/**
	 * 引数をnullから""に変換<br>
	 * param2にnullを使わせないのは、予想しえないnullポインターエラーを出さないようにするため
	 * @param src 現在の値
	 * @return String 変換後、nullなら""、そうでなければ元の値を返す。
	 */
	private static String convertNull(String src) {
		return src == null ? "" : src;
	}

	/**
	 * GET送信
	 * @param uri URL
	 * @return サーバからのレスポンス
	 */
	public static String getData(String uri) {
		String result = null;

		try {
			final HttpGet httpget = new HttpGet(uri);
			// Unlike the POST helpers, a GET returns a body only for status 200; every other
			// status gives null.
			result = _execute(httpget);
		} catch (Exception e) {
		}
		return result;
	}



	public static String makeUrl(String moduleurl, boolean isBill, boolean isSSL) {

		StringBuffer sb = new StringBuffer();
		sb.append(isSSL ? "https://" : "http://");
		sb.append(isBill ? Variables.RPC_HOST_BILLING : (isSSL ? Variables.RPC_SSLHOST : Variables.RPC_HOST));
		// moduleurl is appended unchanged, so it must carry its own leading path separator and any
		// query string.
		sb.append(moduleurl);

		return sb.toString();
	}

	/**
	 * チャージ系リクエストのURLを生成する<br>
	 * @param moduleurl モジュールURL
	 * @param isSSL SSLを使うか
	 * @return URL
	 */
	public static String makeChargeUrl(String moduleurl, boolean isSSL) {

		StringBuffer sb = new StringBuffer();
		sb.append(isSSL ? "https://" : "http://");
		// Always uses the billing-charge host; isSSL picks only the scheme.
		sb.append(Variables.RPC_HOST_BILLING_CHARGE);
		sb.append(moduleurl);

		return sb.toString();
	}



	/**
	 * 未実装。常にnullを返す。<br>
	 * 
	 * @return null
	 */
	public static String makeEncrpytUtime() {
		return null;
	}

	/**
	 * _execute()の呼び出し
	 * @param request HttpRequest
	 * @return サーバからのレスポンス
	 */
	private static String _execute(HttpUriRequest request) {

		// A new client per request means no connections are reused between calls, and each call
		// picks up the current static settings.
		final HttpClient httpclient = new DefaultHttpClient();
		return _execute(httpclient, request);
	}

	/**
	 * 承認用
	 * @param request リクエスト先
	 * @return httpレスポンス
	 * @throws ClientProtocolException 例外
	 * @throws IOException 例外
	 */
	private static HttpResponse execute(HttpUriRequest request) throws ClientProtocolException, IOException  {

		final HttpClient httpclient = new DefaultHttpClient();
		return execute(httpclient, request);
	}

	/**
	 * 承認用
	 * @param httpclient HttpClient
	 * @param request リクエスト先
	 * @return httpレスポンス
	 * @throws ClientProtocolException 例外
	 * @throws IOException 例外
	 */
	private static HttpResponse execute(HttpClient httpclient, HttpUriRequest request) throws ClientProtocolException, IOException  {

		InputStream instream = null;
		try {
			HttpResponse response;
			bindHttpParams(httpclient);
			// addHeader adds another header rather than replacing one, so sending the same request
			// object twice gives it two User-Agent headers.
			request.addHeader("User-Agent", CommonServiceLocator.getInstance().getUserAgent());
			response = httpclient.execute(request);


			// The response goes back unread; getResponseBodyString is what consumes and closes the
			// entity stream.
			return response;
		} finally {
			IOUtils.closeQuietly(instream);
		}
	}



	/**
	 * execute
	 * @param httpclient (setting ssl or normal)
	 * @param request リクエストURL
	 * @return サーバからのレスポンス（200以外、例外時はnull）
	 */
	private static String _execute(HttpClient httpclient, HttpUriRequest request) {
		InputStream instream = null;
		try {

			bindHttpParams(httpclient);
			request.addHeader("User-Agent", CommonServiceLocator.getInstance().getUserAgent());

			final HttpResponse response = httpclient.execute(request);

			// The body is read only for status 200; any other status falls through to null.
			if (response.getStatusLine().getStatusCode() == 200) {
				return getResponseBodyString(response);
			}
		} catch (Exception e) {
			// The exception's message is fetched but not logged, so a failure looks the same as a
			// non-200 status to the caller.
			e.getLocalizedMessage();
		} finally {
			IOUtils.closeQuietly(instream);
		}
		return null;
	}

	/**
	 * レスポンスボディを文字列で返す
	 * @param response HttpResponse
	 * @return 文字列
	 * @throws IllegalStateException 例外
	 * @throws IOException 例外
	 */
	public static String getResponseBodyString(HttpResponse response) throws IllegalStateException, IOException {

		HttpEntity entity = response.getEntity();

		String result = null;
		// A response with no entity, such as one with no body, gives null rather than "".
		if (entity != null) {

			InputStream instream = entity.getContent();
			result = convertStreamToString(instream);
		}
		return result;
	}


	/**
	 * convert stream to string by BufferedReader
	 * @param is Input Stream
	 * @return 文字列
	 */
	public static String convertStreamToString(InputStream is) {
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line gets a trailing "\n" whatever the original line ending, so "a\r\nb"
				// becomes "a\nb\n". Bytes are decoded with the platform default charset.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			// An IOException partway through returns whatever text was read so far, not null.
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(is);
		}
		return sb.toString();
	}

	/**
	 * パラメータセット
	 * @param httpclient HttpClient
	 */
	private static void bindHttpParams(HttpClient httpclient) {

		final HttpParams params = httpclient.getParams();

		// Set the default max connections per route
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(1));

		// Set the maximum number of connections
		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		// Expect-continue makes a POST wait for the server's 100 Continue before sending its body.
		HttpProtocolParams.setUseExpectContinue(params, true);

		// Values are in milliseconds; the defaults are 30000 ms to connect and 10000 ms of socket
		// read inactivity.
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
	}

}
